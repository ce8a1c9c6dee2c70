/*
 * Builds an HttpsURLConnection from a URL, method and header map set through chained setters,
 * trusting only certificates from a BKS keystore loaded from the app's raw resources. Callers set
 * the URL, method and headers, call open() to get a configured but unconnected connection, then
 * call disconnect() when done.
 */
package com.elnotra.module.vpm.utils;

import android.content.Context;

import com.elnotra.module.vpm.R;
import com.elnotra.module.vpm.VideoPlayerModule;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpsRequest {

    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * Static, so a value passed to setConnectTimeout applies to every later open() in the process,
     * from any instance.
     */
    private static int connectTimeoutMs = 15000;
    private HttpsURLConnection connection;

    private String url;
    private String method;
    private Context context;
    private Map<String, String> headers = new HashMap<String, String>();
    private static final String TAG = "IcHttpsClient";

    public HttpsRequest(Context applicationContext) {
        // Keeps the application context, so holding a request does not keep an activity alive.
        this.context = applicationContext.getApplicationContext();
    }

    /**
     * Loads the keystore chosen by VideoPlayerModule, or the bundled cacerts resource when its id
     * is -1, and builds a TLS context whose trust managers accept only certificate chains anchored
     * in that keystore. Any failure becomes an AssertionError, an Error that open()'s catch of
     * Exception does not intercept.
     */
    private SSLContext createSslContext() {

        try {

            //Trust the server certificate stored as a BKS keystore in the raw resources
            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(
                    VideoPlayerModule.getCertificateResId() != -1
                            ? VideoPlayerModule.getCertificateResId()
                            : R.raw.cacerts);
            try {
                keyStore.load(in, VideoPlayerModule.getCertificatePwd() != null
                        ? VideoPlayerModule.getCertificatePwd().toCharArray()
                        : "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closed in finally so the resource stream is released even when loading fails.
                in.close();
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());

            //Init factory with the loaded keystore
            trustManagerFactory.init(keyStore);

            //Setting tls version with TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            return sslContext;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }


    public HttpsRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpsRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Requires setUrl and setMethod first. Returns the connection with method, timeouts, headers
     * and socket factory applied but not yet connected, or null after printing any exception.
     */
    public HttpsURLConnection open() {
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);

            connection.setDoInput(true);

            // Body output is enabled for every method other than GET, so POST callers can write to
            // getOutputStream.
            if (!"GET".equalsIgnoreCase(method)) {
                connection.setDoOutput(true);
            }

            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            SSLContext sslContext = createSslContext();
            // The custom socket factory makes this connection use the keystore-based trust instead
            // of the system default.
            connection.setSSLSocketFactory(sslContext.getSocketFactory());

            return connection;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setConnectTimeout(int connectTimeoutMs) {
        HttpsRequest.connectTimeoutMs = connectTimeoutMs;
    }

    public HttpsRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * Does nothing when open() never produced a connection; exceptions from disconnect are
     * swallowed.
     */
    public void disconnect() {
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception ignored) {

        }
    }
}
