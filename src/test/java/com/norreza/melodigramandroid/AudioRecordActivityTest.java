/*
 * Drives AudioRecordActivity with touch events under Robolectric while the shadow AudioRecord is
 * fed a generated tone. It checks what a take leaves behind: the preview Intent and its extras,
 * the MP3 file, and the gram id, link and thumbnail in MyApplication. CURRENT_TIME is fixed at
 * 1234, so the voice file is always files/1234.mp3. The take helper performs one long press
 * lasting half a second of samples, and mp3Seconds measures the recording by walking its frame
 * headers.
 */
package com.norreza.melodigramandroid;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.norreza.melodigramandroid.stub.AppServer;
import com.norreza.melodigramandroid.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A long press records the microphone to an MP3, release opens the preview. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordActivityTest {

	/** Samples handed to the recorder so far: a 440 Hz tone at 44.1 kHz. */
	private final AtomicInteger fed = new AtomicInteger();

	@Before
	public void setUp() {
		AppPreferences.CURRENT_TIME = 1234L;
		AppPreferences.CURRENT_IMAGE_PATH = "/nowhere/pic.png";
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int off, int n, boolean blocking) {
				for (int i = 0; i < n; i++) {
					// An amplitude of 8000 keeps the tone well inside the 16-bit range, and each
					// sample moves the shared count on by one.
					a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * fed.getAndIncrement() / 44100));
				}
				return n;
			}
		});
	}

	/** Long press on the record button, lets half a second of samples in, releases. */
	private void take(AudioRecordActivity a) throws InterruptedException {
		View button = a.findViewById(R.id.record_btn);
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Idling past the long-press timeout lets the long press fire, and that starts the take.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		// 22050 samples are half a second at 44100 per second.
		int until = fed.get() + 22050;
		long deadline = System.currentTimeMillis() + 20000;
		// The count grows while this thread sleeps, so the reads happen on another thread. The 20
		// s deadline keeps a stalled recorder from hanging the test.
		while (fed.get() < until && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, 5, 5, 0));
		// The translate animation (500 ms) opens the preview when it ends.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Seconds of sound in an MPEG-1/2 Layer III stream, asserting that it is frames only. */
	static double mp3Seconds(byte[] b) {
		// Layer III bitrates in kbps, indexed by the four-bit bitrate field, for MPEG-1 and for
		// MPEG-2; index 15 is not listed.
		int[] kbps1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		int[] kbps2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
		int[] rates = {44100, 48000, 32000};
		double seconds = 0;
		int p = 0;
		while (p < b.length) {
			// 0xFF together with the mask checks the sync bits and Layer III, so any other byte,
			// such as a tag, fails the assertion.
			assertTrue("frame header at " + p, (b[p] & 0xFF) == 0xFF && (b[p + 1] & 0xE6) == 0xE2);
			boolean mpeg1 = (b[p + 1] & 0x18) == 0x18;
			// Shifting a signed byte carries its sign, and & 15 clears it, so the index always
			// stays in 0..15.
			int kbps = (mpeg1 ? kbps1 : kbps2)[(b[p + 2] >> 4) & 15];
			// MPEG-2 frames use half the MPEG-1 rates, e.g. index 0 gives 22050 Hz.
			int rate = rates[(b[p + 2] >> 2) & 3] / (mpeg1 ? 1 : 2);
			// Frame length in bytes plus the padding bit, e.g. MPEG-1 at 128 kbps and 44100 Hz
			// gives 144000*128/44100 = 417, or 418 when padded.
			p += (mpeg1 ? 144000 : 72000) * kbps / rate + ((b[p + 2] >> 1) & 1);
			// A frame holds 1152 samples in MPEG-1 and 576 in MPEG-2, so at 44100 Hz each frame
			// adds about 0.026 s.
			seconds += (mpeg1 ? 1152.0 : 576.0) / rate;
		}
		return seconds;
	}

	@Test
	public void longPressRecordsVoiceAndReleaseOpensPreview() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("backtrack", "/tracks/101.mp3")
				.putExtra("backtrack_id", "101");
		AudioRecordActivity a = Robolectric.buildActivity(AudioRecordActivity.class, intent).setup().get();
		take(a);

		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
		String voice = a.getFilesDir() + "/1234.mp3";
		assertEquals(voice, next.getStringExtra("voice_path"));
		assertEquals("/tracks/101.mp3", next.getStringExtra("backtrack"));
		assertEquals("101", next.getStringExtra("backtrack_id"));
		assertTrue(AudioRecordActivity.isAlready_recorded());
		// Every sample fed was encoded: the frames hold as much sound (plus encoder padding).
		assertEquals(fed.get() / 44100.0, mp3Seconds(Files.readAllBytes(new File(voice).toPath())), 0.1);
	}

	@Test
	public void aTakeEndsWhenTheScreenIsLeftAndATapAfterRecordsNothing() {
		ActivityController<AudioRecordActivity> controller = Robolectric.buildActivity(AudioRecordActivity.class).setup();
		AudioRecordActivity a = controller.get();
		View button = a.findViewById(R.id.record_btn);
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		// Pausing while the button is still held has to end the take; resume brings the screen
		// back for the tap.
		controller.pause().resume();

		long tap = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Down and up at the same instant is shorter than the long-press timeout, so no take
		// starts.
		button.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Neither the interrupted take nor the tap opened the preview.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void newTakeOverSavedGramVoiceClearsAndRequestsGramId() throws Exception {
		AudioRecordActivity a = Robolectric.buildActivity(AudioRecordActivity.class).setup().get();
		String voice = a.getFilesDir() + "/1234.mp3";
		// An empty file at the take's voice path, so a voice file already exists before the first
		// take.
		new FileOutputStream(voice).close();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Connectivity.isOnline reports offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		MyApplication.setGram_id("old");

		// A voice file that no gram holds: the gram id stays.
		take(a);
		assertEquals("old", MyApplication.getGram_id());

		// Stores a gram whose voice is this file, so the next take records over a saved gram's
		// voice.
		ServerTestSupport.insertGram(a, null, null, "/nowhere/pic.png", voice, "pw", 0);
		MyApplication.setMelodigram_url("url");
		MyApplication.setThumbnail("thumb");

		// Offline: the saved gram's id, link and thumbnail go, and none is asked for.
		take(a);
		assertNull(MyApplication.getGram_id());
		assertNull(MyApplication.getMelodigram_url());
		assertNull(MyApplication.getThumbnail());

		// Online: a new id is asked for.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AppServer server = ServerTestSupport.startServer(ServerTestSupport.CATALOGUE);
		try {
			take(a);
			// The id arrives asynchronously, so the test polls until it is set.
			ServerTestSupport.waitFor(() -> MyApplication.getGram_id() != null);
			assertNotNull(MyApplication.getGram_id());
			// The link is the server's base URL, then /g/, then the new id.
			assertEquals(server.baseUrl() + "/g/" + MyApplication.getGram_id(),
					MyApplication.getMelodigram_url());
		} finally {
			// The server is stopped even when an assertion fails.
			ServerTestSupport.stopServer(server);
		}
	}
}
