/*
 * Plays a recorded voice file over the chosen picture, optionally together with a backtrack file,
 * and lets the user go back or move on to sharing. onCreate reads the voice path, backtrack and
 * backtrack id from the launching intent, then builds the views and shows either a GIF in a
 * WebView or a decoded bitmap. The play button calls startPlaying, which creates two MediaPlayers
 * and switches to the stop button. The stop button, the end of either player, and onPause all go
 * through stopPlaying, which releases the players, cancels any pending timer and restores the play
 * button. onPause also stores the scrolling background's last colors and sequence in
 * AppPreferences.
 */
package com.norreza.melodigramandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Utils;
import com.parse.ParseAnalytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewActivity extends BaseFullScreenActivity implements OnCompletionListener,
		OnClickListener {

	private String voice_path;

	/**
	 * Static, so one value is shared by every instance and readable without an instance; each
	 * onCreate overwrites it from the intent, and onClick forwards it to ShareActivity.
	 */
	private static String backtrack_id;
	private Bitmap image;

	private ImageButton mButtonPlay;
	private ImageButton mButtonStop;
	private ImageButton mButtonBack;
	private ImageButton mButtonShare;
	private FrameLayout mPanelAction;
	private RelativeLayout mPanelMenu;
	private ImageView mImgPlayingIndicator;
	private ImageView mImageView;
	private RelativeLayout mWebViewLayout;
	private WebView mWebView;
	
	/**
	 * Set only after a successful start and cleared in stopPlaying, so repeated play taps or
	 * repeated stops each take effect once.
	 */
	private boolean mIsPlaying;
	/**
	 * An empty string means voice only: playback and completion branch on equals("").
	 */
	private String mSelectedBackTrack = "";
	private int screen_width;
	private int screen_height;
	private BackgroundUtils mBackgroundUtils;

	private MediaPlayer mPlayerVoice;
	private MediaPlayer mPlayerBackTrack;
	/**
	 * Ends the backtrack 3 s after the voice; stopPlaying cancels it.
	 */
	private Timer mStopTimer;
	
	private Ringtone mRingtone;
	
	public String getBacktrack() {
		return mSelectedBackTrack;
	}

	public void setBacktrack(String backtrack) {
		this.mSelectedBackTrack = backtrack;
	}

	public String getVoice_path() {
		return voice_path;
	}

	public void setVoice_path(String voice_path) {
		this.voice_path = voice_path;
	}

	public static String getBacktrack_id() {
		return backtrack_id;
	}

	public static void setBacktrack_id(String backtrack_id) {
		PreviewActivity.backtrack_id = backtrack_id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_message);
		Intent myIntent = getIntent();
		setBacktrack(myIntent.getStringExtra("backtrack"));
		setVoice_path(myIntent.getStringExtra("voice_path"));
		setBacktrack_id(myIntent.getStringExtra("backtrack_id"));
		initComponents();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mBackgroundUtils.startScrolledBackground();
		
		// onPause stopped any playback, so the screen always comes back showing the play button.
		showButtonsToPlay();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// mRingtone is only set by a ringtone picker result in onActivityResult, so it is usually
		// null here.
		if (mRingtone != null) {
			mRingtone.stop();
		}
		
		// Does nothing when nothing is playing, so it is harmless on every pause.
		stopPlaying();
		
		mBackgroundUtils.stopScrolledBackground();
		
		// Save last background colors and sequence
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		appPreferences.setLastRed(mBackgroundUtils.getLastR());
		appPreferences.setLastGreen(mBackgroundUtils.getLastG());
		appPreferences.setLastBlue(mBackgroundUtils.getLastB());
		appPreferences.setLastSequence(mBackgroundUtils.getTotalSequence());
	}

	private void showButtonsToStop(){
		mButtonPlay.setVisibility(View.INVISIBLE);
		mButtonStop.setVisibility(View.VISIBLE);
		// One full turn per second, repeated until showButtonsToPlay clears it.
		rotateImage(360, mImgPlayingIndicator);
	}
	
	
	private void showButtonsToPlay() {
		mButtonPlay.setVisibility(View.VISIBLE);
		mButtonStop.setVisibility(View.INVISIBLE);
		// Hiding the view is not enough on its own, because the rotation started in rotateImage
		// repeats forever until it is cleared.
		mImgPlayingIndicator.clearAnimation();
		mImgPlayingIndicator.setVisibility(View.GONE);
	}
	
	
	/**
	 * Spins the view around its own center (0.5 of its width and height) from 0 to rotatenum
	 * degrees in 1000 ms, linearly and without end. With 360 the view turns once per second.
	 * Because fillAfter is false, the view is unrotated again after the animation is cleared.
	 */
	public void rotateImage(float rotatenum, ImageView img) {

		img.setVisibility(View.VISIBLE);
		RotateAnimation a = new RotateAnimation(0, rotatenum,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		a.setInterpolator(new LinearInterpolator());

		a.setRepeatCount(Animation.INFINITE);
		a.setDuration(1000);
		a.setFillEnabled(true);
		a.setFillAfter(false);
		img.startAnimation(a);

	}

	private void initComponents() {
		initUI();

		// GIF paths load into the WebView layout; any other path is decoded from the file into the
		// image field and shown in the ImageView.
		if (Utils.isGifImage(AppPreferences.CURRENT_IMAGE_PATH)) {
			mWebViewLayout.setVisibility(View.VISIBLE);
			Utils.initWebViewGIf(mWebView, AppPreferences.CURRENT_IMAGE_PATH);
		} else {
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageBitmap(getImage());
			setImage(BitmapFactory.decodeFile(AppPreferences.CURRENT_IMAGE_PATH));
		}
		
		if (Utils.isGifImage(AppPreferences.CURRENT_IMAGE_PATH)) {
			Utils.initWebViewGIf(mWebView, AppPreferences.CURRENT_IMAGE_PATH);
		} else {
			setImage(BitmapFactory.decodeFile(AppPreferences.CURRENT_IMAGE_PATH));
			mImageView.setImageBitmap(getImage());
		}
		
		View view = findViewById(R.id.viewToScroll);
		// Drives the scrolling color background behind the screen; onResume starts it and onPause
		// stops it.
		mBackgroundUtils = new BackgroundUtils(this, view);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != null) {
			if (mPlayerVoice != null && mp.equals(mPlayerVoice)) {
				if (mSelectedBackTrack.equals("")) {
					stopPlaying();
				} else {
					// TimerTask runs on the timer's own thread, and stopPlaying changes views, so
					// the stop is posted back with runOnUiThread.
					mStopTimer = new Timer();
					mStopTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									stopPlaying();
								}
							});
						}
					}, 3000);
				}
			} else 
			if (mPlayerBackTrack != null && mp.equals(mPlayerBackTrack)) {
				stopPlaying();
			}
		}
	}

	private void initUI() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		setScreen_width(metrics.widthPixels);
		setScreen_height(metrics.heightPixels);
		mPanelAction = (FrameLayout) findViewById(R.id.panelAction);
		mPanelMenu = (RelativeLayout) findViewById(R.id.panelMenu);
		mButtonBack = (ImageButton) findViewById(R.id.backImageButton);
		mButtonPlay = (ImageButton) findViewById(R.id.playButton);
		mButtonStop = (ImageButton) findViewById(R.id.stopButton);
		mImgPlayingIndicator = (ImageView) findViewById(R.id.imgPlayingIndicator);
		
		mButtonStop.setVisibility(View.INVISIBLE);
		mImgPlayingIndicator.setVisibility(View.GONE);
		
		mButtonShare = (ImageButton) findViewById(R.id.shareButton);
		mImageView = (ImageView) findViewById(R.id.imgPhoto);
		mWebViewLayout = (RelativeLayout) findViewById(R.id.webViewLayout);
		mWebView =  (WebView) findViewById(R.id.webView);

		mButtonBack.setOnClickListener(this);
		mButtonPlay.setOnClickListener(this);
		mButtonStop.setOnClickListener(this);
		mButtonShare.setOnClickListener(this);

		// Screen sizes are stored before this call, which needs them.
		setLayoutSizes();
	}

	private void setLayoutSizes() {
		// Splits the height left over from a square of screen width between the two panels, e.g.
		// 1080x1920: (1920 - 1080) / 2 = 420 px each, leaving a 1080 px square in the middle.
		int panels_height = (getScreen_height() - getScreen_width()) / 2;
		mPanelAction.getLayoutParams().height = panels_height;
		mPanelMenu.getLayoutParams().height = panels_height;
	}

	
	private void startPlaying() {
		if (!mIsPlaying) {
			
			// New players on every start. prepare is synchronous, so the voice is already playing
			// when the backtrack is prepared and started.
			mPlayerVoice = new MediaPlayer();
			mPlayerBackTrack = new MediaPlayer();
			
			mPlayerVoice.setOnCompletionListener(this);
			mPlayerBackTrack.setOnCompletionListener(this);
	
			try {
	
				mPlayerVoice.setDataSource(getVoice_path());
				mPlayerVoice.prepare();
				mPlayerVoice.start();
	
				// With an empty backtrack the second player never gets a data source; it stays
				// idle until stopPlaying releases it.
				if (!mSelectedBackTrack.equals("")) {
					mPlayerBackTrack.setDataSource(mSelectedBackTrack);
					mPlayerBackTrack.prepare();
					mPlayerBackTrack.start();
				}
	
				// Only reached if every setDataSource and prepare succeeds. After an IOException
				// both players are released, the user is told, and the buttons stay in the play
				// state.
				mIsPlaying = true;
				SetParseAnalytics(getResources().getString(R.string.PARSE_PLAYING_MELODIGRAM));
				showButtonsToStop();
			} catch (IOException e) {
				e.printStackTrace();
				// mIsPlaying is still false here, so both players are released directly instead of
				// through stopPlaying.
				mPlayerVoice.release();
				mPlayerVoice = null;
				mPlayerBackTrack.release();
				mPlayerBackTrack = null;
				Toast.makeText(this, "The melodigram can't be played.", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void stopPlaying() {
		
		if (mIsPlaying) {
			if (mPlayerVoice != null) {
				mPlayerVoice.release();
				mPlayerVoice = null;
			}
	
			// The backtrack player is made on every start, with or without a backtrack.
			if (mPlayerBackTrack != null) {
				mPlayerBackTrack.release();
				mPlayerBackTrack = null;
			}

			// Cancelling stops a pending 3 s stop from firing later and ending a playback started
			// afterwards.
			if (mStopTimer != null) {
				mStopTimer.cancel();
				mStopTimer = null;
			}
	
			mIsPlaying = false;
			showButtonsToPlay();
		}
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the ids of the four buttons wired in initUI.
		switch (view.getId()) {
		case R.id.backImageButton:
			SetParseAnalytics(getResources().getString(R.string.PARSE_BACK_BUTTON));
			finish();
			break;
	
		case R.id.playButton:
			startPlaying();
			break;
	
		case R.id.shareButton:
			SetParseAnalytics(getResources().getString(R.string.PARSE_MAJOR_BUTTON));
			// Only the voice path and the static backtrack id are passed on; the backtrack file
			// path is not.
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("voice_path", getVoice_path());
			intent.putExtra("backtrack_id", getBacktrack_id());
			intent.putExtra("should_upload", true);
			startActivity(intent);
			break;
			
		case R.id.stopButton:
			stopPlaying();
			break;
	
		default:
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is read as a ringtone picker result; the picked ringtone plays until
		// onPause stops it.
		if (resultCode == RESULT_OK) {
			Uri uri;
			switch (requestCode) {
			case 1:
				uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				mRingtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
				mRingtone.play();
				break;
	
			default:
				break;
			}
		}
	}
	
	
	public int getScreen_height() {
		return screen_height;
	}

	public void setScreen_height(int screen_height) {
		this.screen_height = screen_height;
	}

	public int getScreen_width() {
		return screen_width;
	}

	public void setScreen_width(int screen_width) {
		this.screen_width = screen_width;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	/**
	 * Compares the event name, ignoring case, with three string resources and adds one dimension
	 * for each match; any other name is sent with an empty map. The playing event always carries
	 * the value "0".
	 */
	private void SetParseAnalytics(String event) {
		String gram =  "0";
		Map<String, String> dimensions = new HashMap<String, String>();
		if(event.equalsIgnoreCase(getResources().getString(R.string.PARSE_BACK_BUTTON))){
			dimensions.put(getResources().getString(R.string.PARSE_BACK_BUTTON_DIM), "Preview screen");	
		}
		if(event.equalsIgnoreCase(getResources().getString(R.string.PARSE_MAJOR_BUTTON))){
			dimensions.put(getResources().getString(R.string.PARSE_MAJOR_BUTTON_DIM), "Preview button");	
		}
	
		if(event.equalsIgnoreCase(getResources().getString(R.string.PARSE_PLAYING_MELODIGRAM))){
			dimensions.put(getResources().getString(R.string.PARSE_PLAYING_MELODIGRAM_DIM), gram);
		}
		
		ParseAnalytics.trackEvent(event, dimensions);
	}
}
