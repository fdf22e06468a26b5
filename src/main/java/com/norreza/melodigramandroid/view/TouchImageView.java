/*
 * Shows a bitmap through one Matrix that three things change. fitImage resets it to fit and centre
 * the image, the scale detector multiplies in pinch zoom around the fingers, and single-finger
 * moves add translation. Each change is applied at once with setImageMatrix. ScaleType MATRIX is
 * what makes the view draw through that matrix.
 */
package com.norreza.melodigramandroid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that starts fitted and centred; one finger drags it, two fingers pinch to zoom it.
 */
public class TouchImageView extends ImageView {

	private Matrix matrix = new Matrix();
	private PointF last = new PointF();
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Fitting needs both a drawable and a laid-out size, so whichever of setImageBitmap and
	 * onSizeChanged comes last does the fit. A size change also drops any zoom or drag.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0)
			return;
		// CENTER keeps the aspect ratio: e.g. a 2000x1000 image in a 1000x1000 view is halved to
		// 1000x500 and moved down 250 px.
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress below is already up to date for
		// this event.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left on the screen carries the drag on from where it is
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(remaining), event.getY(remaining));
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging pauses while two fingers pinch, so a pinch does not also pan the image.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				setImageMatrix(matrix);
				last.set(event.getX(), event.getY());
			}
			break;
		}
		// Returning true claims the gesture, so the later moves and ups keep coming to this view.
		return true;
	}
}
