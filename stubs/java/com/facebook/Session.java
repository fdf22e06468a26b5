/*
 * A stand-in for the Facebook SDK 3 class com.facebook.Session: only the members FacebookUtil
 * calls. There is no Facebook sign-in service here, so openForRead always reports a failed log-in.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class Session {

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private JSONObject graph;

    private Session() {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final SessionState getState() {
        return state;
    }

    /** No sign-in service answers here: the log-in fails and the callback hears so. */
    public final void openForRead(OpenRequest openRequest) {
        state = SessionState.CLOSED_LOGIN_FAILED;
        if (openRequest.callback != null) {
            openRequest.callback.call(this, state, new Exception("Log-in failed: no Facebook sign-in service here"));
        }
    }

    /**
     * Test-only (the SDK has no such member): opens this session as though a log-in had
     * succeeded. graph holds the Graph API's answers keyed by graph path, e.g. "/me/likes", as no
     * Graph server is here; null answers none.
     */
    public final void openWithGraph(JSONObject graph) {
        this.graph = graph;
        state = SessionState.OPENED;
    }

    JSONObject getGraph() {
        return graph;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {

        /**
         * The context is ignored, while the SDK's Builder keeps it for the session it builds.
         */
        public Builder(Context context) {
        }

        /** The application id names the app to a sign-in service; none is here to read it. */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static final class OpenRequest {

        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }
    }
}
