/*
 * Shows the currently selected image between two panels sized from the screen, with a button that
 * opens backtrack selection. onCreate checks AppPreferences.CURRENT_IMAGE_PATH: a GIF is shown in
 * a WebView, and any other image is decoded, cropped and shown in an ImageView. It also requests
 * an id for the image when online. The scrolling background runs from onResume to onPause, and its
 * last colour and sequence are saved to preferences on pause. Each button click first logs a Parse
 * analytics event.
 */
package com.norreza.melodigramandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Connectivity;
import com.norreza.melodigramandroid.utils.Utils;
import com.norreza.melodigramandroid.ws.GetMelodigramIDAsyncTask;
import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class MusicActivity extends BaseFullScreenActivity {

	private ImageButton musicalBackgroundButton;
	private ImageButton backImageButton;
	private RelativeLayout panelmenu;
	private FrameLayout panelAction;
	private ImageView mImageView;
	private int screen_width;
	private int screen_height;
	/**
	 * onActivityResult compares against the literal 1, which matches this value.
	 */
	private int REQUEST_MUSIC = 1;
	private Ringtone ringtone;
	private WebView mWebView;
	private RelativeLayout mWebViewLayout;

	private BackgroundUtils mBackgroundUtils;

	/**
	 * Static, so the bitmap outlives this activity instance and is shared by every instance. It is
	 * set in onCreate only on the non-GIF path.
	 */
	private static Bitmap imagenBitmap;
	private Bitmap take;

	public static void setImagenBitmap(Bitmap passedImagenBitmap) {
		imagenBitmap = passedImagenBitmap;
	}

	public static Bitmap getImagenBitmap() {
		return imagenBitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		setScreen_width(displaymetrics.widthPixels);
		setScreen_height(displaymetrics.heightPixels);

		getViews();
		getActions();
		if (Utils.isGifImage(AppPreferences.CURRENT_IMAGE_PATH)) {
			mWebViewLayout.setVisibility(View.VISIBLE);
			Utils.initWebViewGIf(mWebView, AppPreferences.CURRENT_IMAGE_PATH);
		}else{
			mImageView.setVisibility(View.VISIBLE);
			// The full decoded image goes through Utils.cropImage, and the cropped result replaces
			// the static bitmap, so getImagenBitmap afterwards returns the cropped image.
			setImagenBitmap(BitmapFactory.decodeFile(AppPreferences.CURRENT_IMAGE_PATH));
			take = getImagenBitmap();
			take = Utils.cropImage(take);
			mImageView.setImageBitmap(take);
			setImagenBitmap(take);
		}
		getMelodigramID();

		View view = findViewById(R.id.viewToScroll);
		// Created here but started in onResume and stopped in onPause, so the background only
		// scrolls while the screen is in the foreground.
		mBackgroundUtils = new BackgroundUtils(this, view);

		
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBackgroundUtils.startScrolledBackground();
	}

	@Override
	protected void onPause() {
		// The ringtone picked in onActivityResult is stopped here so it does not keep playing
		// after the screen leaves the foreground.
		if(ringtone != null)
			ringtone.stop();
		super.onPause();
		mBackgroundUtils.stopScrolledBackground();
		// The last red, green and blue values and the total sequence are saved after the animation
		// stops, so they keep the state the background reached.
		AppPreferences appPrefs = new AppPreferences(getApplicationContext());
		appPrefs.setLastRed(mBackgroundUtils.getLastR());
		appPrefs.setLastGreen(mBackgroundUtils.getLastG());
		appPrefs.setLastBlue(mBackgroundUtils.getLastB());
		appPrefs.setLastSequence(mBackgroundUtils.getTotalSequence());
	}

	private void getViews() {
		musicalBackgroundButton = (ImageButton) findViewById(R.id.musicalBackgroundImageButton);
		backImageButton = (ImageButton) findViewById(R.id.backImageButton);

		mImageView = (ImageView) findViewById(R.id.imgPhoto);
		mWebViewLayout = (RelativeLayout) findViewById(R.id.webViewLayout);
		mWebView = (WebView) findViewById(R.id.webView);
		panelAction = (FrameLayout) findViewById(R.id.panelAction);
		panelmenu = (RelativeLayout) findViewById(R.id.panelMenu);
		setLayoutSizes();
	}

	private void setLayoutSizes() {
		
		// Each panel gets half of the height left once a square as wide as the screen is taken
		// out; for example, 720x1280 gives (1280 - 720) / 2 = 280.
		int panels_height = (getScreen_height() - getScreen_width()) / 2;
		panelAction.getLayoutParams().height = panels_height;
		panelmenu.getLayoutParams().height = panels_height;
	}

	private void getActions() {
		musicalBackgroundButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//music
				SetParseAnalytics(getResources().getString(R.string.PARSE_MAJOR_BUTTON));
				Intent intBackgrounds = new Intent(MusicActivity.this,
						MusicalBackgroundActivity.class);
				startActivity(intBackgrounds);
				
			}
		});

		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SetParseAnalytics(getResources().getString(R.string.PARSE_BACK_BUTTON));
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The result's picked ringtone URI is turned into a Ringtone that starts playing at
			// once; only RESULT_OK results reach this switch.
			case 1:
				ringtone = RingtoneManager.getRingtone(getApplicationContext(),
						(Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
				ringtone.play();
				break;
			}
		}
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

	private void getMelodigramID() {
		// The request is skipped when offline. executeOnExecutor uses the thread pool, so the
		// request does not wait behind other AsyncTasks on the default serial executor.
		if (Connectivity.isOnline(getBaseContext())) {
			GetMelodigramIDAsyncTask melodigramID = new GetMelodigramIDAsyncTask();
			melodigramID.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					AppPreferences.CURRENT_IMAGE_PATH);
		}
	}
	
	private void SetParseAnalytics(String key){
		Map<String, String> dimensions = new HashMap<String, String>();
		// A dimension is added only when the key matches one of the two button event names,
		// compared case-insensitively; any other key is sent with an empty map.
		if(key.equalsIgnoreCase(getResources().getString(R.string.PARSE_BACK_BUTTON))){
			dimensions.put(getResources().getString(R.string.PARSE_BACK_BUTTON_DIM), "Image Preview Screen");
		}
		if(key.equalsIgnoreCase(getResources().getString(R.string.PARSE_MAJOR_BUTTON))){
			dimensions.put(getResources().getString(R.string.PARSE_MAJOR_BUTTON_DIM), "Select Backtrack button");
		}
		ParseAnalytics.trackEvent(key, dimensions);
	}

}
