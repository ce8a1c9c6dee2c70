package com.elnotra.net;

import a.v;
import a.w;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class HttpConnectionFactoryImpl implements HttpConnections.ConnectionFactory {

    protected v client;

    public HttpConnectionFactoryImpl() {
        client = new v();
    }

    @Override
    public HttpURLConnection createConnection(URL url) {
        w parser = new w(client);
        return parser.a(url);
    }

    @Override
    public HttpURLConnection createConnection(URL url, Proxy proxy) {
        v proxyClient = client.z()
                              .a(proxy)
                              .c();
        w parser = new w(proxyClient);
        return parser.a(url);
    }
}
