/*
 * Handles Twitter OAuth and a follow check through Twitter4J, keeping the client and the request
 * token in static fields that every instance shares. The constructor loads the consumer
 * credentials, the owner's screen name and the callback URL from resources, which authUrl and
 * isUserFollowingUs need. authUrl fetches a request token for the callback,
 * openAndShowTwitterOAuth starts TwitterWebActivity, and storeAccesToken saves an access token
 * through AppPreferences. isUserFollowingUs later rebuilds a client from those stored values.
 */
package com.norreza.melodigramandroid.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import com.norreza.melodigramandroid.R;
import com.norreza.melodigramandroid.TwitterWebActivity;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Aquí irán todos los métodos de Twitter salvo el de publicar los tweets.
 *
 */
public class TwitterUtil {

    // Credentials
    private static String TWITTER_CONSUMER_KEY;
    private static String TWITTER_CONSUMER_SECRET;

    private static String OWNER_SCREEN_NAME = null;

    // URLs
    public static String TWITTER_CALLBACK_URL;
    static final String URL_TWITTER_AUTH = "auth_url";
    public static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
    static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";

    //Information
    public static String TWITTER_OAUTH_URL = "authUrl";

    // Twitter
    private static Twitter twitter;
    private static RequestToken requestToken;
    private Activity activity;
    private AppPreferences mAppPreferences;

    public TwitterUtil(Activity activity) {
        this.activity = activity;
        getTwitterStrings();
        mAppPreferences = new AppPreferences(activity);
        // StrictMode exists from API 9. permitAll lifts its checks on the calling thread, so the
        // blocking network calls in authUrl and isUserFollowingUs are not flagged there, even on
        // the main thread.
        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    private void getTwitterStrings() {
        TWITTER_CONSUMER_KEY = activity.getResources().getString(R.string.twiteer_api_key);
        TWITTER_CONSUMER_SECRET = activity.getResources().getString(R.string.twiteer_api_secret);

        OWNER_SCREEN_NAME = activity.getResources().getString(R.string.owner_screen_name);

        TWITTER_CALLBACK_URL = activity.getResources().getString(R.string.twitter_callback_url);

    }

    public RequestToken authUrl() {

        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
        builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
        Configuration configuration = builder.build();
        TwitterFactory factory = new TwitterFactory(configuration);
        twitter = factory.getInstance();

        try {
            // On TwitterException the static requestToken keeps its previous value, which is null
            // if no call has succeeded.
            requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
        } catch (TwitterException e) {
            e.printStackTrace();
        }

        return requestToken;
    }

    public void storeAccesToken(AccessToken accessToken) {

        // Makes three separate commits, one per value.
        mAppPreferences.setTwitterUserId(accessToken.getUserId());
        mAppPreferences.setAccessToken(accessToken.getToken());
        mAppPreferences.setAccessTokenSecret(accessToken.getTokenSecret());
    }


    public boolean isUserFollowingUs() {

        boolean theUserIsFollowing = false;

        try {

            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
            builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
            Configuration configuration = builder.build();
            TwitterFactory factory = new TwitterFactory(configuration);
            // Passes empty strings when no token has been stored.
            twitter = factory.getInstance(new AccessToken(mAppPreferences.getAccessToken(), mAppPreferences.getAccessTokenSecret()));



            // Checks whether the signed-in account follows OWNER_SCREEN_NAME; any TwitterException
            // or IllegalStateException leaves the result false.
            Relationship relationship = twitter.showFriendship(twitter.getScreenName(), OWNER_SCREEN_NAME);

            if (relationship.isSourceFollowingTarget()) {
                theUserIsFollowing = true;
            }

        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (TwitterException e1) {
            e1.printStackTrace();
        }


        return theUserIsFollowing;
    }

    public void openAndShowTwitterOAuth() {
        OpenWebViewTask openTwitterOAuthPage = new OpenWebViewTask();
        openTwitterOAuthPage.execute();
    }

    /**
     * Returns the client last built by authUrl or isUserFollowingUs, or null before either has
     * run.
     */
    public Twitter getTwitter() {
        return twitter;
    }

    private class OpenWebViewTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd = new ProgressDialog(activity);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage(activity.getResources().getString(R.string.loading_twitter));
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Only starts TwitterWebActivity, so the progress dialog stays up only about as long
            // as that takes.
            Intent in = new Intent(activity, TwitterWebActivity.class);
            activity.startActivity(in);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pd.dismiss();
        }

    }


}
