/*
 * Checks the backtrack sync that MainActivity starts on launch, against a local stub catalogue
 * server. The first test copies the catalogue into a temporary folder so it can be edited between
 * two launches. It then reads rows back through the DAO and saved pictures through BitmapFactory.
 * The second test stops the server, or has one answer an empty object, and checks that stored rows
 * survive. Background sync work is awaited either by polling a condition or by queuing behind it
 * on AsyncTask's serial executor.
 */
package com.norreza.melodigramandroid;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.norreza.melodigramandroid.model.BackTrackItem;
import com.norreza.melodigramandroid.model.dao.BackTrackItemDao;
import com.norreza.melodigramandroid.stub.AppServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static com.norreza.melodigramandroid.ServerTestSupport.CATALOGUE;
import static com.norreza.melodigramandroid.ServerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The main screen's start-up sync of the backtrack catalogue into the database and images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BacktrackSyncTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Assigned by each test so that tearDown can stop whichever server that test started.
	 */
	private AppServer server;
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * Where the sync saves pictures, one per backtrack named by its id plus .png; pictureWidth
	 * reads from here.
	 */
	private final File images = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Melodigram/images");

	@After
	public void tearDown() {
		ServerTestSupport.stopServer(server);
	}

	private BackTrackItem row(String id) {
		// Looks up one backtrack by id; the result is null when no row has that id, which the
		// second launch relies on for 102.
		return BackTrackItemDao.getBackTrackItem(cr, BackTrackItem.whereById, new String[] { id }, null);
	}

	/** Width of the saved picture of a backtrack, 0 while there is none. */
	private int pictureWidth(String id) {
		Bitmap bitmap = BitmapFactory.decodeFile(new File(images, id + ".png").getPath());
		// decodeFile yields null for a missing or undecodable file, so waiting on a width also
		// waits until a readable picture is in place; native graphics mode makes the widths real.
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	@Test
	public void syncSavesUpdatesAndDeletesBacktracks() throws Exception {
		// Copied into a temporary folder so the test can rewrite and delete entries without
		// touching the shared CATALOGUE.
		File catalogue = tmp.newFolder("backtracks");
		for (File file : CATALOGUE.listFiles()) {
			Files.copy(file.toPath(), new File(catalogue, file.getName()).toPath());
		}
		server = ServerTestSupport.startServer(catalogue);

		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		// the catalogue's pictures are 48, 56 and 64 pixels wide
		waitFor(() -> pictureWidth("101") == 48 && pictureWidth("102") == 56 && pictureWidth("103") == 64);
		assertEquals(4, BackTrackItemDao.getBackTrackItems(cr, null, null, null).size());
		BackTrackItem rain = row("103");
		assertEquals("Rain Walk", rain.getTitle());
		assertEquals("rain_walk.png", rain.getPicture());
		assertEquals(0, rain.getNew_bactrack());
		// Kept so that after the second launch the test can show the changed entry got a new edit
		// stamp.
		String lastEdit = rain.getLast_edit();
		first.pause().stop().destroy();

		// 103 gets another picture, 102 leaves the catalogue
		File entry = new File(catalogue, "103.json");
		String json = new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8);
		// Swapping the picture name makes 103 a changed entry; the new picture is 48 pixels wide,
		// so its width shows it has replaced the old 64-pixel one.
		Files.write(entry.toPath(), json.replace("rain_walk.png", "sunrise.png").getBytes(StandardCharsets.UTF_8));
		assertEquals(true, new File(catalogue, "102.json").delete());

		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		// Three signs that the resync is done: the removed entry's row is gone, the changed entry
		// is flagged new with 1, and its picture has been replaced.
		waitFor(() -> row("102") == null && row("103").getNew_bactrack() == 1 && pictureWidth("103") == 48);
		assertEquals(3, BackTrackItemDao.getBackTrackItems(cr, null, null, null).size());
		assertEquals("sunrise.png", row("103").getPicture());
		assertEquals(false, lastEdit.equals(row("103").getLast_edit()));
		// An unchanged entry keeps its flag at 0, so only changed entries are marked new.
		assertEquals(0, row("101").getNew_bactrack());
		second.pause().stop().destroy();
		// Checked again after destroy, to show that closing the screen does not bring the removed
		// row back.
		assertNull(row("102"));
	}

	@Test
	public void startWithoutServerKeepsStoredBacktracks() throws Exception {
		server = ServerTestSupport.startServer(CATALOGUE);
		// A full lifecycle first, so the database and pictures are filled before the server goes
		// away.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		waitFor(() -> pictureWidth("101") > 0 && pictureWidth("102") > 0 && pictureWidth("103") > 0);
		server.stop();

		ActivityController<MainActivity> offline = Robolectric.buildActivity(MainActivity.class).create();
		// the sync runs on AsyncTask's serial queue, so a task queued after it runs once it is over
		FutureTask<Void> synced = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(synced);
		// Bounded, so a sync that never ends fails the test after 20 seconds instead of hanging
		// it.
		synced.get(20, TimeUnit.SECONDS);
		// A failed fetch must leave all four stored rows in place rather than be treated as an
		// empty catalogue.
		assertEquals(4, BackTrackItemDao.getBackTrackItems(cr, null, null, null).size());
		offline.start().resume().pause().stop().destroy();

		// an answer without the list keeps them too
		HttpServer broken = ServerTestSupport.answering("{}");
		try {
			Robolectric.buildActivity(MainActivity.class).create();
			synced = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(synced);
			synced.get(20, TimeUnit.SECONDS);
			assertEquals(4, BackTrackItemDao.getBackTrackItems(cr, null, null, null).size());
		} finally {
			// Stopped in finally so the port is freed even when the assertion fails; a delay of 0
			// means no wait for open exchanges.
			broken.stop(0);
		}
	}
}
