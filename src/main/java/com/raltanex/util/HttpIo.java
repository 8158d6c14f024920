package com.raltanex.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with GET on a background thread as soon as it is built, and hands the body text
 * (or the error text) to the PhoneCallBack. The context is not needed for the request itself.
 */
public class HttpIo {

    private final static String TAG = "RaltaNex";
    private String url;
    private PhoneCallBack callBack;

    public HttpIo(Context context, String url, PhoneCallBack callBack) {
        this.url = url;
        this.callBack = callBack;
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }).start();
    }

    private void fetch() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                callBack.onFailure("HTTP " + code);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            Log.d(TAG, "HttpIo " + url + " : " + out.size() + " bytes");
            callBack.onSuccess(out.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            callBack.onFailure(e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
