/*
 * Opens HttpURLConnection objects through OkHttp, using one shared client, or a copy of that
 * client with a proxy set.
 */
package com.elnotra.net;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class HttpConnectionFactoryImpl implements HttpConnections.ConnectionFactory {

    /**
     * Created once per factory and reused by every connection it opens.
     */
    protected OkHttpClient client;

    public HttpConnectionFactoryImpl() {
        client = new OkHttpClient();
    }

    @Override
    public HttpURLConnection createConnection(URL url) {
        // A new URL factory is made on each call, but all of them wrap the same client.
        OkUrlFactory urlFactory = new OkUrlFactory(client);
        return urlFactory.open(url);
    }

    @Override
    public HttpURLConnection createConnection(URL url, Proxy proxy) {
        // newBuilder copies the shared client's settings and shares its connection pool; only the
        // proxy differs.
        OkHttpClient proxyClient = client.newBuilder()
                              .proxy(proxy)
                              .build();
        OkUrlFactory urlFactory = new OkUrlFactory(proxyClient);
        return urlFactory.open(url);
    }
}
