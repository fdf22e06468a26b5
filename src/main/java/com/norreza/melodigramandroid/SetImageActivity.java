/*
 * Lets the user position a picture in a zoomable view, then crops what is shown, saves it as a PNG
 * in internal storage and opens MusicActivity. onCreate reads the screen size, sizes the two
 * panels, wires both buttons and loads the picture through Utils.rotateImage from
 * AppPreferences.CURRENT_IMAGE_PATH and the intent's "uri". The loaded bitmap goes into static
 * fields that other code can read through the static getters. The scale button writes the cropped
 * file and points CURRENT_IMAGE_PATH at it. The background scrolls while the screen is resumed,
 * and its last colors and sequence are saved on pause.
 */
package com.norreza.melodigramandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Utils;
import com.norreza.melodigramandroid.view.TouchImageView;
import com.parse.ParseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SetImageActivity extends BaseFullScreenActivity {
	private int width;
	
	private FrameLayout panelAction;
	private RelativeLayout panelmenu;
	
	private ImageButton backImageButton;
	private ImageButton scaleButton;
	private TouchImageView touchImageView;
	private Uri uri;
	
	private boolean just_created;
	
	private int screen_width;
	private int screen_height;

	private BackgroundUtils mBackgroundUtils;
	
	/**
	 * Static fields are shared by all instances. onCreate sets imagenBitmap and originalBitmap to
	 * the same loaded bitmap, and take is replaced with the cropped bitmap when the scale button
	 * is tapped.
	 */
	private static Bitmap imagenBitmap;
	private static Bitmap take;
	private static Bitmap originalBitmap;
	
	public static Bitmap getImagenBitmap() {
		return imagenBitmap;
	}

	public static void setImagenBitmap(Bitmap imagen) {
		SetImageActivity.imagenBitmap = imagen;
	}
	
	
	public static Bitmap getOriginalBitmap() {
		return originalBitmap;
	}

	public static void setOriginalBitmap(Bitmap imagen) {
		SetImageActivity.originalBitmap = imagen;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_image);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		setWidth(metrics.widthPixels);
		setScreen_width(metrics.widthPixels);
		setScreen_height(metrics.heightPixels);
		
		setWidth(metrics.widthPixels);
		
		// getViews sizes the panels from the screen size, so the size setters above must run
		// first.
		getViews();
		getActions();
		
	
		just_created = true;
		
		uri = getIntent().getParcelableExtra("uri");
		
		setImagenBitmap(Utils.rotateImage(AppPreferences.CURRENT_IMAGE_PATH, uri, getApplicationContext()));	
		
		take = getImagenBitmap();
		setOriginalBitmap(take);
		// The same bitmap is the working image, the original and what the user positions.
		touchImageView.setImageBitmap(take);
		
		View view = findViewById(R.id.viewToScroll);
		mBackgroundUtils = new BackgroundUtils(this, view);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mBackgroundUtils.startScrolledBackground();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		mBackgroundUtils.stopScrolledBackground();
		
		// Save last background colors and sequence
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		appPreferences.setLastRed(mBackgroundUtils.getLastR());
		appPreferences.setLastGreen(mBackgroundUtils.getLastG());
		appPreferences.setLastBlue(mBackgroundUtils.getLastB());
		appPreferences.setLastSequence(mBackgroundUtils.getTotalSequence());
	}
	

	private void getViews() {

		panelAction = (FrameLayout)findViewById(R.id.panelAction);
		panelmenu = (RelativeLayout)findViewById(R.id.panelMenu);
		scaleButton = (ImageButton)findViewById(R.id.scaleImageButton);

		backImageButton = (ImageButton)findViewById(R.id.backImageButton);

		touchImageView = (TouchImageView)findViewById(R.id.touchImageView);

		setLayoutSizes();

	}

	private void setLayoutSizes() {
		// For example, on 720x1280: (1280 - 720) / 2 = 280 px for each panel, leaving a 720 px
		// square for the picture.
		int panels_height = (getScreen_height() - getScreen_width()) / 2;
		panelAction.getLayoutParams().height = panels_height;
		panelmenu.getLayoutParams().height = panels_height;

	}

	private void getActions() {
		scaleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The drawing cache holds the view as the user has zoomed and panned it, and
				// Utils.cropImageScaled is applied to that capture.
				touchImageView.setDrawingCacheEnabled(true);
				take = Bitmap.createBitmap(touchImageView.getDrawingCache());
				take = Utils.cropImageScaled(take);
				ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect on it.
				take.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
				
				try {
					// Set new image path			
					File f = new File(getFilesDir() + "/" + AppPreferences.CURRENT_IMAGE_NAME);
					f.createNewFile();
					
					// Write the bytes in file
					FileOutputStream fo = new FileOutputStream(f);
					try {
						fo.write(byteArrayBitmapStream.toByteArray());
					} finally {
						// The stream is closed even if the write throws; the exception still
						// reaches the catch below.
						fo.close();
					}
					// Once written, the shared static path is redirected to the cropped file in
					// internal storage. Later screens read the image from there.
					AppPreferences.CURRENT_IMAGE_PATH = getFilesDir() + "/" + AppPreferences.CURRENT_IMAGE_NAME;
					
					SetParseAnalytics(getResources().getString(R.string.PARSE_MAJOR_BUTTON));
					
					// The next screen opens only after the write succeeds. An IOException leaves
					// the user here, told so.
					Intent intent = new Intent(SetImageActivity.this, MusicActivity.class);
					// The incoming uri is passed on unchanged to the next screen.
					intent.putExtra("uri", uri);
					startActivity(intent);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(SetImageActivity.this, "The picture could not be saved.", Toast.LENGTH_LONG).show();
				}
			}
		});

		backImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetParseAnalytics(getResources().getString(R.string.PARSE_BACK_BUTTON));
				finish();
			}
		});
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getScreen_width() {
		return screen_width;
	}

	public void setScreen_width(int screen_width) {
		this.screen_width = screen_width;
	}

	public int getScreen_height() {
		return screen_height;
	}

	public void setScreen_height(int screen_height) {
		this.screen_height = screen_height;
	}
	private void SetParseAnalytics(String event) {
		Map<String, String> dimensions = new HashMap<String, String>();
		if(event.equalsIgnoreCase(getResources().getString(R.string.PARSE_BACK_BUTTON))){
			dimensions.put(getResources().getString(R.string.PARSE_BACK_BUTTON_DIM), "Select Photograpy");	
		}
		if(event.equalsIgnoreCase(getResources().getString(R.string.PARSE_MAJOR_BUTTON))){
			dimensions.put(getResources().getString(R.string.PARSE_MAJOR_BUTTON_DIM), "Crop Photograpy button");	
		}
		ParseAnalytics.trackEvent(event, dimensions);
	}
}
