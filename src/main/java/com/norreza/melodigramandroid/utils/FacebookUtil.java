/*
 * Handles the Facebook side: opening or reusing the SDK's active session, showing a configured
 * page in the Facebook app or a web view, and checking a /me/likes response for that page. The
 * constructor must run first. It loads the app and page ids from resources into static fields,
 * which createSession and both page URLs depend on, then makes sure an active session exists.
 * onClickRequest opens the page when the session is open and otherwise starts a read login,
 * setting pendingRequest. sendMeLikesRequest clears that flag and stores the likes in response for
 * userClickedInLikeButton to scan.
 */
package com.norreza.melodigramandroid.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.norreza.melodigramandroid.FacebookWebActivity;
import com.norreza.melodigramandroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtil {

    private Activity activity;
    public static final String PENDING_REQUEST_BUNDLE_KEY = "com.facebook.samples.graphapi:PendingRequest";
    /**
     * Static, so each new instance's getStrings overwrites the values that every instance reads.
     */
    public static String APP_ID;

    private static String ID_FUN_PAGE = "";

    private static String URL_TO_APP_FUN_PAGE = "";
    public static String URL_TO_WEB_FUN_PAGE = "";
    private Response response;
    private AppPreferences mAppPreferences;


    /**
     * Set by openSession and onClickRequest; getSession reads the SDK's active session directly
     * instead.
     */
    Session session;
    boolean pendingRequest;


    public FacebookUtil(Activity activity) {
        this.activity = activity;
        mAppPreferences = new AppPreferences(activity);
        getStrings();
        openSession();
    }

    private void getStrings() {

        APP_ID = activity.getResources().getString(R.string.facebook_app_id);

        ID_FUN_PAGE = activity.getResources().getString(R.string.facebook_fun_page_id);
        URL_TO_APP_FUN_PAGE = "fb://profile/" + ID_FUN_PAGE;
        URL_TO_WEB_FUN_PAGE = "https://www.facebook.com/" + ID_FUN_PAGE;

    }

    //Use the active session or create a new one
    public void openSession() {
        session = createSession();
        com.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

    }

    public void onClickRequest() {
        session = Session.getActiveSession();
        // Expects the SDK to have an active session, which the constructor's createSession sets.
        if (session.isOpened()) {
            openFacebookFunPageWithWebView();
        } else {
            Session.StatusCallback statusCallback = new Session.StatusCallback() {

                public void call(Session session, SessionState state, Exception exception) {
                    // Only failures are handled here: a dialog is shown and a new session replaces
                    // the failed one. Success does nothing in this callback, so pendingRequest
                    // stays true for the caller to check through isPendingRequest.
                    if (exception != null) {

                        Dialogs.showDialog(activity,
                                activity.getResources().getString(R.string.info),
                                activity.getResources().getString(R.string.login_failed_dialog_title));
                        FacebookUtil.this.session = createSession();
                    }
                }
            };

            // Set before openForRead, so the flag is already true when the status callback fires.
            pendingRequest = true;
            session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
        }

    }

    public void sendMeLikesRequest(Context context) {
        pendingRequest = false;

        // Null parameters send the GET with no extra query fields.
        Request likesRequest = new Request(Session.getActiveSession(), "/me/likes", null, HttpMethod.GET,
                new Request.Callback() {
                    public void onCompleted(Response response) {
                        //Log the response
                        System.out.println("me/like \n" + response);
                        FacebookUtil.this.response = response;
                    }
                });
        // Blocks until the request and its callback have finished, so getResponse returns this
        // result as soon as the call returns. Because it blocks on the network, it belongs off the
        // main thread unless StrictMode allows such calls.
        likesRequest.executeAndWait();
    }

    public Intent getOpenFacebookIntent(Context context) {

        try {
            // getPackageInfo throws when the package is absent, and any exception falls back to
            // the web URL. The method only builds the Intent; the caller must start it.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TO_APP_FUN_PAGE));
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TO_WEB_FUN_PAGE));
        }
    }

    private Session createSession() {
        Session session = Session.getActiveSession();

        // A closed session cannot be reopened, so a null or closed one is replaced by a new
        // session for APP_ID, which is then made the active one.
        if((session == null) || session.getState().isClosed()) {
            session = new Session.Builder(this.activity).setApplicationId(APP_ID).build();

            Session.setActiveSession(session);
        }

        return session;
    }

    /**
     * Checks only the "data" array of this one response for ID_FUN_PAGE. A failed request or a
     * JSONException yields false.
     */
    public boolean userClickedInLikeButton(Response response) {

        boolean userClicked = false;

        GraphObject go = response.getGraphObject();
        // A failed request carries an error and no graph object.
        if (go == null) {
            return userClicked;
        }
        JSONObject innerJSONObject = go.getInnerJSONObject();
        JSONArray arr;
        try {
            arr = innerJSONObject.getJSONArray("data");
            for (int i=0; i<arr.length(); i++)
            {
                JSONObject jo = arr.getJSONObject(i);
                // An entry without an id throws JSONException, which ends the scan with false even
                // if a later entry would match.
                if (jo.getString("id").equals(ID_FUN_PAGE)) {
                    userClicked = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userClicked;
    }

    public Session getSession() {
        return Session.getActiveSession();
    }

    public boolean isPendingRequest() {
        return pendingRequest;
    }

    public void setPendingRequest(boolean pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    public Response getResponse() {
        return response;
    }

    public void openFacebookFunPageWithWebView() {
        PackageManager packageManager = activity.getPackageManager();
        try {
            // Same installed-app test as getOpenFacebookIntent, but here the activity is started
            // directly.
            packageManager.getPackageInfo("com.facebook.katana", 0);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TO_APP_FUN_PAGE)));
        } catch (PackageManager.NameNotFoundException e) {
            //Facebook app not installed: open the page in a web view
            OpenWebViewTask openFacebookPage = new OpenWebViewTask();
            openFacebookPage.execute();
        }

        // Runs on both paths, possibly before the web activity appears, because the task runs
        // asynchronously.
        mAppPreferences.setIsUserInFacebook(true);
    }

    private class OpenWebViewTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute, both on the main thread. The
         * background step only starts FacebookWebActivity, so the dialog stays up only briefly.
         */
        ProgressDialog pd = new ProgressDialog(activity);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage(activity.getResources().getString(R.string.loading_data));
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Intent i = new Intent(activity, FacebookWebActivity.class);
            // Passes the web URL under FacebookWebActivity's FACEBOOK_LIKE_US_URL key.
            i.putExtra(FacebookWebActivity.FACEBOOK_LIKE_US_URL, URL_TO_WEB_FUN_PAGE);
            activity.startActivity(i);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pd.dismiss();
        }

    }

}
