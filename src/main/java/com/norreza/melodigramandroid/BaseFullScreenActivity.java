/*
 * Base for full-screen activities: onCreate drops the title bar, sets the full-screen window flag,
 * sends the volume keys to the music stream and keeps the application context for getContext.
 */
package com.norreza.melodigramandroid;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * It will help to set up the views in a full screen mode
 */

public class BaseFullScreenActivity extends Activity {

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContext(getApplicationContext());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Window features must be requested before content is set, so subclasses call
		// super.onCreate before their setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
