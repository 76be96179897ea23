// Stand-in for the Facebook SDK's GraphRequest (outside code that can't be had here): there is no Graph API
// here, so executeAsync answers on the main thread with {"id": <the token's user id>}.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters;
        mCallback = callback;
    }

    /**
     * Sends nothing; ignores path and parameters, answering only the user id.
     */
    public void executeAsync() {
        Log.i(TAG, "executeAsync " + mGraphPath + " " + mParameters);
        final JSONObject json = new JSONObject();
        try {
            json.put("id", mAccessToken.getUserId());
        } catch (JSONException e) {
            Log.e(TAG, "executeAsync: " + e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(() -> mCallback.onCompleted(new GraphResponse(json)));
    }
}
