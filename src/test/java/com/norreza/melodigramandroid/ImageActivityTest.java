/*
 * Drives ImageActivity's three pick buttons and the results they come back with, using
 * Robolectric's shadow activity to capture started intents and feed results back. A stub provider
 * under the MediaStore authority answers the scan Android requests for a camera output file. A
 * fixed CURRENT_TIME makes the kept file's name predictable. The test checks a cancelled pick, a
 * camera photo copied into app files and passed on to SetImageActivity, and a GIF that overwrites
 * the same kept file and goes straight to MusicActivity.
 */
package com.norreza.melodigramandroid;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.norreza.melodigramandroid.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pick a picture from the gallery or the camera, keep it, then crop it (a GIF skips the crop). */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

	/** The device's media scanner, which Android asks to scan a file Uri handed to the camera. */
	public static class MediaScanner extends ContentProvider {
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Answers every call, whatever the method, with a file Uri built from the path given
			// as arg.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		/**
		 * The remaining operations return nothing and change nothing; only call is answered.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void picksKeepsAndOpensTheNextStep() throws Exception {
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		// Registering under MediaStore's authority routes media provider calls in this test to the
		// stub.
		Robolectric.buildContentProvider(MediaScanner.class).create(media);
		// Fixes the kept copy's name at 1234, as asserted below.
		AppPreferences.CURRENT_TIME = 1234L;
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);

		activity.findViewById(R.id.galleryImageButton).performClick();
		Intent gallery = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		activity.findViewById(R.id.photoImageButton).performClick();
		Intent photo = shadow.getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
		activity.findViewById(R.id.selfieButton).performClick();
		Intent selfie = shadow.getNextStartedActivity();
		// The selfie button sets the camera-facing extra to 1; if the extra were missing, the
		// default 0 would fail the assertion.
		assertEquals(1, selfie.getIntExtra("android.intent.extras.CAMERA_FACING", 0));

		// A cancelled pick stays here.
		shadow.receiveResult(gallery, Activity.RESULT_CANCELED, new Intent());
		assertNull(shadow.getNextStartedActivity());

		// The camera wrote its photo where it was told.
		File taken = new File(((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(taken);
		// Writes a small valid PNG at that path before reporting success, as a camera would.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadow.receiveResult(photo, Activity.RESULT_OK, new Intent());
		Intent crop = shadow.getNextStartedActivity();
		assertEquals(SetImageActivity.class.getName(), crop.getComponent().getClassName());
		// Kept under CURRENT_TIME with no extension, while CURRENT_IMAGE_NAME adds .png.
		File kept = new File(activity.getFilesDir(), "1234");
		assertEquals(kept.getAbsolutePath(), AppPreferences.CURRENT_IMAGE_PATH);
		assertEquals("1234.png", AppPreferences.CURRENT_IMAGE_NAME);
		assertEquals(Uri.fromFile(kept), crop.getParcelableExtra("uri"));
		// Byte-for-byte equal, so the photo is copied rather than re-encoded.
		assertArrayEquals(Files.readAllBytes(taken.toPath()), Files.readAllBytes(kept.toPath()));

		// A GIF from the gallery goes straight to the picture screen.
		File gif = new File(activity.getCacheDir(), "anim.gif");
		Files.write(gif.toPath(), "GIF89a\1\0\1\0\0\0\0;".getBytes("ISO-8859-1"));
		// The GIF comes back as the result's data Uri, the way a gallery pick returns it.
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
		assertEquals(MusicActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());
		// Read as ISO-8859-1 so each byte maps to one char; the kept file now holds the GIF, which
		// has replaced the photo under the same name.
		assertTrue(Files.readString(kept.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("GIF89a"));

		activity.findViewById(R.id.backImageButton).performClick();
		// Back closes the picker without starting another screen.
		assertTrue(activity.isFinishing());
	}
}
