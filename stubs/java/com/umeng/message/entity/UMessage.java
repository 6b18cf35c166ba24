// Stand-in for the Umeng push and analytics SDK (com.umeng): its servers are not served here, so it only keeps state and logs.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A push message parsed from its JSON form. */
public class UMessage {
    public String msg_id;
    public String display_type;
    public String custom;
    public String title;
    public String text;
    public Map<String, String> extra;

    public UMessage(JSONObject json) throws JSONException {
        msg_id = json.getString("msg_id");
        display_type = json.optString("display_type");
        JSONObject body = json.optJSONObject("body");
        if (body != null) {
            custom = body.optString("custom");
            title = body.optString("title");
            text = body.optString("text");
        } else {
            custom = "";
            title = "";
            text = "";
        }
        extra = new HashMap<String, String>();
        JSONObject extraJson = json.optJSONObject("extra");
        if (extraJson != null) {
            Iterator<String> keys = extraJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                extra.put(key, String.valueOf(extraJson.get(key)));
            }
        }
    }
}
