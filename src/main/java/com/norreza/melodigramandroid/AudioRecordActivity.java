package com.norreza.melodigramandroid;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norreza.melodigramandroid.model.db.Grams;
import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Connectivity;
import com.norreza.melodigramandroid.utils.Utils;
import com.norreza.melodigramandroid.ws.GetMelodigramIDAsyncTask;
import com.parse.ParseAnalytics;
import com.uraroji.garage.android.mp3recvoice.RecMicToMp3;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class has been created to create a GRAM it represents the Recording Voice Activity. 
 * Basically it register the person voice to creating a melodigram
 */
public class AudioRecordActivity extends BaseFullScreenActivity {

	private static final String LOG_TAG = "AudioRecord";

	/*
	 * VIEWS
	 */
	private WebView mWebView;
	private RelativeLayout mWebViewLayout;
	private ImageView mImageView;

	private ImageButton backButton;
	private ImageButton recordButton;
	private ImageView rotateButton;
	// Layout to Action and Menu Bar in order to resize these
	private RelativeLayout panelmenu;
	private FrameLayout panelAction;

	// class needs to record image
	private static Bitmap imagenBitmap;
	/**
	 * Holds the decoded still image. It stays null when the current image is a GIF.
	 */
	private Bitmap take;
	private int screen_height, screen_width;

	// class needs to pass the backtrack on
	private static String backtrack_url;
	private static String backtrack_id;

	
	// class needs to manage record time
	private double start_time;
	private double duration;
	
	//Class needs to manage player objects
	private MediaRecorder recorder = null;
	private RecMicToMp3 recorderMP3 = null;
	
	private MediaPlayer player = null;
	/**
	 * Static and set in onCreate from AppPreferences.CURRENT_TIME, so every take made on this
	 * screen writes the same path. startRecordingMP3 deletes the earlier file first.
	 */
	private static String fileName = null;

	private BackgroundUtils mBackgroundUtils;
	
	//Class needs to determine if the voice was already recorded
	private static boolean already_recorded = false;

	/**
	 * Return if the recording was started
	 * 
	 * @return
	 */
	public boolean isStartRecording() {
		return startRecording;
	}

	/**
	 * Set the start recording will use it to know the moment
	 * 
	 * @param startRecording
	 */
	public void setStartRecording(boolean startRecording) {
		this.startRecording = startRecording;
	}

	/**
	 * Set BitmapImage
	 * 
	 * @param Imagen
	 */
	public static void setImagenBitmap(Bitmap Imagen) {
		AudioRecordActivity.imagenBitmap = Imagen;
	}

	/**
	 * Get BitMapImage
	 * 
	 * @return
	 */
	public static Bitmap getImagenBitmap() {
		return imagenBitmap;
	}

	/**
	 * Get filename of the record
	 * 
	 * @return
	 */
	public static String getFileName() {
		return fileName;
	}

	/**
	 * Set filename to save the record
	 * 
	 * @param fileName
	 */
	public static void setFileName(String fileName) {
		AudioRecordActivity.fileName = fileName;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_voice_record);

		// Get screen dimensions
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Set screen dimensions to globals
		// Set file name
		setFileName(getFilesDir() + "/" + AppPreferences.CURRENT_TIME + ".mp3");
		setScreen_width(metrics.widthPixels);
		setScreen_height(metrics.heightPixels);
		// Get backtrack url and id from the intent
		Intent myIntent = getIntent();
		// Either extra is null if absent. Both are forwarded unchanged to PreviewActivity when the
		// take ends.
		setBacktrack_url(myIntent.getStringExtra("backtrack"));
		setBacktrack_id(myIntent.getStringExtra("backtrack_id"));
		// Set views and Accions
		getViews();
		// Must follow getViews, because the listeners are attached to the views it looks up.
		getAccions();
		// Check if is gif or image from camera.
		if (Utils.isGifImage(AppPreferences.CURRENT_IMAGE_PATH)) {
			// Set webviews and make them visible
			mWebViewLayout.setVisibility(View.VISIBLE);
			Utils.initWebViewGIf(mWebView, AppPreferences.CURRENT_IMAGE_PATH);
		} else {
			// Set imageview and make them visible
			mImageView.setVisibility(View.VISIBLE);
			// Obtiene el bitmap
			setImagenBitmap(BitmapFactory
					.decodeFile(AppPreferences.CURRENT_IMAGE_PATH));
			// Null when decodeFile cannot read the file, which leaves the image view empty.
			take = getImagenBitmap();
			mImageView.setImageBitmap(take);
			setImagenBitmap(take); // Set imagen bitmap
		}
		// Start background changing colors and images
		View view = findViewById(R.id.viewToScroll);
		// Created here so onResume, which always runs after onCreate, can start it.
		mBackgroundUtils = new BackgroundUtils(this, view);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		// Stopping the MP3 capture here ends a take that is still running when the screen leaves
		// the foreground.
		if (recorderMP3 != null) {
			recorderMP3.stop();
			recorderMP3 = null;
			setStartRecording(false);
		}
		if (player != null) {
			player.release();
			player = null;
		}
		
		// Stop the background before reading its state, so the saved colour and sequence are the
		// final values.
		mBackgroundUtils.stopScrolledBackground();
		AppPreferences appPreferences = new AppPreferences(
				getApplicationContext());
		appPreferences.setLastRed(mBackgroundUtils.getLastR());
		appPreferences.setLastGreen(mBackgroundUtils.getLastG());
		appPreferences.setLastBlue(mBackgroundUtils.getLastB());
		appPreferences.setLastSequence(mBackgroundUtils.getTotalSequence());
	}

	/**
	 * Get Views to asociated with the variables
	 */
	private void getViews() {

		mImageView = (ImageView) findViewById(R.id.imgPhoto);
		mWebViewLayout = (RelativeLayout) findViewById(R.id.webViewLayout);
		mWebView = (WebView) findViewById(R.id.webView);
		recordButton = (ImageButton) findViewById(R.id.record_btn);
		rotateButton = (ImageView) findViewById(R.id.recording_btn);
		backButton = (ImageButton) findViewById(R.id.backImageButton);
		panelAction = (FrameLayout) findViewById(R.id.panelAction);
		panelmenu = (RelativeLayout) findViewById(R.id.panelMenu);
		// Runs during onCreate, before the first layout pass, so view heights and tops read inside
		// are still 0.
		setLayoutSizes();
	}

	/**
	 * Get the top of a view relative to the root view
	 */
	private int getRelativeTop(View myView) {
		// Sums each ancestor's top until the parent is the root. The view must be attached, since
		// its parent is cast to View.
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop()
					+ getRelativeTop((View) myView.getParent());
	}

	/**
	 * Set size for all the layouts for differents screen size
	 */
	private void setLayoutSizes() {

		// The space above and below a square of screen width is split evenly. For example,
		// 1080x1920 gives (1920 - 1080) / 2 = 420 px per panel.
		int panels_height = (getScreen_height() - getScreen_width()) / 2;
		// Set size of all layout
		panelAction.getLayoutParams().height = panels_height;
		panelmenu.getLayoutParams().height = panels_height;
		// Get position of panelAction
		int posAction = getRelativeTop(panelAction);
		// Set New with record button
		int i = posAction + (panels_height / 2) - (recordButton.getHeight() / 2);
	}

	/**
	 * Load Cmponets to be sure if it's was configure
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Undoes the hiding done when a take ends, for when the user returns from the preview.
		backButton.setVisibility(View.VISIBLE);
		// Drops the fill-after translation, so the button is back in place after returning from
		// the preview.
		this.recordButton.clearAnimation();
		mBackgroundUtils.startScrolledBackground();
	}

	/**
	 * Accions for each button to executed the behaviour
	 */
	private void getAccions() {
		recordButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				// A single-finger move past the touch slop cancels a pending long press in
				// GestureDetector, so such moves are kept from it.
				if (motionEvent.getAction() != MotionEvent.ACTION_MOVE
						|| motionEvent.getPointerCount() > 1) {
					gestureDetector.onTouchEvent(motionEvent);
				}

				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_UP:
					rotateButton.setVisibility(View.GONE);
					// Lifting the finger before the long press fired only hides the spinner.
					// Nothing was recorded.
					if (isStartRecording()) {
						onRecordMP3(false);
						AudioRecordActivity.this.rotateButton.clearAnimation();
						AudioRecordActivity.this.recordButton
								.setImageResource(R.drawable.record_button);

						backButton.setVisibility(View.INVISIBLE);
						// The preview screen is opened when this animation ends, not here.
						translateButton(recordButton);
						setStartRecording(false);
						setAlready_recorded(true);

						SetParseAnalytics(getResources().getString(
								R.string.PARSE_MAJOR_BUTTON));
					}
					break;
				}

				// Consuming every event keeps the whole gesture on this listener, so ACTION_UP
				// always arrives here.
				return true;
			}
		});
		rotateButton
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		backButton
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SetParseAnalytics(getResources().getString(
								R.string.PARSE_BACK_BUTTON));
						finish();
					}
				});
	}

	/**
	 * True only between the long press that starts a take and the ACTION_UP that stops it.
	 */
	private boolean startRecording = false; // Variable more control

	/**
	 * Captured at the long press, after layout, for translateButton. It stays 0 until the first
	 * long press.
	 */
	private int mButtonHeight = 0; // Variable control the animation of the
									// recording button

	// Recognize long press
	final GestureDetector gestureDetector = new GestureDetector(
			getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public void onLongPress(MotionEvent e) {

					/**
					 * If click long and not reocord previous the voice The
					 * buttons need to change its animation
					 */

					AudioRecordActivity.this.rotateButton
							.setVisibility(View.VISIBLE);

					// A new take discards the previous one's flag. It is set again only on
					// release.
					AudioRecordActivity.setAlready_recorded(false); // <- This
																	// is,
																	// because
																	// recording
																	// is not
																	// recording

					// Get the button Height
					mButtonHeight = recordButton.getHeight();
					// Set image with begin recording and the Size
					recordButton
							.setImageResource(R.drawable.record_microphone);
					// Start rotate botton to show image is running
					rotateImage(360, rotateButton);
					// SET up the record button record the voice to MP3
					onRecordMP3(true);
					// Set after the recorder starts, since ACTION_UP uses this flag to decide
					// whether to stop it.
					setStartRecording(true); // Set Flag recording in TRUE VALUE

				};
			});

	
	

	/**
	 * Start the recording voices and save it
	 * 
	 * @param start
	 */
	private void onRecordMP3(boolean start) {
		if (start) {
			// start recording
			startRecordingMP3();
		} else {
			// stop recording
			stopRecordingMP3();
		}
	}

	/**
	 * Start recording the voice to the MP3 file
	 */
	private void startRecordingMP3() {

		File myFile = new File(getFileName());

		// Re-recording reuses the same path, so the old file is removed first.
		if (myFile.exists()) {
			myFile.delete();

			String where = "grams_voice_path = ? ";
			String[] args = { getFileName() };

			Cursor c = getContentResolver().query(Grams.CONTENT_URI, null,
					where, args, null);
			// When a stored gram points at this voice file, the cached gram id, url and thumbnail
			// are cleared before the file gets new content.
			if (c != null && c.getCount() > 0) {
				if (c.moveToFirst()) {
					
					MyApplication.setGram_id(null);
					MyApplication.setMelodigram_url(null);
					MyApplication.setThumbnail(null);

					// Offline, no new id is requested and the cached values stay null.
					if(Connectivity.isOnline(getBaseContext())) {
						new GetMelodigramIDAsyncTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, AppPreferences.CURRENT_IMAGE_PATH);
					}
				}
			}
			if (c != null) {
				c.close();
			}
		}

		// Samples at 44100 Hz into the shared voice file.
		recorderMP3 = new RecMicToMp3(getFileName(), 44100);

		// Log the status messages sent by the recorder
		recorderMP3.setHandle(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Status codes from the recorder are only logged. None of them changes the
				// recording flags.
				switch (msg.what) {
				case 0:
					Log.w(LOG_TAG, "record prepare() grabando");
					break;
				case 1:
					Log.w(LOG_TAG, "record prepare() stoped");
					break;
				case 2:
					Log.w(LOG_TAG, "record prepare() error in buffer");
					break;
				case 3:
					Log.w(LOG_TAG, "record prepare() no file created");
					break;
				case 4:
					Log.w(LOG_TAG, "record prepare() no record was started");
					break;
				case 5:
					Log.w(LOG_TAG, "record prepare() it couldn't record");
					break;
				case 6:
					Log.w(LOG_TAG, "record prepare() error in encoding");
					break;
				case 7:
					Log.w(LOG_TAG, "record prepare() file can't be writed");
					break;
				case 8:
					Log.w(LOG_TAG, "record prepare() error closing file");
					break;
				}
			}
		});

		// Taken just before start, so the measured duration covers only the capture.
		setStart_time(System.currentTimeMillis());
		recorderMP3.start();
	}

	/**
	 * Stop recording the voice
	 */
	private void stopRecordingMP3() {
		recorderMP3.stop();
		// Milliseconds divided by 100 gives tenths of a second, so 2500 ms becomes 25.0. This must
		// precede the analytics call, which reads the duration.
		setDuration((System.currentTimeMillis() - getStart_time()) / 100.0);
		recorderMP3 = null;
		SetParseAnalytics(getResources().getString(R.string.PARSE_RECORD_VOICE));
	}

	/***
	 * Rotate the image endlessly with an animation
	 * 
	 * @param i
	 * @param img
	 */
	public void rotateImage(float i, ImageView img) {

		// Turns from 0 to i degrees around the view centre. With 360 and a 1000 ms linear cycle,
		// that is one full turn per second, repeated until clearAnimation.
		RotateAnimation anim = new RotateAnimation(0f, i,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		anim.setInterpolator(new LinearInterpolator());

		anim.setRepeatCount(RotateAnimation.INFINITE);
		anim.setDuration(1000);
		anim.setFillEnabled(true);
		anim.setFillAfter(false);
		img.startAnimation(anim);
	}

	private TranslateAnimation animation;

	/**
	 * Animation Translate when the button was pressed and the recording was
	 * stoped
	 * 
	 * @param img
	 */
	public void translateButton(ImageButton img) {
		float yDelta;

		
		// Uses integer arithmetic: half the screen minus two thirds of the button. For example,
		// 1920 px and a 150 px button give 960 - (150 - 50) = 860 px downward.
		yDelta = (getScreen_height() / 2)
				- (mButtonHeight - (mButtonHeight / 3));

		animation = new TranslateAnimation(0, 0, 0, yDelta);
		animation.setDuration(500);
		// Keeps the button at its moved spot until onResume clears the animation.
		animation.setFillAfter(true);
		// Listen to the animation to activate controls, in this case send
		// activity
		// when the animation is finished
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Initialize intent
				Intent intent = new Intent(AudioRecordActivity.this,
						PreviewActivity.class);
				intent.putExtra("backtrack", getBacktrack_url());
				intent.putExtra("backtrack_id", getBacktrack_id());
				intent.putExtra("voice_path", getFileName());
				// This activity is not finished, so going back from the preview resumes it.
				startActivity(intent);
			}
		});
		// Start animation with button
		img.startAnimation(animation);
	}

	/**
	 * GET/SET in the screen Height to know dimensions
	 * 
	 * @return
	 */
	public int getScreen_height() {
		return screen_height;
	}

	public void setScreen_height(int screen_height) {
		this.screen_height = screen_height;
	}

	/**
	 * Get/SET backtrack URL
	 * 
	 * @return
	 */
	public static String getBacktrack_url() {
		return backtrack_url;
	}

	public static void setBacktrack_url(String backtrack_url_par) {
		backtrack_url = backtrack_url_par;
	}

	/**
	 * Get/SET boolean to recording flag when the person was recorded
	 * 
	 * @return
	 */
	public static boolean isAlready_recorded() {
		return already_recorded;
	}

	public static void setAlready_recorded(boolean already_recorded) {
		AudioRecordActivity.already_recorded = already_recorded;
	}

	/**
	 * Get/Set screen width to determined size
	 * 
	 * @return
	 */
	public int getScreen_width() {
		return screen_width;
	}

	public void setScreen_width(int screen_width) {
		this.screen_width = screen_width;
	}

	/**
	 * Get/SET backtrack id
	 * 
	 * @return
	 */
	public static String getBacktrack_id() {
		return backtrack_id;
	}

	public static void setBacktrack_id(String backtrack_id) {
		AudioRecordActivity.backtrack_id = backtrack_id;
	}

	/**
	 * Send the analytics event for the given action
	 * 
	 * @param event
	 */
	private void SetParseAnalytics(String event) {
		// Dimensions are added only for the three known event names, matched case-insensitively.
		// Any other name is sent with an empty map.
		Map<String, String> dimensions = new HashMap<String, String>();
		if (event.equalsIgnoreCase(getResources()
				.getString(R.string.PARSE_BACK_BUTTON))) {
			// Add a dimension for the back button
			dimensions.put(
					getResources().getString(R.string.PARSE_BACK_BUTTON_DIM),
					"Record Voice screen");
		}
		if (event.equalsIgnoreCase(getResources()
				.getString(R.string.PARSE_MAJOR_BUTTON))) {
			// Add a dimension for the major button
			dimensions.put(
					getResources().getString(R.string.PARSE_MAJOR_BUTTON_DIM),
					"Record Voice button");
		}
		if (event.equalsIgnoreCase(getResources()
				.getString(R.string.PARSE_RECORD_VOICE))) {
			// Add a dimension for the voice record duration
			dimensions.put(getResources().getString(
					R.string.PARSE_RECORD_VOICE_DIM), String
					.valueOf(getDuration()));
		}

		// Send the dimensions to Parse along with the event
		ParseAnalytics.trackEvent(event, dimensions);
	}

	/**
	 * Get/SET the time when the recording start
	 * 
	 * @return
	 */
	public double getStart_time() {
		return start_time;
	}

	public void setStart_time(double start_time) {
		this.start_time = start_time;
	}

	/**
	 * Get/SET the length of the recording
	 * 
	 * @return
	 */
	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}
}
