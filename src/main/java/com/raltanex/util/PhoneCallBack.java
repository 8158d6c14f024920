package com.raltanex.util;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the result of an HttpIo request to a handler as msg.obj: the body text with what SUCCESS,
 * or the error text with what FAILURE.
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
        handler.sendMessage(handler.obtainMessage(FAILURE, error));
    }
}
