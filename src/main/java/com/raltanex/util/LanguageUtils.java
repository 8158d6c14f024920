package com.raltanex.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.raltanex.activity.MainActivity;

import java.util.Locale;

/**
 * Keeps the language chosen in UserMainSettingLanguage and applies it to resources.
 * Types: 0 follows the system, 1 English, 2 Chinese.
 */
public class LanguageUtils {
	private static final String PREFS_NAME = "language";
	private static final String KEY_LANGUAGE_TYPE = "language_type";

	public static int getLanguageType(Context context) {
		return prefs(context).getInt(KEY_LANGUAGE_TYPE, 0);
	}

	public static void putLanguageType(Context context, int type) {
		prefs(context).edit().putInt(KEY_LANGUAGE_TYPE, type).apply();
	}

	public static boolean isSameLanguage(Context context, int type) {
		Locale current = context.getResources().getConfiguration().locale;
		Locale wanted = getLocale(type);
		return current != null && current.getLanguage().equals(wanted.getLanguage());
	}

	public static void setLocale(Context context, int type) {
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(getLocale(type));
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public static void toRestartMainActvity(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	private static Locale getLocale(int type) {
		if (type == 1) {
			return Locale.ENGLISH;
		} else if (type == 2) {
			return Locale.SIMPLIFIED_CHINESE;
		}
		return Resources.getSystem().getConfiguration().locale;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
