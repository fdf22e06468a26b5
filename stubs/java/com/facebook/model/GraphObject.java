/*
 * A stand-in for the Facebook SDK 3 interface com.facebook.model.GraphObject: a Graph API
 * answer as its JSON object.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    /**
     * The SDK interface also has getProperty, asMap and cast; only this accessor exists here.
     */
    JSONObject getInnerJSONObject();
}
