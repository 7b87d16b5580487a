package com.elnevik.web_monitor_pro.requests;

import android.content.Context;

import com.elnevik.web_monitor_pro.models.PingResult;
import com.elnevik.web_monitor_pro.utils.URLBasic;
import com.octo.android.robospice.request.SpiceRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Asks the url of a PingResult; it succeeds when the answer, after redirects, is HTTP 200. Any
 * failure is reported as an unsuccessful ping, never thrown.
 */
public class PingRequest extends SpiceRequest<PingResult> {

    /**
     * This same object is filled in and returned, so the caller's instance carries the outcome.
     */
    private final PingResult pingResult;

    public PingRequest(Context context, PingResult pingResult) {
        super(PingResult.class);
        this.pingResult = pingResult;
    }

    @Override
    public PingResult loadDataFromNetwork() {
        try {
            HttpResponse response = URLBasic.getClient().execute(new HttpGet(pingResult.getUrl()));
            pingResult.setSuccess(response.getStatusLine().getStatusCode() == 200);
            // Consuming the body returns the connection to the shared pool.
            EntityUtils.consumeQuietly(response.getEntity());
        } catch (Exception e) {
            // A bad url and network errors alike end up here, so RoboSpice never sees a failure.
            pingResult.setSuccess(false);
        }
        return pingResult;
    }
}
