/*
 * Lists the user's saved grams from the Grams content provider through a CursorLoader, switching
 * between the list and an empty-state layout depending on whether any rows came back. The loader
 * callbacks pass the cursor to MyGramsAdapter and also keep it in mCursor, which item clicks read
 * to choose where to go: grams not yet uploaded open the delete screen with their local id and
 * image path, and uploaded ones open the web preview with URL, id, password, image path and
 * thumbnail. The back and new buttons share one click handler. The scrolling background runs
 * between onResume and onPause, and its last state is saved to AppPreferences on pause.
 */
package com.norreza.melodigramandroid;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norreza.melodigramandroid.adapter.MyGramsAdapter;
import com.norreza.melodigramandroid.model.db.Grams;
import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class MyGramsActivity extends BaseFullScreenActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The only loader id handled; onCreateLoader returns null for any other id.
	 */
	private final int LOADER_GRAMS = 0;

	private ListView mListView;
	private MyGramsAdapter mAdapter;
	private TextView mLblTitle;
	private View mViewSeparator;
	private RelativeLayout mLayoutNew;
	private BackgroundUtils mBackgroundUtils;

	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_grams);

		// background
		View view = findViewById(R.id.viewToScroll);
		mBackgroundUtils = new BackgroundUtils(this, view);

		ImageButton btnBack = (ImageButton) findViewById(R.id.backImageButton);
		btnBack.setOnClickListener(this);

		// layout
		ImageButton btnNew = (ImageButton) findViewById(R.id.newImageButton);
		btnNew.setOnClickListener(this);

		mLblTitle = (TextView) findViewById(R.id.lblTitle);
		mViewSeparator = findViewById(R.id.viewSeparator);
		mLayoutNew = (RelativeLayout) findViewById(R.id.layoutNew);

		// list
		mListView = (ListView) findViewById(R.id.lstMyGrams);
		// Rows come from the cursor swapped in by onLoadFinished, not from anything passed here.
		mAdapter = new MyGramsAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// initLoader reuses an existing loader with this id, so onLoadFinished may be called at
		// once with data already loaded.
		getLoaderManager().initLoader(LOADER_GRAMS, null, this);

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
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		appPreferences.setLastRed(mBackgroundUtils.getLastR());
		appPreferences.setLastGreen(mBackgroundUtils.getLastG());
		appPreferences.setLastBlue(mBackgroundUtils.getLastB());
		appPreferences.setLastSequence(mBackgroundUtils.getTotalSequence());
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backImageButton:
			
			SetParseAnalytics(getResources().getString(
					R.string.PARSE_BACK_BUTTON));
			
			finish();
			break;
		case R.id.newImageButton:
			// Opens ImageActivity to start a new gram; this screen is not finished, so back
			// returns here.
			Intent intent = new Intent(this, ImageActivity.class);
			startActivity(intent);
			break;
		}
	};

	/******************************************************************************
	 * Loader Manager
	 ******************************************************************************/

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		Loader<Cursor> loader = null;

		switch (loaderId) {
		case LOADER_GRAMS:
			// Null projection, selection and sort: all columns of all rows in the provider's
			// default order, which covers the column names onItemClick reads.
			loader = new CursorLoader(this, Grams.CONTENT_URI, null, null,
					null, null);
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_GRAMS:
			// swapCursor leaves the old cursor open, so the loader, which owns it, stays
			// responsible for closing it.
			mAdapter.swapCursor(cursor);
			mCursor = cursor;

			// A null cursor and an empty one are handled the same way: no grams hides the list and
			// shows the new-gram layout.
			if (cursor == null || cursor.getCount() == 0) {
				hideList();
			} else {
				showList();
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_GRAMS:
			// Drops both references before the loader closes the cursor, so neither the adapter
			// nor item clicks read a closed cursor.
			mAdapter.swapCursor(null);
			mCursor = null;
			hideList();
			break;
		}
	}

	/**
	 * Each view is null-checked, so this never fails on a view the layout lacks.
	 */
	private void hideList() {
		if (mListView != null) {
			mListView.setVisibility(View.GONE);
		}

		if (mLblTitle != null) {
			mLblTitle.setVisibility(View.GONE);
		}

		if (mViewSeparator != null) {
			mViewSeparator.setVisibility(View.GONE);
		}

		if (mLayoutNew != null) {
			mLayoutNew.setVisibility(View.VISIBLE);
		}

	}

	private void showList() {
		if (mListView != null) {
			mListView.setVisibility(View.VISIBLE);
		}

		if (mLblTitle != null) {
			mLblTitle.setVisibility(View.VISIBLE);
		}

		if (mViewSeparator != null) {
			mViewSeparator.setVisibility(View.VISIBLE);
		}

		if (mLayoutNew != null) {
			mLayoutNew.setVisibility(View.GONE);
		}
	}

	private void SetParseAnalytics(String PARSE_BUTTON) {
		Map<String, String> parseEventDimensions = new HashMap<String, String>();

		/*
		 * In case of image back button
		 */
		if (PARSE_BUTTON.equalsIgnoreCase(getResources().getString(
				R.string.PARSE_BACK_BUTTON))) {
			parseEventDimensions.put(getResources().getString(
					R.string.PARSE_BACK_BUTTON_DIM), "Image Preview Screen");
		}

		if (PARSE_BUTTON.equalsIgnoreCase(getResources().getString(
				R.string.PARSE_MAJOR_BUTTON))) {
			parseEventDimensions.put(getResources().getString(
					R.string.PARSE_MAJOR_BUTTON_DIM), "Select Backtrack button");
		}

		ParseAnalytics.trackEvent(PARSE_BUTTON, parseEventDimensions);

	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Clicks before the first load or after a reset do nothing, because mCursor is null then.
		if (mCursor != null) {
			mCursor.moveToPosition(position);
			int uploaded = mCursor.getInt(mCursor
					.getColumnIndex("grams_uploaded"));

			// grams_uploaded is read as an int: 0 means not uploaded and goes to the delete
			// screen; any other value, e.g. 1, goes to the web preview.
			if (uploaded == 0) {
				Intent intent = new Intent(this, DeleteGramActivity.class);
				intent.putExtra("image_path", mCursor.getString(mCursor
						.getColumnIndex("grams_image_path")));
				intent.putExtra("melodigram_local_id", mCursor.getString(mCursor
						.getColumnIndex("_id")));
				startActivity(intent);
			} else {

				Intent intent = new Intent(this, GramWebPreviewActivity.class);
				intent.putExtra("melodigram_url", mCursor.getString(mCursor
						.getColumnIndex("grams_gram_url")));
				intent.putExtra("melodigram_id", mCursor.getString(mCursor
						.getColumnIndex("grams_gram_id")));
				intent.putExtra("melodigram_pass", mCursor.getString(mCursor
						.getColumnIndex("grams_password")));
				intent.putExtra("melodigram_image_path", mCursor.getString(mCursor
						.getColumnIndex("grams_image_path")));
				intent.putExtra("melodigram_thumbnail", mCursor.getString(mCursor
						.getColumnIndex("grams_thumbnail")));
				startActivity(intent);

			}

		}
	}
}
