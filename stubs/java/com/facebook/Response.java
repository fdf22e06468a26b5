/*
 * A stand-in for the Facebook SDK 3 class com.facebook.Response: a Graph object, or an error
 * (the SDK's getError returns a FacebookRequestError; here only its message).
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;
    private final String error;

    Response(GraphObject graphObject, String error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public final GraphObject getGraphObject() {
        return graphObject;
    }

    public final String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: "
                + (graphObject == null ? null : graphObject.getInnerJSONObject())
                + ", error: " + error + "}";
    }
}
