/*
 * Shows one gram's web page in a WebView, using the address, id, pass, image path and thumbnail
 * passed in the intent extras. The view stays hidden behind a progress bar until loading passes
 * half way while online. When online, the view and like counts are fetched in the background and
 * written into two labels. The back button finishes the screen. The delete button asks for
 * confirmation, then runs a delete task with the id and pass. The share button passes the gram's
 * data on to ShareActivity. The scrolling background starts in onResume; onPause stops it and
 * saves its last colour and sequence to preferences.
 */
package com.norreza.melodigramandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Connectivity;
import com.norreza.melodigramandroid.ws.DeleteMelodigramAsyncTask;
import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GramWebPreviewActivity extends BaseFullScreenActivity implements View.OnClickListener {

	private WebView mWebView;
	private ProgressBar mProgressBar;
	/**
	 * Read from the "melodigram_url" extra; the page loads it with "/hybrid" appended, and sharing
	 * forwards it unchanged.
	 */
	private String mMelodigramUrl;
	private String mMelodigramId;
	/**
	 * Read from the "melodigram_pass" extra; it is sent with the id only when a delete runs.
	 */
	private String mMelodigramPass;
	private String mMelodigramImagePath;
	private String mMelodigramThumbnail;
	private BackgroundUtils mBackgroundUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_web);

		ImageButton btnBack = (ImageButton) this.findViewById(R.id.backImageButton);
		btnBack.setOnClickListener(this);
		ImageButton btnDelete = (ImageButton) this.findViewById(R.id.deleteButton);
		btnDelete.setOnClickListener(this);
		ImageButton btnShare = (ImageButton) this.findViewById(R.id.shareButton);
		btnShare.setOnClickListener(this);
		mWebView = (WebView) this.findViewById(R.id.webView);
		mProgressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		// Hidden at first, so only the progress bar shows until the chrome client below reveals
		// the page.
		mWebView.setVisibility(View.GONE);

		Intent intent = getIntent();
		mMelodigramUrl = intent.getStringExtra("melodigram_url");
		mMelodigramId = intent.getStringExtra("melodigram_id");
		mMelodigramPass = intent.getStringExtra("melodigram_pass");
		mMelodigramImagePath = intent.getStringExtra("melodigram_image_path");
		mMelodigramThumbnail = intent.getStringExtra("melodigram_thumbnail");

		System.out.println("mMelodigramUrl: " + mMelodigramUrl);
		// For an extra value of "X", the page requested is "X/hybrid"; a missing extra gives
		// "null/hybrid" through string concatenation.
		mWebView.loadUrl(mMelodigramUrl + "/hybrid");
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollbarFadingEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView p1, int progress) {
				super.onProgressChanged(p1, progress);
				// While offline nothing changes, even at 100 percent, so the progress bar stays
				// up. The null checks keep late progress callbacks from using the view after
				// finish has released it.
				if (Connectivity.isOnline(getBaseContext())) {
					if (progress > 50 && mWebView != null && mProgressBar != null) {
						mWebView.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.GONE);
					}
				}
			}


		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every followed link is loaded into this same view; returning true tells the
				// WebView the load is already handled.
				view.loadUrl(url);
				return true;
			}
		});

		// Declared final so the anonymous task below can fill them once the counts arrive.
		final TextView lblViews = (TextView) findViewById(R.id.lblViews);
		final TextView lblLikes = (TextView) findViewById(R.id.lblLikes);

		// When offline no fetch is made, and the labels keep the text from the layout.
		if(Connectivity.isOnline(this)) {
			new GetGramDataAsyncTask(this, mMelodigramId) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);

					try {
						// The reply must be a JSON object with integer fields "gram_visits" and
						// "gram_likes". A bad body or a missing field throws JSONException, which
						// is printed, and both labels stay unchanged.
						JSONObject jsonObject = new JSONObject(result);
						int views = jsonObject.getInt("gram_visits");
						int likes = jsonObject.getInt("gram_likes");

						// Concatenating with "" passes a string; setText with a bare int would
						// treat the number as a resource id.
						lblViews.setText("" + views);
						lblLikes.setText("" + likes);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}



		View viewToScroll = findViewById(R.id.viewToScroll);
		// Built only after setContentView so the view can be found; onResume and onPause both use
		// this object.
		mBackgroundUtils = new BackgroundUtils(this, viewToScroll);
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
		// Saves the background's last red, green and blue values and its sequence count right
		// after the scrolling stops.
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		appPreferences.setLastRed(mBackgroundUtils.getLastR());
		appPreferences.setLastGreen(mBackgroundUtils.getLastG());
		appPreferences.setLastBlue(mBackgroundUtils.getLastB());
		appPreferences.setLastSequence(mBackgroundUtils.getTotalSequence());
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish(); the view is emptied and released, so nothing may use mWebView
		// after this. A second finish (back, then a delete's answer) finds it released already.
		if (mWebView != null) {
			mWebView.clearHistory();
			mWebView.clearCache(true);
			mWebView.loadUrl("about:blank");
			mWebView = null;
		}
	}

	private void deleteGram() {
		// The network is checked before any task is started; when offline only the notice dialog
		// in the else branch appears.
		if (Connectivity.isOnline(getBaseContext())) {
			new DeleteMelodigramAsyncTask(this, mMelodigramId, mMelodigramPass) {


				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);

					// Any non-empty result counts as success and closes the screen. An empty one
					// shows an error dialog, and the screen stays open.
					if (!result.isEmpty()) {
						GramWebPreviewActivity.this.finish();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(GramWebPreviewActivity.this);
						builder.setMessage("Please try again.")
								.setTitle("Error deleting gram!")
								.setPositiveButton("Ok", null)
								.setCancelable(false);
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("There is no Internet connection!")
					.setTitle("Delete gram!")
					.setPositiveButton("Ok", null)
					.setCancelable(false);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backImageButton:

				// The analytics event is sent before finish, which uses the same resource string
				// so the back-button dimension is added.
				SetParseAnalytics(getResources().getString(R.string.PARSE_BACK_BUTTON));

				GramWebPreviewActivity.this.finish();
				break;
			case R.id.deleteButton:

				// delete the gram

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Do you want to delete this melodigram? This operation can't be undone.")
						.setTitle("Delete gram!")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The delete runs only on "Yes"; "No" has a null listener and just
								// closes the dialog.
								deleteGram();
							}
						})
						.setNegativeButton("No", null)
						.setCancelable(false);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				break;
			case R.id.shareButton:
				// This screen stays underneath; sharing does not finish it.
				Intent intent = new Intent(this, ShareActivity.class);
				intent.putExtra("melodigram_url", mMelodigramUrl);
				intent.putExtra("should_upload", false);
				intent.putExtra("melodigram_image_path", mMelodigramImagePath);
				intent.putExtra("melodigram_thumbnail", mMelodigramThumbnail);
				startActivity(intent);
				break;

		}

	}

	/**
	 * Builds the event's dimensions: the back-button event gets the screen label, and the
	 * major-button event gets its own label. Any other event is sent with an empty map.
	 */
	private void SetParseAnalytics(String event) {
		Map<String, String> dimensions = new HashMap<String, String>();
		if (event.equalsIgnoreCase(getResources().getString(R.string.PARSE_BACK_BUTTON))) {
			dimensions.put(getResources().getString(R.string.PARSE_BACK_BUTTON_DIM), "Image Preview Screen");
		}
		if (event.equalsIgnoreCase(getResources().getString(R.string.PARSE_MAJOR_BUTTON))) {
			dimensions.put(getResources().getString(R.string.PARSE_MAJOR_BUTTON_DIM), "Select Backtrack button");
		}
		ParseAnalytics.trackEvent(event, dimensions);
	}

}
