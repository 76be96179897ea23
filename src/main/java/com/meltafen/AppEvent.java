/*
 * Asks the platform's /Event/Data endpoint for one event and turns the JSON "Data" object into a
 * map. The request runs on comm's background thread. Parsing happens in that thread's callback,
 * and the listener is then posted to the main thread. The listener receives either onSuccess with
 * the map or onError, exactly once per getData call.
 */
package com.meltafen;

import android.content.Context;
import android.util.Log;

import com.meltafen.utils.PlatformAPI;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>平台活动数据</p>
 * Fetches an event's data ({"Code":1,"Data":{...}}) from the platform; the listener runs on the
 * main thread.
 */
public class AppEvent {
    private Context mContext;

    public AppEvent(Context context) {
        mContext = context;
    }

    public void getData(String eventId, final OnAppEventListener listener) {
        // Builds the request from the domain in AppConfig, the URL-encoded event id and the
        // platform parameters that follow.
        String url = AppConfig.init().getAPIDomain() + "/Event/Data?EventId=";
        try {
            // If encoding throws, the exception is ignored and the URL carries no event id.
            url += URLEncoder.encode(eventId, "utf-8");
        } catch (Exception e) {
        }
        url += new PlatformAPI(mContext).getConfigString();
        comm.Http_GET(url, new GMInterface.HttpCallback() {
            @Override
            public void Result(boolean success, String msg) {
                Map<String, Object> data = null;
                try {
                    // Parsing comes before the success check, so a body that is not JSON throws,
                    // gets logged, and leaves data null.
                    JSONObject json = new JSONObject(msg);
                    // Both HTTP 200 and a positive "Code" are needed; for example, Code 0 with
                    // status 200 still ends in onError.
                    if (success && json.getInt("Code") > 0) {
                        JSONObject item = json.getJSONObject("Data");
                        data = new HashMap<>();
                        Iterator<String> keys = item.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Values keep their JSON types, such as Integer, String or a nested
                            // JSONObject.
                            data.put(key, item.get(key));
                        }
                    }
                } catch (Exception e) {
                    Log.e("AppEvent", "=== SDK Log ===: " + e.getMessage());
                }
                // A copy in a final variable, so the anonymous callback below can read it.
                final Map<String, Object> _data = data;
                // The listener always runs on the main thread, whichever path set data.
                comm.postMainThread(new GMInterface.MainThreadCallback() {
                    @Override
                    public void run() {
                        if (_data != null) {
                            listener.onSuccess(_data);
                        } else {
                            listener.onError();
                        }
                    }
                });
            }
        });
    }

    public interface OnAppEventListener {
        void onSuccess(Map<String, Object> data);

        void onError();
    }
}
