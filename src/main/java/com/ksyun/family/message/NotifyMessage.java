package com.ksyun.family.message;

import org.json.JSONObject;

/**
 * A pushed message: a JSON object with "msgType", "content" and "count". Text that is not such an
 * object is taken as the content itself.
 */
public class NotifyMessage {
    private String msgType;
    private String content;
    private int count;

    public NotifyMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            msgType = json.optString("msgType", null);
            content = json.optString("content", null);
            count = json.optInt("count");
        } catch (Exception e) {
            content = message;
        }
    }

    public String getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }

    public int getCount() {
        return count;
    }
}
