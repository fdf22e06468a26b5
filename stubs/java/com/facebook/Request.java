/*
 * A stand-in for the Facebook SDK 3 class com.facebook.Request. No Graph server is here: a
 * request without an open session completes with an error, and one with an open session is
 * answered from the graph a test gave the session (Session.openWithGraph), else with an error.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Request {

    private final Session session;
    private final String graphPath;
    private final Callback callback;

    /**
     * parameters and httpMethod are dropped here, while the SDK sends them with the request.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public final Response executeAndWait() {
        Response response;
        if (session == null || !session.isOpened()) {
            response = new Response(null, "No open session");
        } else {
            final JSONObject answer = session.getGraph() == null ? null : session.getGraph().optJSONObject(graphPath);
            if (answer == null) {
                response = new Response(null, "No Graph server here to answer " + graphPath);
            } else {
                response = new Response(new GraphObject() {
                    public JSONObject getInnerJSONObject() {
                        return answer;
                    }
                }, null);
            }
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
