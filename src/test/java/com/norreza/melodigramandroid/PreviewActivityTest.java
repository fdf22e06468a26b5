/*
 * Checks PreviewActivity against Robolectric's shadow media players. The screen is opened with a
 * voice path, a backtrack path and a backtrack id. Durations registered in setUp let the shadows
 * reach completion as the looper advances. The players list fills in creation order, voice at
 * index 0 and backtrack at 1, so states are read by index. Share is checked through the intent it
 * starts, which carries the voice path, the id and the upload flag.
 */
package com.norreza.melodigramandroid;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preview plays the voice with the backtrack, stops, and shares with upload. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

	private static final String VOICE = "/files/1234.mp3";
	private static final String TRACK = "/files/101.mp3";

	/** The players the screen makes, in order: voice, backtrack. */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		// The voice ends at 2000 ms, well before the track's 10000 ms, so a test can see the voice
		// finish while the track still plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE), new MediaInfo(2000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new MediaInfo(10000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/**
	 * Builds the screen up to resumed with the paths as extras; an empty backtrack means there is
	 * none.
	 */
	private PreviewActivity open(String backtrack) {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("voice_path", VOICE)
				.putExtra("backtrack", backtrack).putExtra("backtrack_id", "101");
		return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
	}

	@Test
	public void playStartsVoiceAndBacktrackStopReleasesThemShareUploads() {
		PreviewActivity a = open(TRACK);
		a.findViewById(R.id.playButton).performClick();
		assertEquals(State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource(VOICE), players.get(0).getDataSource());
		assertEquals(State.STARTED, players.get(1).getState());
		assertEquals(DataSource.toDataSource(TRACK), players.get(1).getDataSource());
		assertEquals(View.VISIBLE, a.findViewById(R.id.stopButton).getVisibility());

		a.findViewById(R.id.stopButton).performClick();
		assertEquals(State.END, players.get(0).getState());
		assertEquals(State.END, players.get(1).getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.playButton).getVisibility());

		a.findViewById(R.id.shareButton).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(VOICE, next.getStringExtra("voice_path"));
		assertEquals("101", next.getStringExtra("backtrack_id"));
		assertTrue(next.getBooleanExtra("should_upload", false));
	}

	@Test
	public void backtrackPlaysThreeSecondsPastTheVoice() throws InterruptedException {
		PreviewActivity a = open(TRACK);
		a.findViewById(R.id.playButton).performClick();
		// 2100 ms is past the 2000 ms voice, so the voice completes while the 10000 ms backtrack
		// is still playing.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals(State.PLAYBACK_COMPLETED, players.get(0).getState());
		assertEquals(State.STARTED, players.get(1).getState());
		// The 3 s wait runs on a java.util.Timer, in real time.
		long deadline = System.currentTimeMillis() + 10000;
		while (players.get(1).getState() != State.END && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(State.END, players.get(0).getState());
		assertEquals(State.END, players.get(1).getState());
	}

	@Test
	public void withoutBacktrackOnlyTheVoicePlaysAndItsEndStops() {
		PreviewActivity a = open("");
		a.findViewById(R.id.playButton).performClick();
		assertEquals(State.STARTED, players.get(0).getState());
		// Both players are still created; the second never gets a source, so it stays IDLE.
		assertEquals(State.IDLE, players.get(1).getState());

		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals(State.END, players.get(0).getState());
		// the unused backtrack player is released too
		assertEquals(State.END, players.get(1).getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.playButton).getVisibility());
	}
}
