package com.elnevik.web_monitor_pro.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.SchemeRegistryFactory;

import java.net.ProxySelector;

/**
 * The HTTP client that every screen shares. It routes through the JVM's proxy settings, and its
 * pool is large enough that answers whose body is left unread never make later requests wait.
 */
public class URLBasic {

    private static final int MAX_CONNECTIONS = 1000;
    private static HttpClient client = null;

    /**
     * synchronized, so concurrent first calls still build a single client.
     */
    public static synchronized HttpClient getClient() {
        if (client == null) {
            PoolingClientConnectionManager pool = new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault());
            pool.setMaxTotal(MAX_CONNECTIONS);
            // Per route equals total, so one host may use the whole pool.
            pool.setDefaultMaxPerRoute(MAX_CONNECTIONS);
            DefaultHttpClient shared = new DefaultHttpClient(pool);
            // The default selector is taken once here and asked on each request.
            shared.setRoutePlanner(new ProxySelectorRoutePlanner(pool.getSchemeRegistry(), ProxySelector.getDefault()));
            client = shared;
        }
        return client;
    }
}
