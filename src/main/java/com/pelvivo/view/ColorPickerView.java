package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: a hue ring drawn with a SweepGradient around a centre disc that shows the colour
 * picked. Touching reports the hue at the finger's angle: onMoveColor while the finger is down or
 * moving, onColorChanged when it lifts.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int r, int g, int b);

        void onMoveColor(int r, int g, int b);
    }

    // The sweep starts at 3 o'clock and runs clockwise on screen, red back to red.
    private static final int[] COLORS = new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private Paint ringPaint;
    private Paint centerPaint;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListenner(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float ringWidth = radius / 3f;
        ringPaint.setShader(new SweepGradient(cx, cy, COLORS, null));
        ringPaint.setStrokeWidth(ringWidth);
        canvas.drawCircle(cx, cy, radius - ringWidth / 2f, ringPaint);
        canvas.drawCircle(cx, cy, radius - ringWidth * 1.5f, centerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int color = colorAt(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                centerPaint.setColor(color);
                invalidate();
                if (listener != null)
                    listener.onMoveColor(r, g, b);
                return true;
            case MotionEvent.ACTION_UP:
                if (listener != null)
                    listener.onColorChanged(r, g, b);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The wheel's colour at the angle of (x, y) from the centre, blended between the two
     * neighbouring gradient colours as the SweepGradient does.
     */
    private int colorAt(float x, float y) {
        double unit = Math.atan2(y, x) / (2 * Math.PI);
        if (unit < 0)
            unit += 1;
        double p = unit * (COLORS.length - 1);
        int i = (int) p;
        if (i >= COLORS.length - 1)
            return COLORS[COLORS.length - 1];
        double f = p - i;
        int c0 = COLORS[i];
        int c1 = COLORS[i + 1];
        return Color.rgb(blend(Color.red(c0), Color.red(c1), f),
                blend(Color.green(c0), Color.green(c1), f),
                blend(Color.blue(c0), Color.blue(c1), f));
    }

    private int blend(int from, int to, double f) {
        return (int) Math.round(from + (to - from) * f);
    }
}
