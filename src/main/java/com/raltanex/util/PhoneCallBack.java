package com.raltanex.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Hands the result of an HttpIo request to a handler as msg.obj: the body text with what SUCCESS,
 * or an empty text with what FAILURE (callers read msg.obj as the body); the error is logged.
 */
public class PhoneCallBack {

    public static final int SUCCESS = 1;
    public static final int FAILURE = 0;
    private Handler handler;

    public PhoneCallBack(Handler handler) {
        this.handler = handler;
    }

    public void onSuccess(String body) {
        handler.sendMessage(handler.obtainMessage(SUCCESS, body));
    }

    public void onFailure(String error) {
        Log.w("RaltaNex", "HttpIo failed: " + error);
        handler.sendMessage(handler.obtainMessage(FAILURE, ""));
    }
}
