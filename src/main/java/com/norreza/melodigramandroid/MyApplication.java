/*
 * Runs once per process: it initialises the Parse SDK from string resources, builds absolute image
 * and audio directories under the app's internal files directory, and keeps the application
 * context in a static field. It also resets the saved background colour and sequence to their
 * first values, so each process starts the scrolling background from the beginning. The rest are
 * static getters and setters that other code reads as process-wide settings, including mutable
 * current melodigram URL, id and thumbnail values.
 */
package com.norreza.melodigramandroid;

import android.app.Application;
import android.content.Context;

import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.ws.JSONParser;
import com.parse.Parse;

public class MyApplication extends Application {

	private final static String FOLDER_MELODYGRAM = "Melodigram";

	private final static String FOLDER_MELODYGRAM_IMAGE = FOLDER_MELODYGRAM
			+ "/images";

	private final static String FOLDER_MELODYGRAM_AUDIO = FOLDER_MELODYGRAM
			+ "/audio" + "/";

	private final static String URL_MELODYGRAM = "https://app-host.example/download.json/";

	private final static String EXTENSION_IMAGE = ".png";

	/**
	 * Empty until onCreate runs, so a path built from it before then, such as the image path plus
	 * an id plus .png, is relative.
	 */
	private static String PATH_MELODYGRAM_IMAGE = "";

	/**
	 * Held only in memory: null until set and lost when the process ends.
	 */
	private static String app_melodigram_url = null;
	private static String app_gram_id = null;
	private static String app_thumbnail = null;
	private static String app_voice_prev = null;

	private static String PATH_MELODYGRAM_AUDIO = "";

	private final static String EXTENSION_AUDIO = ".mp3";

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();

		// parse SDK setup
		Parse.initialize(this,
				getResources().getString(R.string.PARSE_APPLICATION_ID),
				getResources().getString(R.string.PARSE_CLIENT_KEY));

		// getFilesDir() is app-private internal storage, so these folders sit under the app's own
		// files directory.
		PATH_MELODYGRAM_IMAGE = getFilesDir() + "/" + FOLDER_MELODYGRAM_IMAGE
				+ "/";

		PATH_MELODYGRAM_AUDIO = getFilesDir() + "/" + FOLDER_MELODYGRAM_AUDIO
				+ "/";

		setContext(getApplicationContext());

		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		appPreferences.setLastRed(AppPreferences.FIRST_RED);
		appPreferences.setLastGreen(AppPreferences.FIRST_GREEN);
		appPreferences.setLastBlue(AppPreferences.FIRST_BLUE);
		appPreferences.setLastSequence(AppPreferences.FIRST_SEQUENCE);

	}

	public static String getFolderMelodygram() {
		return FOLDER_MELODYGRAM;
	}

	public static String getFOLDER_MELODYGRAM_IMAGE() {
		return FOLDER_MELODYGRAM_IMAGE;
	}

	public static String getFOLDER_MELODYGRAM_AUDIO() {
		return FOLDER_MELODYGRAM_AUDIO;
	}

	/**
	 * Not a plain getter: the constant goes through JSONParser.serverUrl and that result is
	 * returned.
	 */
	public static String getURL_MELODYGRAM() {
		return JSONParser.serverUrl(URL_MELODYGRAM);
	}

	public static String getPATH_MELODYGRAM_IMAGE() {
		return PATH_MELODYGRAM_IMAGE;
	}

	public static String getEXTENSION_IMAGE() {
		return EXTENSION_IMAGE;
	}

	public static String getMelodigram_url() {
		return app_melodigram_url;
	}

	public static void setMelodigram_url(String melodigram_url) {
		MyApplication.app_melodigram_url = melodigram_url;
	}

	public static String getGram_id() {
		return app_gram_id;
	}

	public static void setGram_id(String gram_id) {
		MyApplication.app_gram_id = gram_id;
	}

	public static String getThumbnail() {
		return app_thumbnail;
	}

	public static void setThumbnail(String thumbnail) {
		MyApplication.app_thumbnail = thumbnail;
	}

	public static String getPATH_MELODYGRAM_AUDIO() {
		return PATH_MELODYGRAM_AUDIO;
	}

	public static String getEXTENSION_AUDIO() {
		return EXTENSION_AUDIO;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * An instance method writing a static field; getContext() returns null until onCreate has
	 * called this.
	 */
	public void setContext(Context context) {
		MyApplication.context = context;
	}

}
