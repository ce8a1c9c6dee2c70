/*
 * Fetches one JPEG snapshot from a camera over HTTPS and returns its raw bytes. getSnapshot
 * validates and stores the arguments, then fetchSnapshot signs a time-stamped token, adds it as a
 * query parameter next to Basic authorization, and sends a GET through HttpsRequest. It copies the
 * body through a JpegFrameSource into a byte array. Non-200 replies become exceptions, and the
 * connection is released before each new request and again at the end.
 */
package com.elnotra.module.vpm.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.elnotra.module.vpm.SignatureUtils;
import com.elnotra.module.vpm.player.BaseVideoFragment;
import com.normetro.http.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class SnapshotFetcher {
    private static final String TAG = SnapshotFetcher.class.getName();

    private String url;
    private final Context context;
    private HttpsRequest httpRequest;
    private boolean debug;
    private String appName;
    private String username;
    private String password;
    private String login;


    public SnapshotFetcher(Context context) {
        this.context = context;
        ApplicationInfo info = context.getApplicationInfo();
        // Verbose logging follows whether the app is built debuggable.
        debug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }


    /**
     * The timestamp is the current time shifted by BaseVideoFragment.initialDelay, and the
     * signature covers app name, login and that timestamp; the result has the form
     * app=A;login=L;ts=T;sig=S.
     */
    private String buildAuthToken(String appName, String login) {

        long ts = System.currentTimeMillis() + BaseVideoFragment.initialDelay;

        String sig = SignatureUtils.sign(appName, login, ts);
        return "app=" + appName + ";login=" + login + ";ts=" + ts + ";sig=" + sig;

    }

    /**
     * Turns the two failure codes into exceptions whose message includes the HTTP status; any
     * other code returns without throwing.
     */
    private void checkResponseCode(VideoPlayerInterfaces.ErrorCode errorCode, int status)
            throws Exception {
        switch (errorCode) {
            case UNAUTHORIZED:
                throw new Exception("Unauthorized user. Http status: " + status);
            case CONNECTION_FAIL:
                throw new Exception("Connection failed. Http status: " + status);
        }
    }

    /**
     * Returns the full response body for a 200 reply; 401 and every other status throw, and an
     * IOException is logged and rethrown.
     */
    private byte[] fetchSnapshot() throws Exception {
        InputStream in = null;
        JpegFrameSource jpegSource = null;
        byte[] result = null;

        long start = System.currentTimeMillis();

        try {
            String videoToken = buildAuthToken(appName, login);
            // Drops any connection left by an earlier call before the field is replaced.
            releaseConnection();
            httpRequest = new HttpsRequest(context);
            // The token is joined with '?' or '&' depending on whether the URL already has a
            // query, and is URL-encoded so its '=' and ';' become %3D and %3B.
            String requestUrl = url + (url.contains("?") ? "&" : "?") + "X-videoToken=" + URLEncoder.encode(videoToken, "utf-8");
            String auth = "Basic " + Base64.encodeBytes((username + ":" + password).getBytes());

            httpRequest.setUrl(requestUrl)
                    .setMethod("GET")
                    .addHeader("Authorization", auth);

            if (debug) {
                Log.d(TAG, "Connecting to " + url + " retryCount=" + 0);
            }

            // open() returns null on failure, which makes connect() throw NullPointerException out
            // to the caller.
            HttpsURLConnection httpsURLConnection = httpRequest.open();
            httpsURLConnection.connect();
            int status = httpsURLConnection.getResponseCode();

            if (debug) {
                Log.d(TAG, "Request finished, status = " + status + " retryCount=" + 0);
            }

            if (status == HttpsURLConnection.HTTP_OK) {
                in = httpsURLConnection.getInputStream();
            } else {
                if (debug) {
                    Log.d(TAG, "HTTP request returned :" + status + " retryCount=" + 0);
                }

                if (status == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    checkResponseCode(VideoPlayerInterfaces.ErrorCode.UNAUTHORIZED, status);
                } else {
                    checkResponseCode(VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL, status);
                }

            }

            // Reached with no stream only when the status handling above returned without
            // throwing.
            if (in == null) {
                releaseConnection();
                return null;
            }

            jpegSource = new JpegFrameSource(in);

            byte[] buf = new byte[8192];
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int read;
            // Reads in 8 KB chunks until the source reports end of stream.
            while ((read = jpegSource.read(buf)) != -1) {
                stream.write(buf, 0, read);
            }
            result = stream.toByteArray();

        } catch (IOException e) {
            if (debug) {
                Log.e(TAG, "Request failed-IOException " + e);
            }
            throw e;
        } finally {
            // Runs on success and on failure, so the connection and both streams are closed
            // whether or not the body was read.
            releaseConnection();
            if (jpegSource != null) {
                jpegSource.close();
            }
            if (in != null) {
                in.close();
            }
            if (debug) {
                Log.d(TAG, "Time spent fetching the snapshot image: " + (System.currentTimeMillis() - start));
            }
        }

        return result;
    }

    /**
     * Disconnects the current request, if any.
     */
    private void releaseConnection() {
        if (httpRequest != null) {
            httpRequest.disconnect();
        }
    }

    /**
     * Every credential argument must be non-empty and cameraUrl must contain "image.jpg";
     * otherwise IllegalArgumentException is thrown before any network work.
     */
    public byte[] getSnapshot(String appName, String cameraUrl, String login, String username, String password)
            throws Exception {
        if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(login)
                || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Invalid parameters. Parameters can't be null");
        }

        if (TextUtils.isEmpty(cameraUrl) || !cameraUrl.contains("image.jpg")) {
            throw new IllegalArgumentException("Invalid camera url. Does not contain .jpg");
        }
        this.appName = appName;
        this.url = cameraUrl;
        this.login = login;
        this.username = username;
        this.password = password;

        return fetchSnapshot();

    }


}
