/*
 * Checks that building MusicActivity asks the configured server for a gram id and stores the id,
 * the /g/ link and the thumbnail in MyApplication's static fields. It also checks that a failed or
 * incomplete answer leaves those fields null. Each phase points the melodigram.server property at
 * a different endpoint, clears the static fields, builds a new activity and waits for the
 * background request to end. When the request fails, no field changes, so completion is read from
 * the completed-task count of AsyncTask's thread pool instead.
 */
package com.norreza.melodigramandroid;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.norreza.melodigramandroid.stub.AppServer;
import com.norreza.melodigramandroid.utils.AppPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import static com.norreza.melodigramandroid.ServerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The picture screen asks the server for a gram id when online. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicActivityGramIdTest {

	/**
	 * Started inside the test; tearDown stops it even when an assertion fails.
	 */
	private AppServer server;

	@After
	public void tearDown() {
		ServerTestSupport.stopServer(server);
	}

	@Test
	public void getsIdLinkAndThumbnailAndLeavesThemUnsetWhenTheRequestFails() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = ServerTestSupport.startServer(ServerTestSupport.CATALOGUE);
		// The screen reads the picture from this static path, so it must be set before the
		// activity is built; a PNG shows in imgPhoto.
		AppPreferences.CURRENT_IMAGE_PATH = ServerTestSupport.appFile(context, "sunrise.png", "1234.png");

		MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgPhoto).getVisibility());
		// The request runs in the background and posts its result to the main looper, which
		// waitFor keeps running.
		waitFor(() -> MyApplication.getGram_id() != null);
		String id = MyApplication.getGram_id();
		assertEquals(server.baseUrl() + "/g/" + id, MyApplication.getMelodigram_url());
		assertTrue(MyApplication.getThumbnail().startsWith(server.baseUrl() + "/"));
		activity.findViewById(R.id.musicalBackgroundImageButton).performClick();
		assertEquals(MusicalBackgroundActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.backImageButton).performClick();
		assertTrue(activity.isFinishing());

		// nothing listens there: the request fails
		System.setProperty("melodigram.server", "http://127.0.0.1:1");
		// These static fields keep the previous answer, so they are cleared first; otherwise the
		// null checks below would prove nothing.
		MyApplication.setGram_id(null);
		MyApplication.setMelodigram_url(null);
		MyApplication.setThumbnail(null);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Taken before the build; a higher count later shows the request task has finished,
		// whether it failed or not.
		long done = pool.getCompletedTaskCount();
		// a GIF is shown as it is, in the web view
		AppPreferences.CURRENT_IMAGE_PATH = new File(context.getFilesDir(), "1235").getPath();
		// ISO-8859-1 turns each char into exactly one byte.
		Files.write(new File(AppPreferences.CURRENT_IMAGE_PATH).toPath(), "GIF89a\1\0\1\0\0\0\0;".getBytes("ISO-8859-1"));
		MusicActivity gif = Robolectric.buildActivity(MusicActivity.class).setup().get();
		assertEquals(View.VISIBLE, gif.findViewById(R.id.webViewLayout).getVisibility());
		waitFor(() -> pool.getCompletedTaskCount() > done);
		// Runs the result callback the finished task posted, before checking that nothing was set.
		ShadowLooper.idleMainLooper();
		assertNull(MyApplication.getGram_id());
		assertNull(MyApplication.getMelodigram_url());
		assertNull(MyApplication.getThumbnail());

		// an answer without all its keys gives nothing; an empty thumbnail is kept as it is
		HttpServer answer = ServerTestSupport.answering("{\"unique_id\":\"abc\"}");
		long asked = pool.getCompletedTaskCount();
		Robolectric.buildActivity(MusicActivity.class).setup();
		waitFor(() -> pool.getCompletedTaskCount() > asked);
		ShadowLooper.idleMainLooper();
		assertNull(MyApplication.getGram_id());
		answer.stop(0);
		// All four keys are present, even though some values are empty, so this answer is
		// accepted.
		answer = ServerTestSupport.answering("{\"unique_id\":\"abc\",\"date_given\":\"\",\"key_valid\":\"\",\"thumbnail\":\"\"}");
		Robolectric.buildActivity(MusicActivity.class).setup();
		waitFor(() -> MyApplication.getGram_id() != null);
		assertEquals("abc", MyApplication.getGram_id());
		assertEquals("", MyApplication.getThumbnail());
		answer.stop(0);
	}
}
