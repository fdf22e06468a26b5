/*
 * Checks the file and image helpers in Utils and Connectivity.isOnline under Robolectric with
 * native graphics, so drawing, JPEG and PNG coding, and EXIF work on real pixels. bands builds the
 * test pictures and write stores them in the app's files folder. Results are compared exactly, or
 * through assertNear's tolerance after lossy JPEG coding.
 */
package com.norreza.melodigramandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.norreza.melodigramandroid.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Bands of colours side by side (horizontal) or stacked (vertical). */
	private static Bitmap bands(int w, int h, boolean horizontal, int... colors) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		int n = colors.length;
		for (int i = 0; i < n; i++) {
			p.setColor(colors[i]);
			// Band edges use integer division: with w=60 and three colours they fall at 0, 20, 40
			// and 60, so every pixel belongs to exactly one band.
			if (horizontal)
				c.drawRect(w * i / n, 0, w * (i + 1) / n, h, p);
			else
				c.drawRect(0, h * i / n, w, h * (i + 1) / n, p);
		}
		return b;
	}

	/**
	 * Passes when red, green and blue each differ by less than 40, which allows for JPEG artefacts
	 * near pure colours; alpha is not compared, and the failure message is the actual colour in
	 * hex.
	 */
	private static void assertNear(int expected, int actual) {
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	/**
	 * Quality 100 matters only for JPEG, since PNG is lossless and ignores it.
	 */
	private File write(String name, Bitmap b, Bitmap.CompressFormat format) throws Exception {
		File f = new File(context.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(format, 100, out);
		out.close();
		return f;
	}

	@Test
	public void filesAreFoundAndDeletedThroughAbsoluteAndRelativeFolders() throws Exception {
		String path = MyApplication.getPATH_MELODYGRAM_IMAGE();
		String folder = MyApplication.getFOLDER_MELODYGRAM_IMAGE();
		// The absolute path and the relative folder name must reach the same file: each step saves
		// or deletes through one and checks through the other, in both directions.
		Utils.createFolder(path);
		assertFalse(Utils.existsFile(folder, "7.png"));

		Utils.saveImage(bands(4, 4, true, Color.RED), path, "7.png");
		assertTrue(Utils.existsFile(folder, "7.png"));
		assertTrue(Utils.existsFile(path, "7.png"));
		// The file reads back at the width it was saved with, 4.
		assertEquals(4, Utils.getImageFromFile(path + "7.png").getWidth());

		Utils.deleteFile(folder, "7.png");
		assertFalse(Utils.existsFile(path, "7.png"));

		Utils.saveImage(bands(4, 4, true, Color.RED), path, "8.png");
		Utils.deleteFile(path, "8.png");
		assertFalse(Utils.existsFile(folder, "8.png"));
		// A null path gives null rather than an exception.
		assertNull(Utils.getImageFromFile(null));
	}

	@Test
	public void rotateImageTurnsAPictureUprightByItsExif() throws Exception {
		// Red left, blue right; the EXIF says it must turn 90 degrees clockwise to be upright.
		File f = write("turned.jpg", bands(40, 20, true, Color.RED, Color.BLUE), Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		// Only the orientation tag changes; the stored pixels stay 40x20 landscape.
		exif.saveAttributes();

		Bitmap upright = Utils.rotateImage(f.getPath(), Uri.fromFile(f), context);
		// A 90-degree turn swaps the sides, so 40x20 becomes 20x40; turning clockwise puts the red
		// left half on top, so (10,5) is red and (10,35) blue, both clear of the seam at y=20.
		assertEquals(20, upright.getWidth());
		assertEquals(40, upright.getHeight());
		assertNear(Color.RED, upright.getPixel(10, 5));
		assertNear(Color.BLUE, upright.getPixel(10, 35));

		// Without an orientation the picture stays as it is.
		File plain = write("plain.jpg", bands(40, 20, true, Color.RED, Color.BLUE), Bitmap.CompressFormat.JPEG);
		assertEquals(40, Utils.rotateImage(plain.getPath(), Uri.fromFile(plain), context).getWidth());
	}

	@Test
	public void cropsKeepTheCentredSquare() {
		// Three 20-pixel bands, side by side in 60x20 and stacked in 20x60: both crops must keep
		// only the middle 20x20 square, the green band.
		Bitmap wide = Utils.cropImage(bands(60, 20, true, Color.RED, Color.GREEN, Color.BLUE));
		Bitmap tall = Utils.cropImageScaled(bands(20, 60, false, Color.RED, Color.GREEN, Color.BLUE));
		for (Bitmap b : new Bitmap[] { wide, tall }) {
			assertEquals(20, b.getWidth());
			assertEquals(20, b.getHeight());
			// No lossy coding happens before these reads, so corners and centre are compared
			// exactly.
			assertEquals(Color.GREEN, b.getPixel(0, 0));
			assertEquals(Color.GREEN, b.getPixel(10, 10));
			assertEquals(Color.GREEN, b.getPixel(19, 19));
		}
	}

	@Test
	public void isGifImageReadsTheFileHeader() throws Exception {
		// A 1x1 GIF saved under a name that does not say so.
		byte[] gif = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0,
				2, 2, 'D', 1, 0, ';' };
		// The name has no extension, so a true result can only come from the bytes in the file.
		File f = new File(context.getFilesDir(), "picked");
		FileOutputStream out = new FileOutputStream(f);
		out.write(gif);
		out.close();

		assertTrue(Utils.isGifImage(f.getPath()));
		// A PNG must give false, and so must a null path, without throwing.
		assertFalse(Utils.isGifImage(write("still.png", bands(4, 4, true, Color.RED), Bitmap.CompressFormat.PNG).getPath()));
		assertFalse(Utils.isGifImage(null));
	}

	@Test
	public void isOnlineFollowsTheActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each step replaces the shadow's active network: a connected Wi-Fi network counts as
		// online, a disconnected one does not, and no active network does not either.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Connectivity.isOnline(context));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Connectivity.isOnline(context));

		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Connectivity.isOnline(context));
	}
}
