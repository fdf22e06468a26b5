/*
 * Runs the whole Twitter sign-in against a local Twitter server started once for the class. The
 * activity loads the authenticate page, and the test posts the sign-in over HTTP to get the
 * callback URL. It then feeds that URL to the web view client, as a page load would. A wrong
 * verifier must show the failure toast and store nothing; the right one stores the user id, token
 * and secret in shared preferences. TwitterUtil then reads the follow relation from the same
 * server.
 */
package com.norreza.melodigramandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norreza.melodigramandroid.stub.TwitterServer;
import com.norreza.melodigramandroid.utils.TwitterUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static com.norreza.melodigramandroid.ServerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Twitter sign-in against the Twitter stand-in (stubs/server/.../stub/TwitterServer). */
@RunWith(RobolectricTestRunner.class)
public class TwitterWebActivityTest {

	private static TwitterServer twitter;

	/** twitter4j reads its global configuration once, as its classes load: point it here first. */
	@BeforeClass
	public static void startTwitter() throws Exception {
		twitter = TwitterServer.start();
		// Copies the server's twitter4j settings into the system properties.
		System.getProperties().putAll(twitter.twitter4jProperties());
	}

	@AfterClass
	public static void stopTwitter() {
		// Clears every property that was set, so later test classes see the defaults.
		for (String name : twitter.twitter4jProperties().stringPropertyNames())
			System.clearProperty(name);
		twitter.stop();
	}

	/**
	 * The web view opens the authenticate page of a request token; the callback URL with the
	 * verifier stores the user's id and token (a wrong verifier stores nothing); then the follow
	 * check answers from the user's follows.
	 */
	@Test
	public void signInStoresTheTokenAndFollowsAreChecked() throws Exception {
		TwitterWebActivity activity = Robolectric.buildActivity(TwitterWebActivity.class).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.twitterWeb);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(twitter.baseUrl() + "/oauth/authenticate?oauth_token="));

		// alice signs in on that page, which sends the browser to the callback URL
		HttpURLConnection signIn = (HttpURLConnection) new URL(twitter.baseUrl() + "/oauth/authenticate").openConnection();
		// Redirects stay off because the 302 and its Location header are the result wanted.
		signIn.setInstanceFollowRedirects(false);
		signIn.setDoOutput(true);
		signIn.getOutputStream().write(("oauth_token=" + Uri.parse(page).getQueryParameter("oauth_token")
				+ "&screen_name=alice").getBytes("UTF-8"));
		assertEquals(302, signIn.getResponseCode());
		String callback = signIn.getHeaderField("Location");
		assertTrue(callback, callback.startsWith(activity.getString(R.string.twitter_callback_url) + "?"));

		SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.preferences), Context.MODE_PRIVATE);
		String userIdKey = activity.getString(R.string.preferences_twitter_user_id);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// replaceFirst swaps only the verifier's value and keeps the token, so only the verifier
		// is wrong.
		client.shouldOverrideUrlLoading(web, callback.replaceFirst("oauth_verifier=\\w+", "oauth_verifier=wrong"));
		// the exchange runs in the background; a failed one says so
		waitFor(() -> activity.getString(R.string.login_failed_dialog_title).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(prefs.contains(userIdKey));
		client.shouldOverrideUrlLoading(web, callback);
		waitFor(() -> prefs.contains(userIdKey));
		long userId = prefs.getLong(userIdKey, 0);
		assertTrue(userId > 0);
		// The token begins with the stored user id and a dash, which ties the token to that id.
		assertTrue(prefs.getString(activity.getString(R.string.preferences_twitter_token), "").startsWith(userId + "-"));
		assertFalse(prefs.getString(activity.getString(R.string.preferences_twitter_token_secret), "").isEmpty());

		TwitterUtil util = new TwitterUtil(activity);
		// A follow in the other direction does not count; only the user following the app's
		// account makes the check true.
		twitter.follow("melodigram", "alice");
		assertFalse(util.isUserFollowingUs());
		twitter.follow("alice", "melodigram");
		assertTrue(util.isUserFollowingUs());
	}
}
