package com.raltanex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Small static helpers shared by the screens: toasts, the shared progress dialog, network state,
 * delays and cutting hex text into pieces.
 */
public class Util {

    /** The progress dialog last built by showprogressdialog; callers dismiss it when done. */
    public static MyProgressDialog xh_pDialog;

    public static void showTips(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showTips2(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds and shows the shared progress dialog. Call on the UI thread.
     */
    public static void showprogressdialog(Context context, String text, boolean touchOut, boolean cancelable) {
        xh_pDialog = new MyProgressDialog(context);
        xh_pDialog.isTouchOut(touchOut);
        xh_pDialog.isCanCeable(cancelable);
        xh_pDialog.initDialog(text);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts text into pieces of n characters; the last piece holds what is left and may be
     * shorter. 40 hex characters make one 20-byte BLE write.
     */
    public static List<String> getStrList(String text, int n) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < text.length(); i += n) {
            list.add(text.substring(i, Math.min(i + n, text.length())));
        }
        return list;
    }
}
