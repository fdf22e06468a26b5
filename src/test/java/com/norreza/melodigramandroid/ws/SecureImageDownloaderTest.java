/*
 * Starts the AppServer over the test catalogue, then fetches one of its pictures through
 * SecureImageDownloader.getStreamFromNetwork and compares the bytes with the file on disk. It then
 * asks for a name the catalogue lacks. The URL built from MyApplication.getURL_MELODYGRAM() must
 * reach that server for the bytes to match. tearDown stops the server even when an assertion
 * fails.
 */
package com.norreza.melodigramandroid.ws;

import com.norreza.melodigramandroid.MyApplication;
import com.norreza.melodigramandroid.ServerTestSupport;
import com.norreza.melodigramandroid.stub.AppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

/** The image loader's network fetch through JSONParser's client. */
@RunWith(RobolectricTestRunner.class)
public class SecureImageDownloaderTest {

	private AppServer server;

	@After
	public void tearDown() {
		ServerTestSupport.stopServer(server);
	}

	@Test
	public void returnsAServedPictureAndThrowsForAMissingOne() throws Exception {
		server = ServerTestSupport.startServer(ServerTestSupport.CATALOGUE);
		SecureImageDownloader downloader = new SecureImageDownloader(RuntimeEnvironment.getApplication());

		InputStream in = downloader.getStreamFromNetwork(MyApplication.getURL_MELODYGRAM() + "rain_walk.png", null);
		byte[] expected = Files.readAllBytes(new File(ServerTestSupport.CATALOGUE, "rain_walk.png").toPath());
		assertArrayEquals(expected, in.readAllBytes());
		in.close();

		try {
			// The missing name must end in an IOException; fail runs only if nothing is thrown.
			downloader.getStreamFromNetwork(MyApplication.getURL_MELODYGRAM() + "missing.png", null);
			fail("a missing picture must throw");
		} catch (IOException expectedFailure) {
		}
	}
}
