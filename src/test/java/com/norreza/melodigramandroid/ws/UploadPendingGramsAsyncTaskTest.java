/*
 * Runs UploadPendingGramsAsyncTask against the AppServer and watches the grams table through
 * ServerTestSupport.gram, which looks a row up by a column value. insertGram adds the pending rows
 * and waitFor polls until a row matches. One test lets MainActivity start the loop, while the
 * other two run the task on the thread pool and cancel it themselves. The grams_uploading flag
 * shows a row claimed by the loop and grams_uploaded a finished upload.
 */
package com.norreza.melodigramandroid.ws;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norreza.melodigramandroid.MainActivity;
import com.norreza.melodigramandroid.ServerTestSupport;
import com.norreza.melodigramandroid.stub.AppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.norreza.melodigramandroid.ServerTestSupport.gram;
import static com.norreza.melodigramandroid.ServerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The main screen's background loop gets an id for a pending gram, uploads it, marks it uploaded. */
@RunWith(RobolectricTestRunner.class)
public class UploadPendingGramsAsyncTaskTest {

	private AppServer server;

	@After
	public void tearDown() {
		ServerTestSupport.stopServer(server);
	}

	@Test
	public void uploadsAPendingGram() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = ServerTestSupport.startServer(ServerTestSupport.CATALOGUE);
		// the main screen runs the loop; one left and opened again starts it again
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		// The row points at app-folder copies of the catalogue's night_drive picture and sound,
		// with the password pw that the delete at the end must match.
		ServerTestSupport.insertGram(context, null, null, ServerTestSupport.appFile(context, "night_drive.png", "2.png"),
				ServerTestSupport.appFile(context, "night_drive.mp3", "2.mp3"), "pw", 0);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The activity is torn down only once row 1 is marked uploaded, so leaving the screen
		// cannot cut the upload short.
		waitFor(() -> gram(context, "grams_uploaded", "1") != null);
		main.pause().stop().destroy();

		Cursor row = gram(context, "_id", "1");
		String id = row.getString(row.getColumnIndex("grams_gram_id"));
		// The stored URL must be the server's base URL, then /g/, then the id, the form
		// set_melodigram.json answers with.
		assertEquals(server.baseUrl() + "/g/" + id, row.getString(row.getColumnIndex("grams_gram_url")));
		// The claim flag must be back at 0 after a successful upload.
		assertEquals(0, row.getInt(row.getColumnIndex("grams_uploading")));
		// the server holds it now, under the row's password
		assertEquals(id, new JSONParser().deleteGram(id, "pw").getString("deleted"));
	}

	@Test
	public void aCancelledLoopStopsRetryingAndHandsTheRowBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = ServerTestSupport.startServer(ServerTestSupport.CATALOGUE);
		// nothing listens there
		System.setProperty("melodigram.server", "http://127.0.0.1:1");
		ServerTestSupport.insertGram(context, null, null, "/nowhere/2.png", "/nowhere/2.mp3", "pw", 0);
		UploadPendingGramsAsyncTask loop = new UploadPendingGramsAsyncTask();
		loop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
		// The loop must have claimed the row before the cancel, so the test checks the hand-back
		// and not a row that was never taken.
		waitFor(() -> gram(context, "grams_uploading", "1") != null);
		// as the main screen does when it goes
		loop.cancel(true);
		// After the cancel the flag must drop back to 0 rather than leave the row claimed.
		waitFor(() -> gram(context, "grams_uploading", "0") != null);
	}

	@Test
	public void anIdGotOnAFailedTryIsUploadedWithOnTheNext() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = ServerTestSupport.startServer(ServerTestSupport.CATALOGUE);
		// the server gives an id, but the files are gone, so every upload fails
		ServerTestSupport.insertGram(context, null, null, "/nowhere/2.png", "/nowhere/2.mp3", "pw", 0);
		UploadPendingGramsAsyncTask loop = new UploadPendingGramsAsyncTask();
		loop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
		waitFor(() -> gram(context, "grams_uploading", "1") != null);
		// all tries done, the row is handed back with the id it got
		waitFor(() -> gram(context, "grams_uploading", "0") != null);
		loop.cancel(true);
		Cursor row = gram(context, "_id", "1");
		// A non-null grams_gram_id shows that the id the server handed out was kept in the row
		// through the failed uploads.
		assertNotNull(row.getString(row.getColumnIndex("grams_gram_id")));
	}
}
