/*
 * Opens the URL passed in the facebookLikeUsURL extra in a JavaScript-enabled WebView and shows
 * the window's progress bar while each page loads.
 */
package com.norreza.melodigramandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FacebookWebActivity extends Activity {
	public static String FACEBOOK_LIKE_US_URL = "facebookLikeUsURL";

	private WebView webViewFace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both progress features have to be requested before setContentView, or requestFeature
		// throws.
		getWindow().requestFeature(
				Window.FEATURE_PROGRESS/* show the loading wheel at top */);
		getWindow().requestFeature(
				Window.FEATURE_INDETERMINATE_PROGRESS);
		
		
		setContentView(R.layout.facebook_web_view);

		Intent intent = getIntent();
		// The launching intent must carry extras; getExtras() returns null otherwise and this call
		// throws.
		String url = intent.getExtras().getString(FACEBOOK_LIKE_US_URL);

		webViewFace = (WebView) findViewById(R.id.facebookWeb);

		webViewFace.getSettings().setJavaScriptEnabled(true);

		final Activity activity = this;
		webViewFace.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// transmits the progress number each time the wheel updates
				activity.setProgress(progress * 100);
			}
		});
		webViewFace.setWebViewClient(new WebViewClient() {
			ProgressDialog pd = new ProgressDialog(FacebookWebActivity.this);

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				setProgressBarVisibility(true);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				setProgressBarVisibility(false);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		webViewFace.loadUrl(url);
	}
}
