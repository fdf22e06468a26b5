/*
 * Exercises GramWebPreviewActivity against the stub server. setUp gets an id from the server and
 * uploads a picture and voice under password "secret". It then stores the matching local row and
 * visits the page twice and likes it once, so the screen has known counts to show. One test checks
 * the counts, the web view's URL, re-sharing, and a confirmed delete that removes the row, both
 * files and the server copy; the other checks a refused delete with the wrong password and the
 * offline case, where nothing is removed.
 */
package com.norreza.melodigramandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.norreza.melodigramandroid.stub.AppServer;
import com.norreza.melodigramandroid.ws.JSONParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import static com.norreza.melodigramandroid.ServerTestSupport.gram;
import static com.norreza.melodigramandroid.ServerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** An uploaded gram's preview shows the server's counts and deletes the gram there and here. */
@RunWith(RobolectricTestRunner.class)
public class GramWebPreviewActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private AppServer server;
	private String id;
	private String url;
	/**
	 * Local paths of the uploaded picture and voice; the successful delete must remove both files.
	 */
	private String image;
	private String voice;

	/** An uploaded gram (password "secret"), seen twice and liked once on its page. */
	@Before
	public void setUp() throws Exception {
		server = ServerTestSupport.startServer(ServerTestSupport.CATALOGUE);
		image = ServerTestSupport.appFile(context, "sunrise.png", "1.png");
		voice = ServerTestSupport.appFile(context, "sunrise.mp3", "1.mp3");
		JSONParser parser = new JSONParser();
		// The id must come from the server first, because the upload is made under it.
		id = parser.getGramID(image).getString("unique_id");
		url = parser.tryUploadGram(id, image, voice, "101", "secret").getString("url");
		// Stores the local row the screen and its delete act on, with the same id, URL, files and
		// password as the upload.
		ServerTestSupport.insertGram(context, id, url, image, voice, "secret", 1);
		request(url, "GET");
		// Both the page and its /hybrid form are requested, and the screen later shows 2 views, so
		// each of these requests counts as a visit.
		request(url + "/hybrid", "GET");
		request(url + "/like", "POST");
	}

	@After
	public void tearDown() {
		ServerTestSupport.stopServer(server);
	}

	private static void request(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		// Any answer other than 200 fails setup at once, rather than leaving the counts wrong
		// later.
		assertEquals(200, connection.getResponseCode());
		connection.disconnect();
	}

	private GramWebPreviewActivity open(String password) {
		Intent intent = new Intent(context, GramWebPreviewActivity.class)
				.putExtra("melodigram_url", url).putExtra("melodigram_id", id)
				.putExtra("melodigram_pass", password).putExtra("melodigram_image_path", image);
		// setup runs create, start and resume, so the screen has begun its count fetch and web
		// view load before the test looks.
		return Robolectric.buildActivity(GramWebPreviewActivity.class, intent).setup().get();
	}

	/** Taps delete and confirms. */
	private static void delete(GramWebPreviewActivity activity) {
		activity.findViewById(R.id.deleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work posted by the dialog's click before the caller checks the
		// outcome.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void showsTheServersCountsAndDeletesWithTheRightPassword() throws Exception {
		final GramWebPreviewActivity activity = open("secret");
		final TextView views = (TextView) activity.findViewById(R.id.lblViews);
		final TextView likes = (TextView) activity.findViewById(R.id.lblLikes);
		// The counts arrive after the screen is up, so they are awaited; 2 views and 1 like are
		// exactly what setUp produced.
		waitFor(() -> views.getText().toString().equals("2") && likes.getText().toString().equals("1"));
		assertEquals(url + "/hybrid", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

		// share again without an upload
		activity.findViewById(R.id.shareButton).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// Defaults to true here, so the assertion passes only when the screen sets the extra to
		// false.
		assertFalse(share.getBooleanExtra("should_upload", true));
		assertEquals(url, share.getStringExtra("melodigram_url"));
		assertEquals(image, share.getStringExtra("melodigram_image_path"));

		delete(activity);
		waitFor(activity::isFinishing);
		// back, pressed as the delete closes the screen
		activity.findViewById(R.id.backImageButton).performClick();
		assertNull(gram(context, "grams_gram_id", id));
		assertFalse(new File(image).exists());
		assertFalse(new File(voice).exists());
		try {
			new JSONParser().getGramData(id);
			// getGramData throws IOException once the server no longer has the gram; reaching fail
			// means the server still answered.
			fail("the server still has the gram");
		} catch (IOException expected) {
		}
	}

	@Test
	public void aRefusedDeleteShowsTheErrorAndOfflineTheNoConnectionDialog() throws Exception {
		final GramWebPreviewActivity activity = open("wrong");
		delete(activity);
		// The server refuses the wrong password, and the screen reports that in an error dialog
		// with this title.
		waitFor(() -> "Error deleting gram!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertFalse(activity.isFinishing());
		assertNotNull(gram(context, "grams_gram_id", id));
		// The server copy is intact, and its visit count is still the 2 made in setUp.
		assertEquals(2, new JSONParser().getGramData(id).getInt("gram_visits"));

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next delete shows the no-connection dialog and leaves the
		// local row in place.
		shadowOf(cm).setActiveNetworkInfo(null);
		delete(activity);
		assertEquals("There is no Internet connection!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNotNull(gram(context, "grams_gram_id", id));
	}
}
