/*
 * Draws a bitmap clipped to a pointy-topped hexagon, strokes the hexagon's outline, and can add a
 * three-level signal indicator (two arcs and a dot) at its upper-right corner. onMeasure sets
 * width and height, then initPath derives every path and rectangle from them, so drawing depends
 * on a measure pass or a size constructor having run first. The setters for bitmap, signal level,
 * indicator visibility and outline colour store the value and request a redraw; the geometry
 * changes only on the next measure.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.greendrivenew.R;

public class MyImageView extends View {
    private String tagString = "MyImageView";
    private Paint paint;
    /**
     * Pixels per dp, read in init; scales the default 250 by 100 dp size and the 1.5 dp signal
     * dot.
     */
    float density;
    private Path ciclepath;
    private Bitmap bitmap;
    /**
     * Distance from the hexagon's centre to each vertex: half the height less half the stroke.
     */
    private float radius;
    /**
     * Gap from the view's left edge to the outside of the hexagon's left stroke; every initPath
     * recomputes it.
     */
    float marginLeft;
    RectF imageRect;
    private float width,height;
    private int lineColor;
    private int orangeColor = Color.rgb(241,144,24);
    private int halfWhite = Color.parseColor("#40ffffff");
    private Path maskPathLeft;
    private Path maskPathRight;
    public boolean needRssi = true;
    /**
     * Signal level: 3 or more lights both arcs and the dot, 2 the medium arc and the dot, 1 only
     * the dot, and anything lower leaves all three half-white.
     */
    private int rssiState = 3;
    private float lineWidth;
    RectF rssiRectSmall;
    RectF rssiRectLarge;
    RectF rssiRectMedium;
    RectF rectF3;
    float rssiCenterX;
    float rssiCenterY;
    /**
     * Radius of the large signal arc, equal to the x of the hexagon's left side; the medium arc
     * uses 55% of it.
     */
    float rssRadius;
    public  MyImageView(Context context) {
        super(context);
        init();
        initPath();
    }
    public MyImageView(Context context,boolean needRssi) {
        super(context);
        this.needRssi = needRssi;
        init();
        initPath();
    }
    /**
     * Unlike the other constructors it leaves the paths empty; onMeasure builds them before the
     * first draw.
     */
    public  MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**
     * The given size shapes the paths only until the first onMeasure, which replaces width and
     * height and rebuilds them.
     */
    public  MyImageView(Context context, float width, float height) {
        super(context);
        this.width = width;
        this.height = height;
        init();
        initPath();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w_Mode = MeasureSpec.getMode(widthMeasureSpec);
        int w_size = MeasureSpec.getSize(widthMeasureSpec);

        int h_mode = MeasureSpec.getMode(heightMeasureSpec);
        int h_size = MeasureSpec.getSize(heightMeasureSpec);

        // Any mode but EXACTLY falls back to 250 dp wide (100 dp high below), which resolveSize
        // still caps at an AT_MOST limit.
        if (w_Mode == MeasureSpec.EXACTLY) {
            width = w_size;
        } else {
            width = resolveSize((int) (250 * density), widthMeasureSpec);
        }

        if (h_mode == MeasureSpec.EXACTLY) {
            height = h_size;
        } else {
            height = resolveSize((int) (100 * density), heightMeasureSpec);
        }
        setMeasuredDimension((int) width, (int) height);
        // Runs on every measure so the paths always match the latest size.
        initPath();
    }
    private void init() {
        lineColor = getResources().getColor(R.color.item_device_back);
        density = getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setAntiAlias(true);
        ciclepath = new Path();
        maskPathLeft = new Path();
        maskPathRight = new Path();

    }
    // Builds the hexagonal outline, the signal dot areas and the masks on either side of the hexagon.
    private void initPath(){
        imageRect = new RectF(0,0,width,height);
        // Stroke is 2% of the width, e.g. 5 px for a 250 px wide view.
        lineWidth = width * 0.02f;
        paint.setStrokeWidth(lineWidth);
        // Keeps half the stroke inside the top and bottom edges: for height 100 and stroke 5, the
        // radius is 47.5 and the top vertex sits at y 2.5.
        radius = (float) (height / 2.0 - lineWidth / 2.0);
        ciclepath.reset();
        // Vertices run clockwise from top centre; radius times sin 60 is the half-width (about
        // 41.1 here) and radius times sin 30 the half-length of each vertical side (23.75).
        ciclepath.moveTo((float) (width / 2.0), (float) (lineWidth / 2.0));
        double centerX = width / 2.0;
        double bottom = height;
        // The upper-right vertex also anchors the signal indicator; for a 250 by 100 view it is
        // about (166.1, 26.25).
        rssiCenterX = (float) (centerX + radius * mSin(60));
        rssiCenterY = (float) (bottom / 2 - radius * mSin(30));
        ciclepath.lineTo(rssiCenterX, rssiCenterY);
        // radius*sin30 + radius + lineWidth/2 equals height/2 + radius/2, the lower end of the
        // right side.
        ciclepath.lineTo((float) (centerX + radius * mSin(60)), (float) (radius * mSin(30) + radius + lineWidth / 2.0));
        ciclepath.lineTo((float) (width / 2.0), (float) (bottom - lineWidth / 2.0));
        // With the same numbers, 125 - 41.1 - 2.5 gives about 81.4.
        marginLeft = (float) (centerX - radius * mSin(60) - lineWidth / 2.0);
        rssRadius = (float) (marginLeft + lineWidth / 2.0);
        float smallRssiRadius = 1.5f * density;
        // rssiCenterX plus rssRadius always equals width, so the large arc ends at the view's
        // right edge.
        float largeRssiRadius = rssRadius * 1.0f;
        float mediumRssi = rssRadius * 0.55f;
        // The dot sits half an arc radius below the vertex: 26.25 + 83.9 / 2 is about 68.2 in the
        // example.
        float dotCenterY = (float) (rssiCenterY + rssRadius / 2.0);
        rssiRectSmall = new RectF(rssiCenterX - smallRssiRadius, dotCenterY - smallRssiRadius, rssiCenterX + smallRssiRadius, dotCenterY + smallRssiRadius);
        rssiRectMedium = new RectF(rssiCenterX - mediumRssi, dotCenterY - mediumRssi, rssiCenterX + mediumRssi, dotCenterY + mediumRssi);
        rssiRectLarge = new RectF(rssiCenterX - largeRssiRadius, dotCenterY - largeRssiRadius, rssiCenterX + largeRssiRadius, dotCenterY + largeRssiRadius);
        ciclepath.lineTo((float) (marginLeft + lineWidth / 2.0), (float) (radius * mSin(30) + radius + lineWidth / 2.0));
        ciclepath.lineTo((float) (marginLeft + lineWidth / 2.0), (float) (bottom / 2 - radius * mSin(30)));
        ciclepath.close();
        // The left mask covers what lies between the view's left edge and the hexagon's left half,
        // from top centre to bottom centre; the right mask mirrors it.
        maskPathLeft.reset();
        maskPathLeft.moveTo(0,0);
        maskPathLeft.lineTo((float) (width / 2.0), 0);
        maskPathLeft.lineTo((float) (marginLeft + lineWidth / 2.0), (float) (bottom / 2 - radius * mSin(30)));
        maskPathLeft.lineTo((float) (marginLeft + lineWidth / 2.0), (float) (radius * mSin(30) + radius + lineWidth / 2.0));
        maskPathLeft.lineTo((float) (width / 2.0), height);
        maskPathLeft.lineTo(0,height);
        maskPathLeft.close();
        maskPathRight.reset();
        maskPathRight.moveTo(width,0);
        maskPathRight.lineTo(width,height);
        maskPathRight.lineTo((float) (width / 2.0), height);
        maskPathRight.lineTo((float) (centerX + radius * mSin(60)), (float) (radius * mSin(30) + radius + lineWidth / 2.0));
        maskPathRight.lineTo((float) (centerX + radius * mSin(60)), (float) (bottom / 2 - radius * mSin(30)));
        maskPathRight.lineTo((float) (width / 2.0), 0);
        maskPathRight.close();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.e(tagString,"onDraw");
        paint.setColor(Color.TRANSPARENT);
        if(bitmap != null) {
            // save and restore confine the hexagon clip to the image, so the outline and indicator
            // are drawn unclipped.
            canvas.save();
            canvas.clipPath(ciclepath);
            // White shows through any transparent pixels of the bitmap inside the hexagon.
            canvas.drawColor(Color.WHITE);
            // A null source rectangle scales the whole bitmap to the full view; the clip then
            // trims it to the hexagon.
            canvas.drawBitmap(bitmap, null, imageRect, null);
            canvas.restore();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth);
        // The stroke is centred on the path, which is why the vertices are inset by half the line
        // width.
        canvas.drawPath(ciclepath, paint);
        if (needRssi) {
            // Two arcs fanning up and right from the dot, then the dot, lit up to rssiState.
            paint.setColor(rssiState >= 3 ? orangeColor : halfWhite);
            // Angles are degrees clockwise from the x axis, so starting at -45 and sweeping 45
            // covers the eighth of a circle from up-right to straight right.
            canvas.drawArc(rssiRectLarge, -45, 45, false, paint);
            paint.setColor(rssiState >= 2 ? orangeColor : halfWhite);
            canvas.drawArc(rssiRectMedium, -45, 45, false, paint);
            // FILL applies only to the dot; the next onDraw sets STROKE again before the outline.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(rssiState >= 1 ? orangeColor : halfWhite);
            canvas.drawOval(rssiRectSmall, paint);
        }
    }

    /**
     * A null bitmap skips the image, leaving the outline and indicator.
     */
    public void setImage(Bitmap bitmap){
        this.bitmap = bitmap;
        invalidate();
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    /**
     * Requests no redraw, and the next initPath overwrites the value.
     */
    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setRssiState(int rssiState){
        this.rssiState = rssiState;
        invalidate();
    }

    public void setNeedRssi(boolean needRssi){
        this.needRssi = needRssi;
        invalidate();
    }
    public void setLineColor(int color){
        lineColor = color;
        invalidate();
    }
    /**
     * Takes degrees: mSin(30) is 0.5 and mSin(60) about 0.866.
     */
    private float mSin(float angle) {
        return (float) Math.sin(angle * Math.PI / 180);
    }
    private float mCos(float angle) {
        return (float) Math.cos(angle * Math.PI / 180);
    }
}
