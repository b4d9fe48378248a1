/*
 * Holds one tracked download: its DownloadManager id, source url, description and completion alert
 * text. It converts to and from a JSON object with the keys id, url, desc and alert, so a task
 * round-trips through JSON unchanged.
 */
package com.jalveto.download;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadTask {
    
    /**
     * The only non-final field, so it can be assigned after construction.
     */
    public long id;
    public final String url, desc, alert;
    
    public DownloadTask(long id, String url, String desc, String alert) {
        this.id = id;
        this.url = url;
        this.desc = desc;
        this.alert = alert;
    }
    
    /**
     * getLong and getString throw JSONException when a key is missing or has the wrong type.
     */
    public DownloadTask(JSONObject obj) throws JSONException {
        this.id = obj.getLong("id");
        this.url = obj.getString("url");
        this.desc = obj.getString("desc");
        this.alert = obj.getString("alert");
    }
    
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", this.id);
        obj.put("url", this.url);
        obj.put("desc", this.desc);
        obj.put("alert", this.alert);
        return obj;
    }

}
