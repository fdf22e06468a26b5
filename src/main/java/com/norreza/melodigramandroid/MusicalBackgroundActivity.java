/*
 * Shows a grid of backing tracks read from the content provider, highest placement first, while an
 * animated background scrolls behind it. onCreate loads the items and, for each one whose file
 * exists on disk, attaches its local picture and audio path, then hands the list to ImageAdapter3.
 * The background starts in onResume and stops in onPause, where its last red, green, blue and
 * sequence values are saved to AppPreferences. The back button logs an analytics event and closes
 * the screen.
 */
package com.norreza.melodigramandroid;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.norreza.melodigramandroid.adapter.ImageAdapter3;
import com.norreza.melodigramandroid.model.BackTrackItem;
import com.norreza.melodigramandroid.model.dao.BackTrackItemDao;
import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Utils;
import com.parse.ParseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicalBackgroundActivity extends BaseFullScreenActivity {

	protected ArrayList<BackTrackItem> itemsBackTrackItems;
	private GridView musicGridView;
	private ImageButton backImageButton;
	private BackgroundUtils mBackgroundUtils;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_musical_background);
		musicGridView = (GridView) findViewById(R.id.musicGridView);
		// Runs once per creation; onResume does not reload the grid.
		getDataFromDataBaseDirect();

		backImageButton = (ImageButton) findViewById(R.id.backImageButton);
		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SetParseAnalytics(getResources().getString(
						R.string.PARSE_BACK_BUTTON));

				finish();

			}
		});

		View view = findViewById(R.id.viewToScroll);
		// Must be created in onCreate because onResume and onPause use this field with no null
		// check.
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
		mBackgroundUtils.stopScrolledBackground();
		// Stores the background's final colour and sequence; MyApplication overwrites these with
		// the first values each time the process starts.
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		appPreferences.setLastRed(mBackgroundUtils.getLastR());
		appPreferences.setLastGreen(mBackgroundUtils.getLastG());
		appPreferences.setLastBlue(mBackgroundUtils.getLastB());
		appPreferences.setLastSequence(mBackgroundUtils.getTotalSequence());
	}

	private void getDataFromDataBaseDirect() {
		itemsBackTrackItems = new ArrayList<BackTrackItem>();
		itemsBackTrackItems = BackTrackItemDao.getBackTrackItems(
				getContentResolver(), null, null,
				"placement DESC");

		// Paths are built as folder + id + extension, e.g. id 7 gives the image folder plus 7.png
		// and the audio folder plus 7.mp3; an item whose file is missing keeps the picture or
		// sound value the DAO gave it.
		for (BackTrackItem item : itemsBackTrackItems) {
			// picture
			if (Utils.existsFile(MyApplication.getPATH_MELODYGRAM_IMAGE(),
					item.getId() + MyApplication.getEXTENSION_IMAGE()))
				item.setPicture(MyApplication.getPATH_MELODYGRAM_IMAGE()
						+ item.getId() + MyApplication.getEXTENSION_IMAGE());
			// sound
			if (Utils.existsFile(MyApplication.getPATH_MELODYGRAM_AUDIO(),
					item.getId() + MyApplication.getEXTENSION_AUDIO()))
				item.setLocal_sound(MyApplication.getPATH_MELODYGRAM_AUDIO()
						+ item.getId() + MyApplication.getEXTENSION_AUDIO());
		}

		if (itemsBackTrackItems != null) {
			musicGridView.setAdapter(new ImageAdapter3(MusicalBackgroundActivity.this,itemsBackTrackItems, getContentResolver()));
		}

	}

	/**
	 * Adds the screen name as a dimension only for the back-button event; any other name is
	 * tracked with an empty map.
	 */
	private void SetParseAnalytics(String PARSE_BUTTON) {
		Map<String, String> parseEventDimensions = new HashMap<String, String>();

		if (PARSE_BUTTON.equalsIgnoreCase(getResources().getString(
				R.string.PARSE_BACK_BUTTON))) {
			parseEventDimensions
					.put(getResources().getString(
							R.string.PARSE_BACK_BUTTON_DIM),
							"Bactrack Select Screen");
		}
		ParseAnalytics.trackEvent(PARSE_BUTTON, parseEventDimensions);
	}

}
