/*
 * Shared helpers for tests that need the network or the app's data. They start a local server and
 * point the melodigram.server system property at it, and they poll the main looper until
 * background work shows its result. They also copy or insert the files and gram rows that the
 * screens read. startServer and answering set the property and stopServer clears it, so a test
 * that starts a server must stop it or later tests reach a dead address.
 */
package com.norreza.melodigramandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norreza.melodigramandroid.model.db.Grams;
import com.norreza.melodigramandroid.stub.AppServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The server stand-in for tests (the app pointed at it) and waiting for background work. */
public class ServerTestSupport {

	/**
	 * A relative path, resolved against the directory the tests run in.
	 */
	public static final File CATALOGUE = new File("stubs/data/backtracks");

	public static AppServer startServer(File catalogue) throws Exception {
		AppServer server = AppServer.start(catalogue);
		System.setProperty("melodigram.server", server.baseUrl());
		return server;
	}

	public static void stopServer(AppServer server) {
		System.clearProperty("melodigram.server");
		server.stop();
	}

	/** A loopback server that answers every request with this JSON, the app pointed at it. */
	public static HttpServer answering(String json) throws IOException {
		// Port 0 asks the system for a free port, which is read back below for the property.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			// The length sent is the byte count of the UTF-8 body, which can differ from the
			// string's length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("melodigram.server", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Wall-clock limit of 20 s; the looper is idled before each sleep so posted callbacks can
		// make the condition true.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** A copy of a catalogue file under the app's files dir, as the app keeps its pictures and voices. */
	public static String appFile(Context context, String catalogueName, String name) throws Exception {
		File file = new File(context.getFilesDir(), name);
		// Files.copy fails when the target exists, so each name can be made only once per test.
		Files.copy(new File(CATALOGUE, catalogueName).toPath(), file.toPath());
		return file.getPath();
	}

	/** Inserts a gram row as ShareActivity saves it. */
	public static void insertGram(Context context, String gramId, String url, String image, String voice,
			String password, int uploaded) {
		ContentValues values = new ContentValues();
		values.put("grams_backtrack_id", "101");
		values.put("grams_created_date", "01.06.2015");
		values.put("grams_gram_id", gramId);
		values.put("grams_gram_url", url);
		values.put("grams_image_path", image);
		values.put("grams_voice_path", voice);
		values.put("grams_password", password);
		values.put("grams_uploaded", uploaded);
		context.getContentResolver().insert(Grams.CONTENT_URI, values);
	}

	/** A cursor on the first grams row whose column holds this value, or null. */
	public static Cursor gram(Context context, String column, String value) {
		Cursor c = context.getContentResolver().query(Grams.CONTENT_URI, null, column + " = ?",
				new String[] { value }, null);
		// No matching row gives null; a non-null cursor is already on the first match.
		return c.moveToFirst() ? c : null;
	}
}
