/*
 * Covers SetImageActivity with a real 400×300 blue PNG written to the app's files dir. The test
 * sets the static time, path and name in AppPreferences and opens the screen with the file's URI.
 * It then reads the image matrix of the TouchImageView to check the fit, the pan and the pinch
 * zoom. The crop button must write a square PNG under CURRENT_IMAGE_NAME, point CURRENT_IMAGE_PATH
 * at it and start MusicActivity. touch builds multi-pointer events and is also used by
 * MusicalBackgroundActivityTest.
 */
package com.norreza.melodigramandroid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.view.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The crop screen shows the picked picture, pans and zooms it, saves the square it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetImageActivityTest {

	/** Sends one touch event with a pointer at each (x, y) pair. */
	static void touch(View v, int action, float... xy) {
		// Coordinates come in x, y pairs, so the pointer count is half the array length, and each
		// pointer's id is its index.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time both come from the uptime clock that Robolectric controls.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		v.dispatchTouchEvent(e);
		// The event goes back to the pool once dispatched, as obtain expects.
		e.recycle();
	}

	private static float[] values(TouchImageView v) {
		// The nine values of the 3×3 matrix, indexed by Matrix constants such as MSCALE_X and
		// MTRANS_X.
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m;
	}

	@Test
	public void pansZoomsAndCropsThePickedPicture() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// as ImageActivity leaves it: the picked copy at files/CURRENT_TIME, the crop's name set
		AppPreferences.CURRENT_TIME = 1234;
		File picked = new File(context.getFilesDir(), "1234");
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(picked);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		AppPreferences.CURRENT_IMAGE_PATH = picked.getPath();
		AppPreferences.CURRENT_IMAGE_NAME = "1234.png";

		Intent intent = new Intent(context, SetImageActivity.class).putExtra("uri", Uri.fromFile(picked));
		SetImageActivity activity = Robolectric.buildActivity(SetImageActivity.class, intent).setup().get();
		TouchImageView image = (TouchImageView) activity.findViewById(R.id.touchImageView);
		assertEquals(400, image.getDrawable().getIntrinsicWidth());
		// fitted and centred in the view
		float[] m = values(image);
		// The picture's centre in view coordinates is the translation plus half its size times the
		// scale: 200 × sx across and 150 × sy down. It must land within 1 px of the view's centre.
		assertEquals(image.getWidth() / 2f, m[Matrix.MTRANS_X] + 200 * m[Matrix.MSCALE_X], 1);
		assertEquals(image.getHeight() / 2f, m[Matrix.MTRANS_Y] + 150 * m[Matrix.MSCALE_Y], 1);

		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_MOVE, 140, 130);
		touch(image, MotionEvent.ACTION_UP, 140, 130);
		float[] dragged = values(image);
		// A 40 × 30 drag moves the translation by the same amounts, so panning is one to one.
		assertEquals(m[Matrix.MTRANS_X] + 40, dragged[Matrix.MTRANS_X], 0.01);
		assertEquals(m[Matrix.MTRANS_Y] + 30, dragged[Matrix.MTRANS_Y], 0.01);

		// fingers 200, 300 then 400 px apart: the picture grows by 400 / 300
		touch(image, MotionEvent.ACTION_DOWN, 100, 200);
		// The pointer-down action carries pointer index 1 in its upper bits.
		touch(image, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 300, 200);
		touch(image, MotionEvent.ACTION_MOVE, 50, 200, 350, 200);
		touch(image, MotionEvent.ACTION_MOVE, 0, 200, 400, 200);
		touch(image, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 200, 400, 200);
		touch(image, MotionEvent.ACTION_UP, 0, 200);
		// The zoom is measured from the 300 px spread of the first move to the 400 px of the
		// second, a factor of 4/3; the step from 200 to 300 adds nothing.
		assertEquals(m[Matrix.MSCALE_X] * 4 / 3, values(image)[Matrix.MSCALE_X], 0.01);

		activity.findViewById(R.id.scaleImageButton).performClick();
		File crop = new File(context.getFilesDir(), "1234.png");
		assertEquals(crop.getPath(), AppPreferences.CURRENT_IMAGE_PATH);
		Bitmap saved = BitmapFactory.decodeFile(crop.getPath());
		assertEquals(saved.getWidth(), saved.getHeight());
		// The centre pixel is blue, so the crop comes from the picture and not from an empty
		// border.
		assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MusicActivity.class.getName(), next.getComponent().getClassName());

		activity.findViewById(R.id.backImageButton).performClick();
		assertTrue(activity.isFinishing());
	}
}
