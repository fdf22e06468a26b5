/*
 * Lets the user pick a picture from the gallery or take one with the back or front camera, copies
 * it into the app's private files and opens the next screen. onCreate fixes the camera's output
 * file from AppPreferences.CURRENT_TIME. onClick starts the picker or camera for a result.
 * onActivityResult copies what came back, records its path and name in AppPreferences' static
 * fields, and opens MusicActivity for a GIF or SetImageActivity otherwise. The scrolling
 * background runs only between onResume and onPause, and its last colour and sequence are saved on
 * pause.
 */
package com.norreza.melodigramandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * First step of a gram: the picture comes from the gallery, the camera or the front camera. It is
 * kept in the app's storage, then cropped in SetImageActivity, or shown as it is when it is a GIF.
 */
public class ImageActivity extends BaseFullScreenActivity implements View.OnClickListener {

	/**
	 * onActivityResult tells the requests apart by these codes. Only REQUEST_GALLERY reads the
	 * returned Intent; any other code is taken as a camera shot.
	 */
	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_PHOTO = 2;

	private BackgroundUtils mBackgroundUtils;
	/**
	 * Where the camera app writes the photo it takes.
	 */
	private File mPhotoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);

		findViewById(R.id.backImageButton).setOnClickListener(this);
		findViewById(R.id.galleryImageButton).setOnClickListener(this);
		findViewById(R.id.photoImageButton).setOnClickListener(this);
		findViewById(R.id.selfieButton).setOnClickListener(this);

		// The name comes from CURRENT_TIME as it is when the screen is created, e.g. 1234 gives
		// Pictures/1234.jpg in the app's external files dir. Both camera buttons share this file,
		// so a second shot overwrites the first.
		mPhotoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				AppPreferences.CURRENT_TIME + ".jpg");

		View view = findViewById(R.id.viewToScroll);
		mBackgroundUtils = new BackgroundUtils(this, view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBackgroundUtils.startScrolledBackground();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The background is stopped before its colour and sequence are read, so the saved values
		// are the ones it stopped at.
		mBackgroundUtils.stopScrolledBackground();
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		appPreferences.setLastRed(mBackgroundUtils.getLastR());
		appPreferences.setLastGreen(mBackgroundUtils.getLastG());
		appPreferences.setLastBlue(mBackgroundUtils.getLastB());
		appPreferences.setLastSequence(mBackgroundUtils.getTotalSequence());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backImageButton:
			finish();
			break;
		case R.id.galleryImageButton:
			Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
			gallery.setType("image/*");
			startActivityForResult(gallery, REQUEST_GALLERY);
			break;
		case R.id.photoImageButton:
			startActivityForResult(cameraIntent(), REQUEST_PHOTO);
			break;
		case R.id.selfieButton:
			Intent selfie = cameraIntent();
			// Both extras ask the camera app for the front camera. They are only entries in the
			// Intent, so an app that does not read them opens its usual camera.
			selfie.putExtra("android.intent.extras.CAMERA_FACING", 1);
			selfie.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
			startActivityForResult(selfie, REQUEST_PHOTO);
			break;
		}
	}

	private Intent cameraIntent() {
		// The camera app writes into mPhotoFile itself, so its folder is made first; mkdirs does
		// nothing when the folder exists.
		mPhotoFile.getParentFile().mkdirs();
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
		return camera;
	}

	/**
	 * A cancelled pick leaves the user here. A picked picture is copied to files/CURRENT_TIME, which
	 * becomes CURRENT_IMAGE_PATH; the crop screen later writes files/CURRENT_IMAGE_NAME.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick changes nothing: no copy is made and the user stays on this
		// screen.
		if (resultCode != RESULT_OK) {
			return;
		}
		// The gallery returns the picture's content URI in data. The camera writes to mPhotoFile
		// instead, so the shot is read back from that file.
		Uri picked = requestCode == REQUEST_GALLERY ? data.getData() : Uri.fromFile(mPhotoFile);
		// The copy has no extension, e.g. files/1234 for CURRENT_TIME 1234, so later steps go by
		// its path, not its type.
		File kept = new File(getFilesDir(), String.valueOf(AppPreferences.CURRENT_TIME));
		try {
			InputStream in = getContentResolver().openInputStream(picked);
			OutputStream out = new FileOutputStream(kept);
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read reports the end with -1.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			// When the copy fails, the paths in AppPreferences keep their old values and no screen
			// opens.
			return;
		}

		AppPreferences.CURRENT_IMAGE_PATH = kept.getAbsolutePath();
		AppPreferences.CURRENT_IMAGE_NAME = AppPreferences.CURRENT_TIME + MyApplication.getEXTENSION_IMAGE();

		Intent next;
		// A GIF is recognised from the file's header, since the copy has no name extension; a GIF
		// skips the crop screen.
		if (Utils.isGifImage(AppPreferences.CURRENT_IMAGE_PATH)) {
			next = new Intent(this, MusicActivity.class);
		} else {
			next = new Intent(this, SetImageActivity.class);
		}
		next.putExtra("uri", Uri.fromFile(kept));
		startActivity(next);
	}
}
