/*
 * Drives FacebookUtil against a fresh Robolectric Activity along three paths. The first opens the
 * fun page through the web view when no Facebook app is installed. The second is a log-in click
 * that fails, as the Session class here always does, and then opens the page once a session is
 * open. The third looks the page up in the /me/likes answer. The page id read from resources is
 * the value every expected URL and like match is built from.
 */
package com.norreza.melodigramandroid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.norreza.melodigramandroid.FacebookWebActivity;
import com.norreza.melodigramandroid.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Facebook fun page and log-in against the Facebook SDK stand-in (stubs/java/com/facebook). */
@RunWith(RobolectricTestRunner.class)
public class FacebookUtilTest {

	private Activity activity;
	private String pageId;

	@Before
	public void setUp() {
		// The active session is a static of the stand-in, as in the SDK: each test starts without.
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The id comes from the app's string resources, so the expected URLs below follow whatever
		// that resource holds rather than a fixed id.
		pageId = activity.getString(R.string.facebook_fun_page_id);
	}

	/** Without the Facebook app the page opens in FacebookWebActivity on its web URL. */
	@Test
	public void funPageOpensInTheWebViewWithoutTheApp() throws Exception {
		new FacebookUtil(activity).openFacebookFunPageWithWebView();
		// The AsyncTask starts it in the background, then closes its progress dialog on the main looper.
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to five seconds, idling the main looper every 10 ms so the task's
		// main-thread step can run; if the dialog still shows at the deadline, the assert below
		// fails.
		while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// getNextStartedActivity takes the intent off the shadow's queue, so each started activity
		// can be read only once.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookWebActivity.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra(FacebookWebActivity.FACEBOOK_LIKE_US_URL);
		assertEquals("https://www.facebook.com/" + pageId, url);
		// The flag is read from the same private preferences file named by R.string.preferences;
		// opening the page must have set it to true.
		assertTrue(activity.getSharedPreferences(activity.getString(R.string.preferences), Context.MODE_PRIVATE)
				.getBoolean(AppPreferences.IS_IN_FACEBOOK, false));

		// Building FacebookWebActivity with the captured intent checks the receiving end: its
		// WebView must load exactly the URL it was handed.
		Activity page = Robolectric.buildActivity(FacebookWebActivity.class, web).setup().get();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.facebookWeb)).getLastLoadedUrl());
	}

	/**
	 * No sign-in service answers: the log-in fails with a dialog and a new session is made ready;
	 * once a session is open the page opens at once, in the Facebook app when installed.
	 */
	@Test
	public void logInFailsWithADialogAndAnOpenSessionOpensThePage() {
		FacebookUtil util = new FacebookUtil(activity);
		// The session is kept before the click so the test can show that the failed log-in
		// replaces it.
		Session first = util.getSession();
		util.onClickRequest();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.login_failed_dialog_title), shadowOf(dialog).getMessage());
		assertTrue(util.isPendingRequest());
		// Only openForRead sets CLOSED_LOGIN_FAILED, so this proves the click tried to log in on
		// the first session.
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, first.getState());
		// The replacement is a different, unopened session, and it is the one the second click
		// works with.
		assertNotSame(first, util.getSession());
		assertFalse(util.getSession().isOpened());

		PackageInfo app = new PackageInfo();
		app.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(app);
		// Opens the replacement session with no Graph answers, standing in for a successful
		// log-in.
		util.getSession().openWithGraph(null);
		util.onClickRequest();
		Intent fb = shadowOf(activity).getNextStartedActivity();
		assertNotNull(fb);
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals("fb://profile/" + pageId, fb.getDataString());
	}

	/** The page's id is looked for in the /me/likes answer of the open session. */
	@Test
	public void likeIsFoundInTheLikesResponse() throws Exception {
		FacebookUtil util = new FacebookUtil(activity);
		// a failed request (no open session) finds none
		util.sendMeLikesRequest(activity);
		assertFalse(util.userClickedInLikeButton(util.getResponse()));

		// The page id sits second in the data array, so a match after the first entry must be
		// found.
		util.getSession().openWithGraph(new JSONObject().put("/me/likes", likes("7", pageId)));
		util.sendMeLikesRequest(activity);
		// The request completes within sendMeLikesRequest, leaving none pending.
		assertFalse(util.isPendingRequest());
		assertTrue(util.userClickedInLikeButton(util.getResponse()));

		// The same shape with other ids shows the result depends on the ids, not on the array
		// being non-empty.
		util.getSession().openWithGraph(new JSONObject().put("/me/likes", likes("7", "8")));
		util.sendMeLikesRequest(activity);
		assertFalse(util.userClickedInLikeButton(util.getResponse()));
	}

	/**
	 * Builds {"data":[{"id":...,"name":"Page ..."},...]} with one entry per id, in the order
	 * given.
	 */
	private static JSONObject likes(String... ids) throws Exception {
		JSONArray data = new JSONArray();
		for (String id : ids)
			data.put(new JSONObject().put("id", id).put("name", "Page " + id));
		return new JSONObject().put("data", data);
	}
}
