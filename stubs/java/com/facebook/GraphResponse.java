// Stand-in for the Facebook SDK's GraphResponse (outside code that can't be had here): the JSON a graph request answered.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJson;

    GraphResponse(JSONObject json) {
        mJson = json;
    }

    public JSONObject getJSONObject() {
        return mJson;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: 200, graphObject: " + mJson + "}";
    }
}
