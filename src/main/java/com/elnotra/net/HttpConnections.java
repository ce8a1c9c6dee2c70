/*
 * Declares ConnectionFactory, which creates an HttpURLConnection for a URL, with or without a
 * given Proxy.
 */
package com.elnotra.net;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class HttpConnections {

    public interface ConnectionFactory {
        HttpURLConnection createConnection(URL url);

        HttpURLConnection createConnection(URL url, Proxy proxy);
    }
}
