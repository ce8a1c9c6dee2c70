/*
 * Stand-in for the cloud-recordings server (it can't be had here), for the tests and the start. It
 * serves on 127.0.0.1 (JDK HttpServer):
 * - GET <any path>?...&start=<UTC yyyy-MM-ddTHH:mm:ssZ>&end=<ISO duration, e.g. PT45S>: an HLS
 *   playlist (VOD) of that window, in segments of at most 10 s;
 * - GET /thumb/<name>: a JPEG thumbnail made with ImageIO, its colour taken from the name;
 * anything else gets 404. Every request line is kept in `requests` with its User-Agent.
 */
package com.elnotra.recordings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class RecordingsServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    /** Starts serving on 127.0.0.1:port (0 for a free port). */
    public RecordingsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestURI() + " User-Agent: " + ex.getRequestHeaders().getFirst("User-Agent"));
        String start = param(query, "start"), end = param(query, "end");
        try {
            if (ex.getRequestURI().getPath().startsWith("/thumb/")) {
                reply(ex, 200, "image/jpeg", thumbnail(ex.getRequestURI().getPath()));
            } else if (start != null && end != null) {
                reply(ex, 200, "application/vnd.apple.mpegurl",
                        playlist(Instant.parse(start), Duration.parse(end)).getBytes("UTF-8"));
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** A VOD playlist of [start, start + length), one segment per 10 s or less. */
    private static String playlist(Instant start, Duration length) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-PROGRAM-DATE-TIME:" + start + "\n");
        for (long s = 0; s < length.getSeconds(); s += 10) {
            m3u8.append(String.format("#EXTINF:%d.000,\nsegment/%d.ts\n",
                    Math.min(10, length.getSeconds() - s), start.getEpochSecond() + s));
        }
        return m3u8.append("#EXT-X-ENDLIST\n").toString();
    }

    private static byte[] thumbnail(String name) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
