/*
 * Lets the user pick a language: 0 follows the system, 1 is English and 2 is Chinese. The stored
 * type is preselected on open. A new choice is saved through LanguageUtils, and the app is then
 * restarted at SplashActivity in a fresh task.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.blankj.utilcode.util.Utils;
import com.raltanex.util.LanguageUtils;
import com.greendrivenew.R;

public class UserMainSettingLanguage extends Activity{
	Context context=null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept so that toSetLanguage can pass this activity to the restart helper.
		this.context=this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.activity_user_main_setting_language);
		

		findViewById(R.id.deviceinfos_back).setOnClickListener(new 	View.OnClickListener()
		{
			public void onClick(View v) {
				finish();
			}
		});

		RadioGroup languageRadioGroup=(RadioGroup)findViewById(R.id.radioGroupLanguage);
		final RadioButton  RadioButtonEnglish=(RadioButton) findViewById(R.id.RadioButtonEnglish);
		final RadioButton  RadioButtonChinese=(RadioButton) findViewById(R.id.RadioButtonChinese);
		final RadioButton  RadioButtonDefault=(RadioButton) findViewById(R.id.RadioButtonDefault);
		
		
		// language types: 0 follows the system, 1 English, 2 Chinese
		int languageType = LanguageUtils.getLanguageType(this);
		// Preselected before the listener is attached, so opening the screen triggers neither a
		// save nor a restart.
		if (languageType == 2) {
			RadioButtonChinese.setChecked(true);
		} else if (languageType == 1) {
			RadioButtonEnglish.setChecked(true);
		} else {
			RadioButtonDefault.setChecked(true);
		}

		languageRadioGroup.setOnCheckedChangeListener(new 
		        RadioGroup.OnCheckedChangeListener(){  
		            public void onCheckedChanged(RadioGroup group,int checkedId){  
		                // Any id other than English or Chinese maps to type 0.
		                if(checkedId==RadioButtonEnglish.getId()){
		                	toSetLanguage(1);
		                }else if(checkedId==RadioButtonChinese.getId()){
		                	toSetLanguage( 2);
		                }else{
							toSetLanguage(0);
						}
						// Runs after every change, even when the language is the same. CLEAR_TASK
						// with NEW_TASK removes the existing activities, so the screens are
						// rebuilt from the splash screen.
						Intent intent=new Intent(UserMainSettingLanguage.this, SplashActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);


		            }  
		 });
	}
	/**
	 * When the type differs from the current language, applies the locale to the application,
	 * stores the type and calls the main restart helper; when it is the same, it only stores the
	 * type.
	 */
	private void toSetLanguage(int type) {
		boolean sameLanguage = LanguageUtils.isSameLanguage(Utils.getApp(),type);
		if (!sameLanguage) {
			LanguageUtils.setLocale(Utils.getApp(),type);
			LanguageUtils.putLanguageType(Utils.getApp(),type);
			LanguageUtils.toRestartMainActvity(context );

		} else {
			LanguageUtils.putLanguageType(Utils.getApp(),type);
		}

	}
}
