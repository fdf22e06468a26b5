/*
 * Wraps one private SharedPreferences file holding Twitter credentials, a Facebook flag and the
 * last background color and sequence step, plus a static helper that launches an activity. The
 * constructor reads the file name and most keys from string resources, so an instance must be
 * built from a Context that can resolve them before any getter or setter is used. Every setter
 * writes through the one shared editor and commits at once, so the value is stored when the setter
 * returns.
 */
package com.norreza.melodigramandroid.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.norreza.melodigramandroid.R;

public class AppPreferences {



    private String mPreferences;
    private SharedPreferences mSharedPrefs;
    /**
     * One editor for the object's whole life; puts collect in it until the next commit, and every
     * setter commits right after its put.
     */
    private SharedPreferences.Editor mPrefsEditor;
    private Context mContext;
    private String mPreferenceTwitterUserId;
    private String mPreferenceTwitterToken;
    private String mPreferenceTwitterTokenSecret;



    private String mPreferenceLastRed;
    private String mPreferenceLastGreen;
    private String mPreferenceLastBlue;
    private String mPreferenceLastSequence;

    /**
     * This key is used as written, not read from resources like the other keys.
     */
    public static String IS_IN_FACEBOOK = "is_in_facebook";



    public static String CURRENT_IMAGE_PATH = "";
    public static String CURRENT_IMAGE_NAME = "";
    public static long CURRENT_TIME = 0;

    /**
     * Defaults returned when no background color has been stored: red 255, green 0, blue 0, at
     * sequence step 1.
     */
    public static int FIRST_RED = 255;
    public static int FIRST_GREEN = 0;
    public static int FIRST_BLUE = 0;
    public static int FIRST_SEQUENCE = 1;


    public AppPreferences(Context context) {

        mContext = context;
        mPreferences = context.getResources().getString(R.string.preferences);
        mSharedPrefs = context.getSharedPreferences(mPreferences, Context.MODE_PRIVATE);
        mPrefsEditor = mSharedPrefs.edit();
        mPreferenceTwitterUserId = context.getResources().getString(R.string.preferences_twitter_user_id);
        mPreferenceTwitterToken = context.getResources().getString(R.string.preferences_twitter_token);
        mPreferenceTwitterTokenSecret = context.getResources().getString(R.string.preferences_twitter_token_secret);

        //Background
        mPreferenceLastRed = context.getResources().getString(R.string.preferences_last_red);
        mPreferenceLastGreen = context.getResources().getString(R.string.preferences_last_green);
        mPreferenceLastBlue = context.getResources().getString(R.string.preferences_last_blue);
        mPreferenceLastSequence = context.getResources().getString(R.string.preferences_last_sequence);
    }

    public void setAccessToken(String token) {
        mPrefsEditor.putString(mPreferenceTwitterToken, token);
        mPrefsEditor.commit();
    }

    public void setAccessTokenSecret(String token) {
        mPrefsEditor.putString(mPreferenceTwitterTokenSecret, token);
        mPrefsEditor.commit();
    }

    public String getAccessToken() {
        // Returns an empty string until setAccessToken has stored a value; the secret getter below
        // behaves the same way.
        return mSharedPrefs.getString(mPreferenceTwitterToken, "");
    }

    public String getAccessTokenSecret() {
        return mSharedPrefs.getString(mPreferenceTwitterTokenSecret, "");
    }

    public void setTwitterUserId(long userId) {
        mPrefsEditor.putLong(mPreferenceTwitterUserId, userId);
        mPrefsEditor.commit();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of cls in the
     * current task before that activity is shown.
     */
    public static void startActivity(Context context, Class<?> cls, Bundle extras) {

        Intent intent = new Intent(context, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Null extras are allowed and add nothing to the intent.
        if (extras != null)
            intent.putExtras(extras);

        context.startActivity(intent);
    }



    public void setIsUserInFacebook(boolean value) {

        mPrefsEditor.putBoolean(IS_IN_FACEBOOK, value);
        mPrefsEditor.commit();
    }



    public int getLastRed() {

        // Falls back to FIRST_RED when nothing is stored, so the background starts at pure red;
        // the green, blue and sequence getters fall back the same way.
        return mSharedPrefs.getInt(mPreferenceLastRed, FIRST_RED);
    }
    public void setLastRed(int r) {

        mPrefsEditor.putInt(mPreferenceLastRed, r);
        mPrefsEditor.commit();
    }

    public int getLastGreen() {
        return mSharedPrefs.getInt(mPreferenceLastGreen, FIRST_GREEN);
    }
    public void setLastGreen(int g) {
        mPrefsEditor.putInt(mPreferenceLastGreen, g);
        mPrefsEditor.commit();
    }

    public int getLastBlue() {
        return mSharedPrefs.getInt(mPreferenceLastBlue, FIRST_BLUE);
    }

    public void setLastBlue(int b) {
        mPrefsEditor.putInt(mPreferenceLastBlue, b);
        mPrefsEditor.commit();
    }

    public int getLastSequence() {
        return mSharedPrefs.getInt(mPreferenceLastSequence, FIRST_SEQUENCE);
    }

    public void setLastSequence(int sequence) {
        mPrefsEditor.putInt(mPreferenceLastSequence, sequence);
        mPrefsEditor.commit();
    }

}
