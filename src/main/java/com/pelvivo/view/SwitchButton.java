/*
 * Renders a pill-shaped on/off switch with a round thumb, toggles it on each tap and reports the
 * new state to an optional listener. Colours, border width and the initial state come from styled
 * attributes in the constructor. onMeasure fixes the size and calls init, which builds the border
 * and background paths and both resting thumb rectangles, so nothing can be drawn before a measure
 * pass. thumbRect points at the rectangle matching isChecked and checkedDirection, and setChecked,
 * touch handling and drawAnimation all reassign it; turning on may slide the thumb on a background
 * thread while touches are ignored.
 */
package com.pelvivo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.greendrivenew.R;

public class SwitchButton extends View{

	public interface OnCheckedChangeListener {
		void onCheckedChanged(SwitchButton view, boolean isChecked);
	}

	private String tagString = "SwitchButton";
	private Paint paint;
	float density;
	private RectF thumbLeftRect;
	private RectF thumbRightRect;
	private RectF thumbRect;
	private Path borderPath;
	private Path bgPath;
	/**
	 * thumbRadius insets the thumb by a full border width, while borderRadius puts the stroke's
	 * centre half a border width inside the edge.
	 */
	float thumbRadius;
	float borderRadius;
	private float borderWidth = 2;
	private int onColor;
	private int borderColor;
	private int thumbColor;
	private int offColor;
	private float height;
	private float width;
	private RectF leftRect;
	private RectF rightRec;
	private boolean isChecked = false;
	/**
	 * When true, a tap that turns the switch on slides the thumb; turning off and setChecked
	 * always snap.
	 */
	private boolean animation = false;
	private boolean enabled = true;
	private OnCheckedChangeListener checkedChangeListener;
	/**
	 * True while the slide runs; onTouchEvent drops every event until the worker thread clears it.
	 */
	private boolean animating = false;
	public final int CheckedDirectionLeft = 1;
	public final int CheckedDirectionRight = 2;
	/**
	 * Assigned only here, so checking always moves the thumb to the right-hand position.
	 */
	private int checkedDirection = CheckedDirectionRight;
	int grayColor = Color.parseColor("#66686868");

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
		density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
		// Border and off colours default to 0, fully transparent, so the unchecked track is
		// invisible unless styled.
		borderColor = a.getColor(R.styleable.SwitchButton_borderColor, 0);
		thumbColor = a.getColor(R.styleable.SwitchButton_thumbColor, Color.WHITE);
		offColor = a.getColor(R.styleable.SwitchButton_offColor, 0);
		onColor = a.getColor(R.styleable.SwitchButton_onColor, Color.argb(255, 40, 171, 225));
		// Defaults to 2 dp and is the stroke for the border and the thumb outline.
		borderWidth = a.getDimension(R.styleable.SwitchButton_borderWidth, 2 * density);
		isChecked = a.getBoolean(R.styleable.SwitchButton_isChecked, false);
		a.recycle();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(borderWidth);
	}

	private void init() {
		// For height 30 and border 2, the thumb radius is 13 and the border radius 14;
		// thumbLeftRect is (2,2,28,28), and at width 60 thumbRightRect starts at 60 - 26 - 2 = 32.
		thumbRadius = (float) (height / 2.0 - borderWidth);
		borderRadius = (float) (height / 2.0 - borderWidth / 2.0);
		leftRect = new RectF(borderWidth / 2, borderWidth / 2, borderRadius * 2 + borderWidth, height - borderWidth / 2);
		rightRec = new RectF(width - borderRadius * 2 - borderWidth, borderWidth / 2, width - borderWidth / 2, height - borderWidth / 2);
		thumbLeftRect = new RectF(borderWidth, borderWidth, thumbRadius * 2 + borderWidth, height - borderWidth);
		thumbRightRect = new RectF(width - thumbRadius * 2 - borderWidth, borderWidth, width - borderWidth, height - borderWidth);
		// Picks the resting thumb from the current state, so any re-measure, even mid-slide, snaps
		// the thumb to its end position.
		if (isChecked) thumbRect = checkedDirection == CheckedDirectionRight ? thumbRightRect : thumbLeftRect;
		else thumbRect = checkedDirection == CheckedDirectionRight ? thumbLeftRect : thumbRightRect;
		borderPath = new Path();
		bgPath = new Path();
		// Starts at the bottom of the left cap, sweeps 180 degrees clockwise over the left end to
		// the top, runs along the top, sweeps over the right end and closes along the bottom.
		borderPath.moveTo(borderWidth / 2 + borderRadius, height - borderWidth / 2);
		borderPath.arcTo(leftRect, 90, 180);
		borderPath.lineTo(width - (borderWidth / 2 + borderRadius), borderWidth / 2);
		borderPath.arcTo(rightRec, -90, 180);
		borderPath.close();
		// Cap rectangles are 2*borderWidth + 2*thumbRadius wide, which equals the height, so the
		// background fills the full pill behind the border stroke.
		bgPath.moveTo(borderWidth + thumbRadius, height);
		bgPath.arcTo(new RectF(0, 0, borderWidth * 2 + thumbRadius * 2, height), 90, 180);
		bgPath.lineTo(width - (borderWidth + thumbRadius), 0);
		bgPath.arcTo(new RectF(width - thumbRadius * 2 - borderWidth * 2, 0, width, height), -90, 180);
		bgPath.close();
	}
	/**
	 * Neither notifies the listener nor animates. Before the first measure it assigns a null
	 * rectangle, which init then replaces from isChecked.
	 */
	public void setChecked(boolean ischecked){
		isChecked = ischecked;
		if(isChecked)
			thumbRect = checkedDirection == CheckedDirectionRight ? thumbRightRect : thumbLeftRect;
		else
			thumbRect = checkedDirection == CheckedDirectionRight ? thumbLeftRect : thumbRightRect;
		invalidate();
	}
	public boolean isChecked(){
		return isChecked;
	}
	public void setAnimation(boolean animation){
		this.animation = animation;
	}
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.enabled = enabled;
		invalidate();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w_Mode = MeasureSpec.getMode(widthMeasureSpec);
		int w_size = MeasureSpec.getSize(widthMeasureSpec);

		int h_mode = MeasureSpec.getMode(heightMeasureSpec);
		int h_size = MeasureSpec.getSize(heightMeasureSpec);

		// Outside EXACTLY it uses 250 by 100 dp, ignoring any AT_MOST limit from the parent.
		if (w_Mode == MeasureSpec.EXACTLY) {
			width = w_size;
		} else {
			width = (int) (250 * density);
		}

		if (h_mode == MeasureSpec.EXACTLY) {
			height = h_size;
		} else {
			height = (int) (100 * density);
		}
		setMeasuredDimension((int) width, (int) height);
		init();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Checked shows only the on fill; unchecked adds the off fill and the border stroke.
		if(isChecked) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(onColor);
			canvas.drawPath(bgPath, paint);
		}else {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(offColor);
			canvas.drawPath(bgPath, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			canvas.drawPath(borderPath, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(thumbColor);
		// A 360-degree arc without the centre fills the full circle in thumbRect.
		canvas.drawArc(thumbRect, 0, 360, false, paint);
		if(!isChecked) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			canvas.drawOval(thumbRect, paint);
		}
		// The disabled overlay covers the whole track and the thumb, which lies inside bgPath.
		if(!enabled){
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(127,199,203,201));
			canvas.drawPath(bgPath,paint);
		}
		super.onDraw(canvas);
	}
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener){
		checkedChangeListener = listener;
	}
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Returning false for DOWN while animating or disabled keeps the rest of that gesture from
		// arriving here.
		if(animating || !enabled) return false;
		if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
		    // Claiming DOWN is what lets MOVE and UP arrive; moves change nothing.
		    return true;
        }else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){

        }else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
			// Every UP toggles, wherever the finger was lifted.
			isChecked = !isChecked;
			if(animation) drawAnimation();
			else{
				if(isChecked)thumbRect = checkedDirection == CheckedDirectionRight ? thumbRightRect : thumbLeftRect;
				else thumbRect = checkedDirection == CheckedDirectionRight ? thumbLeftRect : thumbRightRect;
				invalidate();
			}
			// Fires at once, before any slide finishes.
			if(null != checkedChangeListener) checkedChangeListener.onCheckedChanged(this,isChecked);
        }
        return super.onTouchEvent(motionEvent);
	}

	private void drawAnimation(){
		animating = true;
		if(isChecked){
			// Works on a copy so the background thread never shifts the shared thumbLeftRect, nor
			// thumbRightRect once init() snaps thumbRect to it.
			final RectF sliding = thumbRect = new RectF(thumbLeftRect.left,thumbLeftRect.top,thumbLeftRect.right,thumbLeftRect.bottom);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Moves one pixel per step across the gap between the resting positions,
					// sleeping 300/gap ms each, so a 30 px gap gives 30 steps of 10 ms; the long
					// cast truncates, so gaps over 300 px sleep 0 ms.
					for (int i = 0; i < thumbRightRect.left -thumbLeftRect.left; i++) {
						Log.e(tagString, "i:"+i);
						if(checkedDirection == CheckedDirectionRight){
							sliding.left += 1;
							sliding.right += 1;
						} else {
							sliding.left -= 1;
							sliding.right -= 1;
						}
						// postInvalidate because this loop runs off the UI thread.
						postInvalidate();
						try {
							Thread.sleep((long) (300.0/(thumbRightRect.left -thumbLeftRect.left)));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Cleared only after the last step, which lets touches through again.
					animating = false;
				}
			}).start();
		}else{
			// Turning off skips the slide and snaps to the resting rectangle.
			thumbRect = checkedDirection == CheckedDirectionRight ? thumbLeftRect : thumbRightRect;
			invalidate();
			animating = false;
		}
	}

}
