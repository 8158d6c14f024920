/*
 * Draws a circular battery gauge: a dark ring, a filled gray disc, the label "About" near the top,
 * and a sweep of tick marks that runs clockwise from twelve o'clock as far as the battery level.
 * onMeasure fixes width and height, then calls init(), which derives the ring, tick and inset
 * sizes from the width, so the sizes read from XML attributes in the constructor last only until
 * the first measure pass. updateBattery turns a percentage into degrees in batteryValue and
 * setLowPower picks the tick colour; both invalidate so onDraw repaints from that shared state.
 */
package com.pelvivo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.greendrivenew.R;

import java.util.ArrayList;
import java.util.List;

public class BatteryView extends View {
    private int textColor;
    private int centerFullRoundColor;//中间实心圆的颜色
    private int innerStrokeRoundColor;
    private int outerStrokeRoundColor;//外环的颜色
    private int progressColor;

    private float scalWidth;
    private float scalLenth = 20;//刻度长度
    private float pointViewRadius = 11f;
    private float innerStrokeRoundWidth;
    private float outerStrokeRoundWidth;//圆环厚度
    private float centerFullRoundRadius;//中心孔洞半径

    /**
     * Also sets the angle step: 360 / 180 is 2 in integer division, so the 180 ticks sit at 0, 2,
     * …, 358 degrees.
     */
    private int scalNums = 180;//刻度个数


    private int lowPowerColor = Color.rgb(255, 95, 32);
    /**
     * Battery level as degrees of sweep, 0 to 360 for 0 to 100 percent, written only by
     * updateBattery.
     */
    private int batteryValue = 0;

    /**
     * Field initializers run after the super constructor returns, so getResources() is usable here
     * and density is set before the constructor body scales sizes by it.
     */
    private float density = getResources().getDisplayMetrics().density;

    private float width;
    private float height;

    private Paint paint;

    private List<String> strArray;

    private RectF outerRect;

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read before recycle(); the three sizes read here are replaced by
        // init() once the view is measured.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BatteryView);
        centerFullRoundColor = typedArray.getColor(R.styleable.BatteryView_centerFullRoundColor, Color.WHITE);
        innerStrokeRoundColor = typedArray.getColor(R.styleable.BatteryView_innerStrokeRoundColor, Color.argb(255, 204, 171, 156));
        outerStrokeRoundColor = typedArray.getColor(R.styleable.BatteryView_outerStrokeRoundColor, Color.argb(255, 140, 116, 104));
        progressColor = typedArray.getColor(R.styleable.BatteryView_progressColor, getResources().getColor(R.color.item_blue));
        innerStrokeRoundWidth = typedArray.getDimension(R.styleable.BatteryView_innerStrokeRoundWidth, (float) 7) * density;
        outerStrokeRoundWidth = typedArray.getDimension(R.styleable.BatteryView_innerStrokeRoundWidth, (float) 10) * density;
        centerFullRoundRadius = typedArray.getDimension(R.styleable.BatteryView_centerFullRoundRadius, (float) 64) * density;
        typedArray.recycle();
        textColor = getResources().getColor(R.color.item_black);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(13 * density);
        paint.setTypeface(Typeface.DEFAULT);

        // Holds 180 labels: "About" at index 0, then i*4 for i from 1 to 179, i.e. "4" through
        // "716".
        strArray = new ArrayList<String>();
        strArray.add("About");
        for (int i = 1; i < scalNums; i++) {
            strArray.add("" + i * 4);
        }

    }

    /**
     * Any mode other than EXACTLY, including AT_MOST, falls back to 250dp (750px at density 3)
     * without checking the parent's limit; init() runs afterwards because every size it sets
     * depends on the width just fixed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = (int) ((density * 250));
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = (int) ((density * 250));
        }
        setMeasuredDimension((int) width, (int) height);
        init();
    }

    /**
     * Derives all geometry from width, e.g. width 750 and density 3 give hole radius 165, ring
     * width 30, tick length 60, point radius 33, inner stroke 21 and a tick stroke of 3.
     */
    private void init() {
        centerFullRoundRadius = (float) (width / 2 * 0.44);
        outerStrokeRoundWidth = width / 25f;
        scalLenth = outerStrokeRoundWidth * 2;
        scalWidth = density * 1;
        pointViewRadius = (float) (outerStrokeRoundWidth * 1.1);
        innerStrokeRoundWidth = (float) (outerStrokeRoundWidth * 0.7);
        // Inset by pointViewRadius on every side, so with width and height 750 it spans 33 to 717.
        outerRect = new RectF(pointViewRadius, pointViewRadius, width - pointViewRadius, height - pointViewRadius);
    }

    public float getInnerStrokeRoundWidth() {
        return innerStrokeRoundWidth;
    }

    /**
     * Like the other size setters here, this neither redraws nor outlasts the next onMeasure,
     * since init() recomputes the value from width.
     */
    public void setInnerStrokeRoundWidth(float innerStrokeRoundWidth) {
        this.innerStrokeRoundWidth = innerStrokeRoundWidth;
    }

    public float getOuterStrokeRoundWidth() {
        return outerStrokeRoundWidth;
    }

    public void setOuterStrokeRoundWidth(float outerStrokeRoundWidth) {
        this.outerStrokeRoundWidth = outerStrokeRoundWidth;
    }


    public float getCenterFullRoundRadius() {
        return centerFullRoundRadius;
    }

    public void setCenterFullRoundRadius(float centerFullRoundRadius) {
        this.centerFullRoundRadius = centerFullRoundRadius;
    }

    public float getPointViewRadius() {
        return pointViewRadius;
    }

    public void setPointViewRadius(float pointViewRadius) {
        this.pointViewRadius = pointViewRadius;
    }

    /**
     * Rebuilds geometry and redraws at once, but the next onMeasure assigns width again.
     */
    public void setWidth(float width) {
        this.width = width;
        init();
        invalidate();
    }

    public void setHeight(float height) {
        this.height = height;
        init();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.item_black));
        paint.setStrokeWidth(outerStrokeRoundWidth * 3 / 2);
        // With width 750 the ring is centred on radius 345 with a 45px stroke, so it covers radii
        // 322.5 to 367.5.
        canvas.drawCircle((float) (width / 2.0), (float) (height / 2.0), (float) (width / 2.0 - outerStrokeRoundWidth), paint);

        paint.setColor(innerStrokeRoundColor);
        paint.setColor(getResources().getColor(R.color.item_gray));

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(innerStrokeRoundWidth);
        // The disc is filled, so the stroke width set above has no effect on it; with width 750
        // its radius is 330.
        canvas.drawCircle((float) (width / 2.0), (float) (height / 2.0), (float) (width / 2.0 - outerStrokeRoundWidth * 3 / 2), paint);

        float strWidth = paint.measureText(strArray.get(0));
        float x = (float) (width / 2.0 - outerStrokeRoundWidth / 2);
        // y sits below the tick band by half the 14dp text height and the baseline adds the other
        // half, e.g. 33 + 15 + 60 + 21 = 129 and baseline 150 at density 3.
        float y = (float) (pointViewRadius + outerStrokeRoundWidth / 2.0 + scalLenth + 14 * density / 2.0);
        paint.setColor(textColor);
        canvas.drawText(strArray.get(0), (float) (x - strWidth / 2.0), (float) (y + 14 * density / 2.0), paint);

        // Every tick starts as the vertical segment at twelve o'clock, from y =
        // outerStrokeRoundWidth / 2 down to scalLenth + 2/3 of pointViewRadius, and is then
        // rotated.
        float x_scaleStart = (float) (width / 2.0);
        float y_scaleStart = outerStrokeRoundWidth / 2;
        float x_scaleEnd = (float) (width / 2.0);
        float y_scaleEnd = scalLenth + pointViewRadius * 2 / 3;
        // Each radius is the distance from its point to height / 2, so rotating these points keeps
        // them on circles centred on the middle of the view.
        float strRadius = (float) (height / 2.0 - y);
        float scaleStartRadius = (float) (height / 2.0 - y_scaleStart);
        float scaleEndRadius = (float) (height / 2.0 - y_scaleEnd);

        float translateX_scaleStart = 0;
        float translateY_scaleStart = 0;
        float translateX_scaleEnd = 0;
        float translateY_scaleEnd = 0;


        float strX = 0;
        float strY = 0;

        int scaleNumber = 0;

        // One fifth of the ring width, e.g. 6px for a 30px ring.
        paint.setStrokeWidth(outerStrokeRoundWidth / 5);

        // one tick per step up to the battery level, computed per quadrant
        if (batteryValue > 0) {
            for (int i = 0; i < scalNums; i++) {
                // Equals 2 * i, the tick's angle in degrees clockwise from the top.
                scaleNumber = 360 / scalNums * i;

                // All four branches compute the same offsets, x = r sin θ and y = r − r cos θ,
                // with the angle shifted into the first quadrant; e.g. θ = 90 gives (r, r), moving
                // the top point to three o'clock.
                if (scaleNumber <= 90 && scaleNumber <= batteryValue) {
                    strX = strRadius * mSin(360 / scalNums * i);
                    strY = strRadius - mCos(360 / scalNums * i) * strRadius;
                    translateX_scaleStart = scaleStartRadius * mSin(360 / scalNums * i);
                    translateY_scaleStart = scaleStartRadius - mCos(360 / scalNums * i) * scaleStartRadius;
                    translateX_scaleEnd = scaleEndRadius * mSin(360 / scalNums * i);
                    translateY_scaleEnd = scaleEndRadius - mCos(360 / scalNums * i) * scaleEndRadius;
                } else if (scaleNumber > 90 && scaleNumber <= 180 && scaleNumber <= batteryValue) {
                    strX = strRadius * mCos(360 / scalNums * i - 90);
                    strY = strRadius + mSin(360 / scalNums * i - 90) * strRadius;
                    translateX_scaleStart = scaleStartRadius * mCos(360 / scalNums * i - 90);
                    translateY_scaleStart = scaleStartRadius + mSin(360 / scalNums * i - 90) * scaleStartRadius;
                    translateX_scaleEnd = scaleEndRadius * mCos(360 / scalNums * i - 90);
                    translateY_scaleEnd = scaleEndRadius + mSin(360 / scalNums * i - 90) * scaleEndRadius;
                } else if (scaleNumber > 180 && scaleNumber <= 270 && scaleNumber <= batteryValue) {
                    strX = -(strRadius * mSin(360 / scalNums * i - 180));
                    strY = strRadius + mCos(360 / scalNums * i - 180) * strRadius;
                    translateX_scaleStart = -scaleStartRadius * mSin(360 / scalNums * i - 180);
                    translateY_scaleStart = scaleStartRadius + mCos(360 / scalNums * i - 180) * scaleStartRadius;
                    translateX_scaleEnd = -scaleEndRadius * mSin(360 / scalNums * i - 180);
                    translateY_scaleEnd = scaleEndRadius + mCos(360 / scalNums * i - 180) * scaleEndRadius;
                } else if (scaleNumber > 270 && scaleNumber <= batteryValue) {
                    strX = -(strRadius * mCos(360 / scalNums * i - 270));
                    strY = strRadius - mSin(360 / scalNums * i - 270) * strRadius;
                    translateX_scaleStart = -scaleStartRadius * mCos(360 / scalNums * i - 270);
                    translateY_scaleStart = scaleStartRadius - mSin(360 / scalNums * i - 270) * scaleStartRadius;
                    translateX_scaleEnd = -scaleEndRadius * mCos(360 / scalNums * i - 270);
                    translateY_scaleEnd = scaleEndRadius - mSin(360 / scalNums * i - 270) * scaleEndRadius;
                }
                // If the tick is past batteryValue no branch runs and the previous offsets remain,
                // so the last valid tick is drawn again in place; i = 0 always matches when
                // batteryValue > 0, so a previous tick exists.
                paint.setColor(progressColor);
                canvas.drawLine(x_scaleStart + translateX_scaleStart, y_scaleStart + translateY_scaleStart, x_scaleEnd + translateX_scaleEnd, y_scaleEnd + translateY_scaleEnd, paint);
                paint.setColor(textColor);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Takes degrees, not radians, e.g. mSin(90) returns 1.
     */
    private float mSin(float degreen) {
        return (float) Math.sin(degreen * Math.PI / 180);
    }

    private float mCos(float degreen) {
        return (float) Math.cos(degreen * Math.PI / 180);
    }

    /**
     * Integer maths: 50 gives 180 degrees, drawing ticks at 0 to 180 (91 ticks); 1 gives 3,
     * drawing only 0 and 2; 0 or less draws no ticks.
     */
    public void updateBattery(int value) {
        batteryValue = value * 360 / 100;
        invalidate();
    }

    /**
     * false restores the item_blue resource colour, replacing any progressColor taken from XML
     * attributes.
     */
    public void setLowPower(boolean power) {
        if (power) {
            progressColor = lowPowerColor;
        } else {
            progressColor = getResources().getColor(R.color.item_blue);
        }
        invalidate();
    }
}
