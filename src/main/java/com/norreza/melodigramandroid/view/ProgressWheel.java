/*
 * Draws a circular spinner that animates itself. onDraw paints the centre and rim, and while
 * spinning it also draws the moving arc, advances progress and schedules the next frame. spin and
 * stopSpinning only flip the flag and ask for a redraw, so the loop starts and ends through
 * onDraw. Colours and stroke widths come from the ProgressWheel XML attributes, with the field
 * values as defaults.
 */
package com.norreza.melodigramandroid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norreza.melodigramandroid.R;

/**
 * A ring: a filled centre, a rim circle and, while spinning, an arc that moves on by spinSpeed
 * degrees every frame.
 */
public class ProgressWheel extends View {

	/**
	 * The arc spans 60 degrees, and a new frame is asked for every 16 ms, about 60 frames a
	 * second.
	 */
	private static final int BAR_LENGTH = 60;
	private static final int FRAME_MILLIS = 16;

	private int barColor = 0xAA000000;
	private int rimColor = 0xAADDDDDD;
	private int circleColor = 0x00000000;
	private int barWidth = 20;
	private int rimWidth = 20;
	private int spinSpeed = 2;
	private int progress = 0;
	private boolean spinning = false;

	private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF circleBounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		barColor = a.getColor(R.styleable.ProgressWheel_barColor, barColor);
		rimColor = a.getColor(R.styleable.ProgressWheel_rimColor, rimColor);
		circleColor = a.getColor(R.styleable.ProgressWheel_circleColor, circleColor);
		barWidth = a.getDimensionPixelSize(R.styleable.ProgressWheel_barWidth, barWidth);
		rimWidth = a.getDimensionPixelSize(R.styleable.ProgressWheel_rimWidth, rimWidth);
		a.recycle();

		barPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStyle(Paint.Style.FILL);
	}

	public void setSpinSpeed(int spinSpeed) {
		this.spinSpeed = spinSpeed;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
		postInvalidate();
	}

	public void spin() {
		spinning = true;
		postInvalidate();
	}

	public void stopSpinning() {
		spinning = false;
		// Resetting progress makes the next spin start again at the top.
		progress = 0;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Strokes are centred on the bounds, so they are inset by half the wider stroke to stay
		// inside the view; e.g. widths of 20 give a 10 px inset.
		float inset = Math.max(barWidth, rimWidth) / 2f;
		circleBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);

		circlePaint.setColor(circleColor);
		canvas.drawOval(circleBounds, circlePaint);
		rimPaint.setColor(rimColor);
		rimPaint.setStrokeWidth(rimWidth);
		canvas.drawOval(circleBounds, rimPaint);

		if (spinning) {
			barPaint.setColor(barColor);
			barPaint.setStrokeWidth(barWidth);
			// drawArc measures clockwise from three o'clock, so the -90 makes progress 0 start the
			// arc at the top.
			canvas.drawArc(circleBounds, progress - 90, BAR_LENGTH, false, barPaint);
			// E.g. at speed 2 a full turn takes 180 frames, roughly 2.9 s at 16 ms each. The
			// modulo keeps progress in 0..359 for positive speeds.
			progress = (progress + spinSpeed) % 360;
			// The next frame is scheduled only while spinning, so after stopSpinning the loop ends
			// with at most one more draw.
			postInvalidateDelayed(FRAME_MILLIS);
		}
	}
}
