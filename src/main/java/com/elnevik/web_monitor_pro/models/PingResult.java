package com.elnevik.web_monitor_pro.models;

/**
 * One ping: the url asked, the uid of its stored row and whether it answered.
 */
public class PingResult {

    private String url;
    /**
     * An int here, while DbConnector hands uids out as decimal text.
     */
    private int uid;
    /**
     * false until a PingRequest sets it.
     */
    private boolean success;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
