/*
 * One Paint, coloured once in the constructor, is reused on every draw to cover the view's bounds.
 */
package com.norreza.melodigramandroid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A mask: paints its whole area with a translucent dark rectangle.
 */
public class DrawView extends View {

	private Paint paint = new Paint();

	public DrawView(Context context) {
		super(context);
		paint.setColor(0x99000000);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Coordinates are the view's own, so 0,0 to width,height covers exactly this view wherever
		// it is placed.
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
