/*
 * Adds no behaviour to NumberPicker; each of its three constructors passes straight to
 * NumberPicker's matching one, so layouts can inflate it with or without a style attribute.
 */
package com.pelvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * NumberPicker for layouts; the lights screen uses NumberPicker's own members.
 */
public class MyNumPicker extends NumberPicker {

    public MyNumPicker(Context context) {
        super(context);
    }

    public MyNumPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyNumPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
