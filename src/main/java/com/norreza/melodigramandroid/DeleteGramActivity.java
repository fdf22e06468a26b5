/*
 * Shows a gram's photo with back and delete buttons and, once the user confirms, removes the
 * gram's image and voice files and its row in the grams content provider, then closes. The gram is
 * picked by the local id in the intent extras. A scrolling background runs between onResume and
 * onPause, and onPause saves its last colour and sequence to AppPreferences.
 */
package com.norreza.melodigramandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.norreza.melodigramandroid.model.db.Grams;
import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Utils;
import com.parse.ParseAnalytics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class (activity) is used when the user wants to delete a melodigram
 */
public class DeleteGramActivity extends BaseFullScreenActivity implements
		View.OnClickListener {

	private BackgroundUtils mBackgroundUtils;
	/**
	 * Local row id from the melodigram_local_id extra; it is the only argument of the _id
	 * selection used by deleteGram.
	 */
	private String mGramLocalId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_gram);

		Intent intent = getIntent();
		mGramLocalId = intent.getStringExtra("melodigram_local_id");

		ImageView imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		imgPhoto.setImageBitmap(Utils.getImageFromFile(intent
				.getStringExtra("image_path")));

		ImageButton btnBack = (ImageButton) findViewById(R.id.backImageButton);
		ImageButton btnDelete = (ImageButton) findViewById(R.id.deleteButton);

		btnBack.setOnClickListener(this);
		btnDelete.setOnClickListener(this);

		View view = findViewById(R.id.viewToScroll);
		// Created here but only started in onResume and stopped in onPause.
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

		// Save the background's last red, green and blue values and its sequence count each time
		// the screen pauses.
		AppPreferences appPreferences = new AppPreferences(
				getApplicationContext());
		appPreferences.setLastRed(mBackgroundUtils.getLastR());
		appPreferences.setLastGreen(mBackgroundUtils.getLastG());
		appPreferences.setLastBlue(mBackgroundUtils.getLastB());
		appPreferences.setLastSequence(mBackgroundUtils.getTotalSequence());
	}

	/**
	 * Delete the gram's image and voice files and its database row
	 */
	private void deleteGram() {

		// The same selection and arguments serve the query and the delete, so the file paths are
		// read from the row before the row is removed.
		String where = "_id = ?";
		String[] args = { mGramLocalId };
		Cursor c = getContentResolver().query(Grams.CONTENT_URI, null, where,
				args, null);

		// If the cursor is null or empty no file is touched, yet the row delete below still runs
		// and the activity still finishes.
		if (c != null) {
			if (c.moveToFirst()) {
				// Delete image file and sound file
				File image, voice;
				image = new File(c.getString(c
						.getColumnIndex("grams_image_path")));
				// File.delete reports failure by returning false, not by throwing, so the voice
				// file is still deleted after it.
				image.delete();

				voice = new File(c.getString(c
						.getColumnIndex("grams_voice_path")));
				voice.delete();
			}
			c.close();
		}
		getContentResolver().delete(Grams.CONTENT_URI, where, args);

		finish();
	}

	/**
	 * Methods to implement buttons actions
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backImageButton:
				SetParseAnalytics(getResources().getString(
						R.string.PARSE_BACK_BUTTON));
				finish();
				break;
			case R.id.deleteButton:
				// Ask for confirmation before deleting the gram
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog is not cancelable, so back or an outside touch can't dismiss it; No
				// has a null listener and only closes the dialog.
				builder.setMessage(
						"Do you want to delete this melodigram? This operation can't be undone.")
						.setTitle("Delete gram!")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										deleteGram();
									}
								})
						.setNegativeButton("No", null).setCancelable(false);

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				break;
		}
	}

	// SET PARSE ANALYTICS
	private void SetParseAnalytics(String event) {
		// Adds a dimension only when the event string matches, ignoring case, the back or major
		// button name; any other event is sent with an empty map. Here only the back button event
		// is sent.
		Map<String, String> dimensions = new HashMap<String, String>();
		if (event.equalsIgnoreCase(getResources()
				.getString(R.string.PARSE_BACK_BUTTON))) {
			dimensions.put(
					getResources().getString(R.string.PARSE_BACK_BUTTON_DIM),
					"Image Preview Screen");
		}
		if (event.equalsIgnoreCase(getResources()
				.getString(R.string.PARSE_MAJOR_BUTTON))) {
			dimensions.put(
					getResources().getString(R.string.PARSE_MAJOR_BUTTON_DIM),
					"Select Backtrack button");
		}

		// Send the dimensions to Parse along with the event
		ParseAnalytics.trackEvent(event, dimensions);

	}
}
