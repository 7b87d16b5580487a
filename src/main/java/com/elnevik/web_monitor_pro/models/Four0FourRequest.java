package com.elnevik.web_monitor_pro.models;

/**
 * One checked resource of the broken-link search: its path, mime type and HTTP code.
 */
public class Four0FourRequest {

    private String path;
    private String mime_type;
    /**
     * Kept as text, so the adapter compares it with "200" and shows it unchanged.
     */
    private String http_code;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public String getHttp_code() {
        return http_code;
    }

    public void setHttp_code(String http_code) {
        this.http_code = http_code;
    }
}
