package com.raltanex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.greendrivenew.R;
import com.raltanex.app.App;

/**
 * Asks the update server for the newest app version and, when it differs from the installed
 * versionName, offers to open the download page. No answer, or the same version, shows nothing.
 */
public class UpdateManager {

    private final static String TAG = "RaltaNex";
    private Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void checkUpdateInfo(String type) {
        String url = App.URL_BASE + "index.php?get_app_lastversion=" + type;
        PhoneCallBack rc = new PhoneCallBack(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != PhoneCallBack.SUCCESS || msg.obj == null)
                    return;
                String lastVersion = msg.obj.toString().replaceAll("\\s*|\t|\r|\n", "");
                String versionName = getVersionName();
                Log.d(TAG, "app version: " + versionName + " server: " + lastVersion);
                if (lastVersion.length() > 0 && !lastVersion.equalsIgnoreCase(versionName)) {
                    showNoticeDialog(versionName, lastVersion);
                }
            }
        });
        new HttpIo(context, url, rc);
    }

    private String getVersionName() {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void showNoticeDialog(String versionName, String lastVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.Notice));
        builder.setMessage(versionName + "-->" + lastVersion);
        builder.setPositiveButton(context.getResources().getString(R.string.Update_Now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.URL_BASE)));
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.Talk_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
