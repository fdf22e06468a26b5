/*
 * Covers the gram life cycle against the stub server. ShareActivity saves a new gram and uploads
 * it, each share target opens its app or toasts that it is missing, and MyGramsActivity lists
 * grams with their upload states and server counts. DeleteGramActivity removes a local gram. The
 * Before method starts the server and copies a picture and voice into app files. gramIdFromServer
 * fills the MyApplication statics whose values the stored row is checked against, so it runs
 * before a share that stores a gram. Ids such as "1" and "3" used later rely on rows being
 * numbered in insert order from 1.
 */
package com.norreza.melodigramandroid;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norreza.melodigramandroid.adapter.MyGramsAdapter;
import com.norreza.melodigramandroid.model.db.Grams;
import com.norreza.melodigramandroid.stub.AppServer;
import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.ws.JSONParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.norreza.melodigramandroid.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Save and upload, share, My Grams, delete a local gram. */
@RunWith(RobolectricTestRunner.class)
public class GramsTest {

	private Context context;
	private AppServer server;
	private String picture;
	private String voice;

	@Before
	public void files() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = startServer(CATALOGUE);
		// Fresh copies for each test, since the delete tests remove these files.
		picture = appFile(context, "sunrise.png", "77.png");
		voice = appFile(context, "sunrise.mp3", "77.mp3");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	/** A gram id from the server, kept where MusicActivity keeps it. */
	private String gramIdFromServer() throws Exception {
		JSONObject id = new JSONParser().getGramID(picture);
		// The share test checks the stored row's URL and thumbnail against these statics, so they
		// must be set before ShareActivity starts.
		MyApplication.setGram_id(id.getString("unique_id"));
		MyApplication.setMelodigram_url(JSONParser.serverUrl("http://backend.example/g/") + id.getString("unique_id"));
		MyApplication.setThumbnail(id.getString("thumbnail"));
		return id.getString("unique_id");
	}

	@Test
	public void shareSavesTheGramAndUploadsIt() throws Exception {
		String gramId = gramIdFromServer();
		// The picture path is passed through this static rather than as an intent extra.
		AppPreferences.CURRENT_IMAGE_PATH = picture;
		Intent intent = new Intent(context, ShareActivity.class).putExtra("should_upload", true)
				.putExtra("voice_path", voice).putExtra("backtrack_id", "102");
		Robolectric.buildActivity(ShareActivity.class, intent).setup().pause();

		// Read right away without waiting, so the row is already stored when setup returns; only
		// the upload flags below need a wait.
		final Cursor row = gram(context, Grams.COLUMN_GRAM_ID, gramId);
		assertEquals(voice, row.getString(row.getColumnIndex(Grams.COLUMN_VOICE_PATH)));
		assertEquals(picture, row.getString(row.getColumnIndex(Grams.COLUMN_IMAGE_PATH)));
		assertEquals("102", row.getString(row.getColumnIndex(Grams.COLUMN_BACKTRACK_ID)));
		assertEquals(MyApplication.getMelodigram_url(), row.getString(row.getColumnIndex(Grams.COLUMN_GRAM_URL)));
		assertEquals(MyApplication.getThumbnail(), row.getString(row.getColumnIndex(Grams.COLUMN_THUMBNAIL)));
		// Built with the same day-precision pattern, so the comparison checks the day only.
		String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		assertEquals(date, row.getString(row.getColumnIndex(Grams.COLUMN_CREATED_DATE)));
		// each gram's password is its own, from its date and id
		assertEquals(JSONParser.computeHash(date + "_" + gramId), row.getString(row.getColumnIndex(Grams.COLUMN_PASSWORD)));
		row.close();

		// Both flags are checked, so the wait ends only once the upload is marked done and its
		// in-progress mark is cleared.
		waitFor(() -> {
			Cursor c = gram(context, Grams.COLUMN_GRAM_ID, gramId);
			return c.getInt(c.getColumnIndex(Grams.COLUMN_UPLOADED)) == 1
					&& c.getInt(c.getColumnIndex(Grams.COLUMN_UPLOADING)) == 0;
		});
		// The server has the gram, with no visits yet since nothing has opened its page.
		assertEquals(0, new JSONParser().getGramData(gramId).getInt("gram_visits"));

		// The same gram saved again breaks the table's unique gram id: nothing more is stored.
		Robolectric.buildActivity(ShareActivity.class, intent).setup();
		Cursor all = context.getContentResolver().query(Grams.CONTENT_URI, null, null, null, null);
		assertEquals(1, all.getCount());
		all.close();
	}

	@Test
	public void shareTargetsOpenTheirAppsOrSayTheyAreMissing() throws Exception {
		Intent intent = new Intent(context, ShareActivity.class)
				.putExtra("melodigram_url", "http://backend.example/g/abc")
				.putExtra("melodigram_image_path", picture);
		ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
		ShareActivity activity = controller.get();
		// Lets posted start-up work run, so later toasts and started intents come only from the
		// clicks.
		idleMainLooper();
		ShadowActivity shadow = shadowOf(activity);
		// The three arrays run in parallel: target i either opens package apps[i] or toasts a
		// message containing missing[i].
		int[] targets = { R.id.imgFacebook, R.id.imgTwitter, R.id.imgWhat, R.id.imgPinterest,
				R.id.imgTumblr, R.id.imgGooglePlus };
		String[] apps = { "com.facebook.katana", "com.twitter.android", "com.whatsapp", "com.pinterest",
				"com.tumblr", "com.google.android.apps.plus" };
		String[] missing = { "Facebook app", "Twitter app", "WhatsApp", "Pinterest app", "Tumblr app",
				"Google Plus app" };

		for (int i = 0; i < targets.length; i++) {
			activity.findViewById(targets[i]).performClick();
			assertTrue(ShadowToast.getTextOfLatestToast().contains(missing[i]));
			// No app is installed yet, so each click only toasts and starts nothing.
			assertNull(shadow.getNextStartedActivity());
		}

		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		for (String app : apps) {
			ComponentName share = new ComponentName(app, app + ".Share");
			// Registers a send activity in each package; the filter matches plain-text sends in
			// the default category, so intent resolution now finds it.
			pm.addActivityIfNotPresent(share);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("text/plain");
			pm.addIntentFilterForActivity(share, filter);
		}
		for (int i = 0; i < targets.length; i++) {
			activity.findViewById(targets[i]).performClick();
			// Each target starts its app for a result, which the return handling below depends on.
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			assertEquals(apps[i], started.intent.getComponent().getPackageName());
			assertEquals("http://backend.example/g/abc", started.intent.getStringExtra(Intent.EXTRA_TEXT));
		}

		// The return from the app runs the share animation over the icon.
		activity.findViewById(R.id.imgSms).performClick();
		ShadowActivity.IntentForResult sms = shadow.getNextStartedActivityForResult();
		assertEquals("http://backend.example/g/abc", sms.intent.getStringExtra("sms_body"));
		// Answers the very intent that was started, so the result reaches the activity under that
		// intent's request code.
		shadow.receiveResult(sms.intent, ShareActivity.RESULT_OK, new Intent());
		View sweep = activity.findViewById(R.id.imgShareAnimated);
		assertTrue(((ImageView) activity.findViewById(R.id.imgSmsRing)).getDrawable() instanceof TransitionDrawable);
		// Advances the main looper's clock by 3 seconds, so the sweep and the ring's transition
		// run to their end.
		idleMainLooper(3, TimeUnit.SECONDS);
		// The sweep has crossed and gone, and the icon has turned to its coloured frame.
		assertTrue(sweep.getWidth() > 0);
		assertEquals(View.GONE, sweep.getVisibility());
		assertTrue(((ImageView) activity.findViewById(R.id.imgSms)).getDrawable() instanceof AnimationDrawable);

		activity.findViewById(R.id.imgEmail).performClick();
		// The email button starts a chooser, so the real mail intent is nested in its
		// EXTRA_INTENT.
		Intent mail = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("http://backend.example/g/abc", mail.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.imgCopyLink).performClick();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://backend.example/g/abc", clipboard.getPrimaryClip().getItemAt(0).getText());

		activity.findViewById(R.id.startOverButton).performClick();
		Intent again = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		// CLEAR_TOP returns to an existing main screen instead of stacking a new one above this
		// one.
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Without a picture, Pinterest gets the link alone.
		controller.pause();
		ActivityController<ShareActivity> noPicture = Robolectric.buildActivity(ShareActivity.class,
				new Intent(context, ShareActivity.class).putExtra("melodigram_url", "http://backend.example/g/abc")).setup();
		noPicture.get().findViewById(R.id.imgPinterest).performClick();
		Intent pin = shadowOf(noPicture.get()).getNextStartedActivityForResult().intent;
		assertEquals("com.pinterest", pin.getComponent().getPackageName());
		// No image path extra, so no stream is attached.
		assertNull(pin.getParcelableExtra(Intent.EXTRA_STREAM));
		noPicture.pause();

		// Without a link yet, every target waits for it.
		ShareActivity offline = Robolectric.buildActivity(ShareActivity.class,
				new Intent(context, ShareActivity.class)).setup().get();
		idleMainLooper();
		offline.findViewById(R.id.imgEmail).performClick();
		// With no link, a target shows this toast and starts nothing.
		assertEquals("Melodigram is still trying to get to the Internet.", ShadowToast.getTextOfLatestToast());
		offline.findViewById(R.id.backImageButton).performClick();
		assertTrue(offline.isFinishing());
	}

	private View row(ListView list, int position) {
		// Builds a fresh row view on each call, with no old view to reuse, so every call binds its
		// row anew.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void myGramsListsGramsAndOpensThem() throws Exception {
		ActivityController<MyGramsActivity> first = Robolectric.buildActivity(MyGramsActivity.class).setup();
		MyGramsActivity empty = first.get();
		// With an empty table the list is hidden and the create-new layout shown; this is awaited
		// because the load finishes later.
		waitFor(() -> empty.findViewById(R.id.layoutNew).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, empty.findViewById(R.id.lstMyGrams).getVisibility());
		empty.findViewById(R.id.newImageButton).performClick();
		assertEquals(ImageActivity.class.getName(),
				shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
		first.pause();

		String gramId = gramIdFromServer();
		// Uploaded so the server has this gram, and the page request below gives it exactly 1
		// visit.
		new JSONParser().tryUploadGram(gramId, picture, voice, "101", "secret");
		HttpURLConnection visit = (HttpURLConnection) new URL(server.baseUrl() + "/g/" + gramId).openConnection();
		assertEquals(200, visit.getResponseCode());
		// Three rows, numbered 1 to 3 in this order: one not uploaded, one uploaded with a server
		// id and URL, and another not uploaded; the voice suffixes keep the two pending rows
		// apart.
		insertGram(context, null, null, picture, voice + "a", "password", 0);
		insertGram(context, gramId, "http://backend.example/g/" + gramId, picture, voice, "secret", 1);
		android.content.ContentValues retrying = new android.content.ContentValues();
		retrying.put(Grams.COLUMN_UPLOADING, 1);
		insertGram(context, null, null, picture, voice + "b", "password", 0);
		// Marks only the third row as uploading, found by its distinct voice path.
		context.getContentResolver().update(Grams.CONTENT_URI, retrying, Grams.COLUMN_VOICE_PATH + " = ?",
				new String[] { voice + "b" });

		MyGramsActivity activity = Robolectric.buildActivity(MyGramsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lstMyGrams);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);
		assertEquals(View.GONE, activity.findViewById(R.id.layoutNew).getVisibility());
		// Position 0 is the first insert, a pending upload shown as Queued; position 2 is the row
		// flagged uploading, shown as Retrying.
		View queued = row(list, 0);
		assertEquals("01.06.2015", text(queued, R.id.lblDate));
		assertNotNull(((ImageView) queued.findViewById(R.id.imgPhoto)).getDrawable());
		assertEquals("Queued...", text(queued, R.id.lblRetrying));
		assertEquals("Retrying...", text(row(list, 2), R.id.lblRetrying));
		View uploaded = row(list, 1);
		assertEquals(View.GONE, uploaded.findViewById(R.id.lblRetrying).getVisibility());
		// 1 view from the visit above and 0 likes; the counts arrive after the row is drawn, hence
		// the wait.
		waitFor(() -> text(uploaded, R.id.lblViews).equals("1") && text(uploaded, R.id.lblLikes).equals("0"));

		// A row not yet uploaded opens the local delete screen for local id 1 instead of the web
		// preview.
		queued.findViewById(R.id.playButton).performClick();
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeleteGramActivity.class.getName(), delete.getComponent().getClassName());
		assertEquals(picture, delete.getStringExtra("image_path"));
		assertEquals("1", delete.getStringExtra("melodigram_local_id"));

		// Clicks position 1, the uploaded row with id 2, which opens the web preview with its
		// server id, password and URL.
		list.performItemClick(uploaded, 1, 2);
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(GramWebPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(gramId, preview.getStringExtra("melodigram_id"));
		assertEquals("secret", preview.getStringExtra("melodigram_pass"));
		assertEquals("http://backend.example/g/" + gramId, preview.getStringExtra("melodigram_url"));
		assertEquals(picture, preview.getStringExtra("melodigram_image_path"));

		// A change to the table reloads the list.
		context.getContentResolver().delete(Grams.CONTENT_URI, Grams.COLUMN_ID + " = ?", new String[] { "3" });
		// Row 3 was the one flagged uploading; its removal alone must shrink the list.
		waitFor(() -> list.getAdapter().getCount() == 2);

		// A row view that shows another gram before its counts come keeps that gram's counts.
		String unseen = new JSONParser().getGramID(picture).getString("unique_id");
		new JSONParser().tryUploadGram(unseen, picture, voice, "101", "secret");
		// Row 4 becomes the third list entry, after rows 1 and 2, with no visits on the server.
		insertGram(context, unseen, "http://backend.example/g/" + unseen, picture, voice + "c", "secret", 1);
		waitFor(() -> list.getAdapter().getCount() == 3);
		List<Runnable> fetches = new ArrayList<Runnable>();
		// Collects each background task instead of running it, so the test decides the order in
		// which the count fetches finish.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		// A separate adapter over a fresh cursor lets the test call getView directly and see each
		// fetch it starts.
		MyGramsAdapter adapter = new MyGramsAdapter(activity);
		adapter.swapCursor(context.getContentResolver().query(Grams.CONTENT_URI, null, null, null, null));
		View reused = adapter.getView(2, null, list);
		// Reusing the view built for position 2 to show position 1, as a scrolling list would,
		// queues two fetches: index 0 for the unseen gram, index 1 for the uploaded one.
		adapter.getView(1, reused, list);
		// The current gram's fetch finishes first and the stale one last; the view must still show
		// 1, the visited gram's count, not the unseen gram's 0.
		fetches.get(1).run();
		fetches.get(0).run();
		// Runs the results that the fetches posted back to the main thread.
		idleMainLooper();
		assertEquals("1", text(reused, R.id.lblViews));
	}

	@Test
	public void deletingALocalGramAsksFirstThenRemovesItsRowAndFiles() {
		insertGram(context, null, null, picture, voice, "password", 0);
		Intent intent = new Intent(context, DeleteGramActivity.class).putExtra("image_path", picture)
				.putExtra("melodigram_local_id", "1");
		DeleteGramActivity activity = Robolectric.buildActivity(DeleteGramActivity.class, intent).setup().get();

		activity.findViewById(R.id.deleteButton).performClick();
		// Cancelling must leave the row, both files and the screen as they were.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleMainLooper();
		assertNotNull(gram(context, Grams.COLUMN_ID, "1"));
		assertTrue(new File(picture).exists() && new File(voice).exists());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.deleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		assertNull(gram(context, Grams.COLUMN_ID, "1"));
		// Confirming removes the row and both files, then closes the screen.
		assertFalse(new File(picture).exists() || new File(voice).exists());
		assertTrue(activity.isFinishing());
	}
}
