/*
 * Exercises the backtrack grid of MusicalBackgroundActivity, filled from rows saved through
 * BackTrackItemDao. AsyncTask work is captured in a list instead of being executed, so each
 * download runs only when the test calls it. Media players are recorded as Robolectric creates
 * them, so the long-press preview can be checked for its source and state. Presses are sent as raw
 * touch events through SetImageActivityTest.touch, because the buttons tell a tap from a long
 * press by timing. The last taps check the intent sent to AudioRecordActivity with the picked file
 * path and id.
 */
package com.norreza.melodigramandroid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.norreza.melodigramandroid.adapter.ImageAdapter3.ViewHolder3;
import com.norreza.melodigramandroid.model.BackTrackItem;
import com.norreza.melodigramandroid.model.dao.BackTrackItemDao;
import com.norreza.melodigramandroid.stub.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.norreza.melodigramandroid.SetImageActivityTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The backtrack grid, its download rings, the long-press preview and the pick. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicalBackgroundActivityTest {

	/**
	 * Stores a backtrack row whose server path is /files/<id>.mp3; placement decides where it sits
	 * in the grid.
	 */
	private static void save(Context context, String id, int placement) {
		BackTrackItem item = new BackTrackItem();
		item.setId(id);
		item.setPlacement(placement);
		item.setFile_url("/files/" + id + ".mp3");
		BackTrackItemDao.save(context.getContentResolver(), item);
	}

	/**
	 * Draws the view into a new bitmap at its laid-out size; two frames taken in a row differ only
	 * if the view draws something different each time.
	 */
	private static Bitmap frame(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A tap on a cell's button, then past the double-tap time so the next one is a tap of its own. */
	private static void tap(GridView grid, int position) {
		View button = grid.getChildAt(position).findViewById(R.id.image);
		touch(button, MotionEvent.ACTION_DOWN, 10, 10);
		touch(button, MotionEvent.ACTION_UP, 10, 10);
		idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void listsDownloadsPreviewsAndPicksBacktracks() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppServer server = ServerTestSupport.startServer(ServerTestSupport.CATALOGUE);
		try {
			// 101 (placement 3) and 104 (placement 1, not on the server) have no sound yet; 102
			// (placement 7) has its sound
			save(context, "101", 3);
			save(context, "102", 7);
			save(context, "104", 1);
			File audio = new File(context.getFilesDir(), "Melodigram/audio");
			audio.mkdirs();
			String sound = audio + "/102.mp3";
			Files.copy(new File(ServerTestSupport.CATALOGUE, "night_drive.mp3").toPath(), new File(sound).toPath());
			// Registers a 1000 ms duration for this path so the shadow player can prepare and play
			// the local file.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
			final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
			final List<Runnable> downloads = new ArrayList<Runnable>();
			// Captured tasks are not run; each entry is a download the activity started, in order.
			ShadowPausedAsyncTask.overrideExecutor(downloads::add);

			MusicalBackgroundActivity activity = Robolectric.setupActivity(MusicalBackgroundActivity.class);
			GridView grid = (GridView) activity.findViewById(R.id.musicGridView);
			// The id 0 cell comes first, then placements 7, 3 and 1: descending placement.
			String[] ids = { "0", "102", "101", "104" };
			for (int i = 0; i < ids.length; i++) {
				assertEquals(ids[i], ((BackTrackItem) grid.getItemAtPosition(i)).getId());
			}

			// one download, with the loading ring shown and spinning until it ends
			ViewHolder3 cell = (ViewHolder3) grid.getChildAt(2).getTag();
			assertEquals(View.VISIBLE, cell.getLoadingProgress().getVisibility());
			// Two frames taken in a row differ, which shows the ring is animating.
			assertFalse(frame(cell.getLoadingProgress()).sameAs(frame(cell.getLoadingProgress())));
			// Only one download is queued at first; 104's is queued after 101's ends.
			assertEquals(1, downloads.size());
			downloads.get(0).run();
			idleMainLooper();
			assertEquals(View.INVISIBLE, cell.getLoadingProgress().getVisibility());
			assertTrue(frame(cell.getLoadingProgress()).sameAs(frame(cell.getLoadingProgress())));
			assertEquals(View.INVISIBLE, cell.getUnloadedProgress().getVisibility());
			assertArrayEquals(Files.readAllBytes(new File(ServerTestSupport.CATALOGUE, "sunrise.mp3").toPath()),
					Files.readAllBytes(new File(audio, "101.mp3").toPath()));

			// then 104's: the server has no such sound, so nothing is saved and it is asked for again
			assertEquals(2, downloads.size());
			downloads.get(1).run();
			idleMainLooper();
			assertFalse(new File(audio, "104.mp3").exists());
			// The failed download queues itself again, which makes a third entry.
			assertEquals(3, downloads.size());

			// a long press plays 102 until released
			View button = grid.getChildAt(1).findViewById(R.id.image);
			touch(button, MotionEvent.ACTION_DOWN, 10, 10);
			// Held down for a second, the press counts as a long press and starts playing 102's
			// local file.
			idleMainLooper(1, TimeUnit.SECONDS);
			assertEquals(1, players.size());
			assertTrue(players.get(0).isPlaying());
			assertEquals(DataSource.toDataSource(sound), shadowOf(players.get(0)).getDataSource());
			touch(button, MotionEvent.ACTION_UP, 10, 10);
			// Releasing stops and releases the player, which leaves it in END.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
			// Lets the pending gesture timers pass, so the next tap is not read as part of this
			// press.
			idleMainLooper(1, TimeUnit.SECONDS);

			// a tap picks 102; the "no backtrack" cell picks none
			tap(grid, 1);
			Intent record = shadowOf(activity).getNextStartedActivity();
			assertEquals(AudioRecordActivity.class.getName(), record.getComponent().getClassName());
			assertEquals(sound, record.getStringExtra("backtrack"));
			assertEquals("102", record.getStringExtra("backtrack_id"));
			// Cell 0 has id 0 and an empty path, which AudioRecordActivity receives as no
			// backtrack.
			tap(grid, 0);
			record = shadowOf(activity).getNextStartedActivity();
			assertEquals("", record.getStringExtra("backtrack"));
			assertEquals("0", record.getStringExtra("backtrack_id"));
		} finally {
			ServerTestSupport.stopServer(server);
		}
	}
}
