/*
 * Runs the Twitter OAuth sign-in inside a WebView. onCreate gets a request token from
 * TwitterUtil.authUrl, loads its authentication URL and watches each navigation. When a URL starts
 * with TwitterUtil.TWITTER_CALLBACK_URL, the oauth_verifier query parameter is exchanged for an
 * access token on a background thread. The token is set on the Twitter client and stored through
 * TwitterUtil, and a toast appears if the exchange fails. Page loads toggle the window's progress
 * bar.
 */
package com.norreza.melodigramandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norreza.melodigramandroid.utils.TwitterUtil;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterWebActivity extends Activity {

	private TwitterUtil util;
	private RequestToken requestToken;
	private AccessToken mAccessToken;
	private WebView webViewTwiteer;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		this.getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setContentView(R.layout.twitter_web_view);

		webViewTwiteer = (WebView) findViewById(R.id.twitterWeb);

		webViewTwiteer.getSettings().setJavaScriptEnabled(true);

		util = new TwitterUtil(this);

		requestToken = util.authUrl();
		final Activity activity = this;
		webViewTwiteer.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The WebView reports 0 to 100 and the window progress bar uses 0 to 10000, so 50
				// becomes 5000.
				activity.setProgress(progress * 100);
			}
		});

		try {

			// If authUrl returned null, this throws NullPointerException, which the catch below
			// turns into the unable_to_open_page toast.
			webViewTwiteer.loadUrl(requestToken.getAuthenticationURL());
			
			webViewTwiteer.setWebViewClient(new WebViewClient() {
				public void onPageStarted(WebView view, String url, Bitmap favicon) {

					super.onPageStarted(view, url, favicon);

					TwitterWebActivity.this.setProgressBarVisibility(true);
				}

				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(view, url);
					TwitterWebActivity.this.setProgressBarVisibility(false);

				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// The callback URL marks the end of the sign-in; the method still returns the
					// default result, so the WebView keeps handling that URL.
					if (url.startsWith(TwitterUtil.TWITTER_CALLBACK_URL)) {
						Uri uri = Uri.parse(url);
						completeVerify(uri);
					}

					return super.shouldOverrideUrlLoading(view, url);

				}

				private void completeVerify(Uri uri) {

					if (uri != null) {

						final String verifier = uri.getQueryParameter("oauth_verifier");

						// The exchange is a network call, so it runs off the UI thread.
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... params) {
								try {
							
									// Exchange the verifier for an access token and store it
									mAccessToken = util.getTwitter().getOAuthAccessToken(requestToken,verifier);
									util.getTwitter().setOAuthAccessToken(mAccessToken);
									util.storeAccesToken(mAccessToken);
									return true;

								} catch (Exception e) {

									// A failed exchange stores no token; the activity stays open and the
									// user is told.
									Log.d("ERROR", "Cannot get AccessToken: " + e.getMessage());
									return false;

								}
							}

							@Override
							protected void onPostExecute(Boolean stored) {
								if (!stored) {
									Toast.makeText(TwitterWebActivity.this, getResources().getString(R.string.login_failed_dialog_title), Toast.LENGTH_LONG).show();
								}
							}
						}.execute();

					}

				}

			});

		} catch (Exception e) {

			Toast.makeText(this,getResources().getString(R.string.unable_to_open_page), Toast.LENGTH_LONG).show();

		}

	}

}
