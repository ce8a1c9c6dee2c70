/*
 * STAND-IN for the IP camera the live-video bridge talks to (the device can't be had here).
 * Plain Java on the JDK: listens on 127.0.0.1 only, on the port of the camera URL it is started with.
 * This file is the program (start, credentials, the media it shows); each protocol the camera speaks is
 * a "side" beside it: RtspSide.java serves RTSP 1.0 over a connected socket, so RTSP over TLS is the same
 * side on an SSLSocket (listenTls: the relay behind rtsps:// addresses, with CameraHttps's certificate),
 * and an HTTPS side (MJPEG, snapshot, talk audio) goes in a file of its own.
 *   java camera.Camera rtsp://127.0.0.1:8554/live [user password]   (rtsps://: the TLS relay on that port)
 * The video is a 64x48 H.264 (Baseline) stream it generates: an IDR picture of I_PCM macroblocks once a
 * second, all-skipped P pictures between; the audio is PCMU silence.
 */
package camera;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Camera implements Closeable {
    public static final int WIDTH_MBS = 4, HEIGHT_MBS = 3, FPS = 25;

    final String user, password;
    /** Each request received, its request line and header lines joined by '\n'. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket rtsp;
    /** The TLS listener and every connection, closed with the camera; the threads taking connections. */
    private final List<Closeable> open = Collections.synchronizedList(new ArrayList<>());
    private final List<Thread> acceptors = Collections.synchronizedList(new ArrayList<>());
    /** RTSP connections open right now. */
    public final AtomicInteger connections = new AtomicInteger();

    /** Serves RTSP on 127.0.0.1:port (0: any free port); a null user lets every request in. */
    public Camera(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        rtsp = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        accept(rtsp);
    }

    public int getPort() {
        return rtsp.getLocalPort();
    }

    /** Also serves RTSP over TLS on 127.0.0.1:port (0: any free port), as the relay; returns the port. */
    public int listenTls(int port) throws Exception {
        ServerSocket tls = CameraHttps.tls().getServerSocketFactory().createServerSocket(port, 8, InetAddress.getLoopbackAddress());
        open.add(tls);
        accept(tls);
        return tls.getLocalPort();
    }

    /** Runs each connection of the server socket on a thread of its own. */
    private void accept(ServerSocket server) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    connections.incrementAndGet();
                    Thread c = new Thread(() -> {
                        new RtspSide(this, s).run();
                        connections.decrementAndGet();
                    }, "camera-rtsp");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "camera-accept");
        acceptors.add(t);
        t.setDaemon(true);
        t.start();
    }

    /** Whether an Authorization header value carries this camera's Basic credentials. */
    boolean authorized(String authorization) {
        if (user == null) {
            return true;
        }
        String expected = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return authorization != null && authorization.trim().equals("Basic " + expected);
    }

    /** Goes away: stops listening (its threads ended, so it takes no connection any more), then drops every connection. */
    public void close() throws IOException {
        rtsp.close();
        for (Closeable c : open.toArray(new Closeable[0])) {
            if (c instanceof ServerSocket) {
                c.close();
            }
        }
        try {
            for (Thread t : acceptors.toArray(new Thread[0])) {
                t.join();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        for (Closeable c : open.toArray(new Closeable[0])) {
            c.close();
        }
    }

    public static void main(String[] args) throws Exception {
        URI url = URI.create(args[0]);
        boolean tls = "rtsps".equals(url.getScheme());
        try (Camera camera = new Camera(tls ? 0 : url.getPort(), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null)) {
            int port = tls ? camera.listenTls(url.getPort()) : camera.getPort();
            System.out.println("camera stand-in: " + url.getScheme() + "://127.0.0.1:" + port + url.getRawPath());
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    // ---- the H.264 stream (ITU-T H.264: Baseline profile, CAVLC, pic_order_cnt_type 2) ----

    /** Writes an RBSP bit by bit and wraps it as a NAL unit. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (v >> i & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits align() {
            while (n != 0) {
                u(1, 0);
            }
            return this;
        }

        /** rbsp_trailing_bits, then emulation prevention bytes (7.4.1). */
        byte[] nal(int header) {
            u(1, 1).align();
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(header);
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros >= 2 && (b & 0xff) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }

    static byte[] sps() {
        return new Bits().u(8, 66).u(8, 0xC0).u(8, 10).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(WIDTH_MBS - 1).ue(HEIGHT_MBS - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).nal(0x67);
    }

    static byte[] pps() {
        return new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .ue(0).ue(0).ue(0).u(1, 0).u(1, 0).u(1, 0).nal(0x68);
    }

    /** "sprop-parameter-sets" of the SDP (RFC 6184 8.1). */
    static String spropParameterSets() {
        return Base64.getEncoder().encodeToString(sps()) + "," + Base64.getEncoder().encodeToString(pps());
    }

    /** The coded picture of frame n: an IDR of I_PCM macroblocks each second, else a P picture of skips. */
    static byte[] picture(int n) {
        int mbs = WIDTH_MBS * HEIGHT_MBS;
        if (n % FPS == 0) {
            Bits b = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(n / FPS % 65536).u(1, 0).u(1, 0).ue(0);
            for (int mb = 0; mb < mbs; mb++) {
                b.ue(25).align();
                for (int i = 0; i < 384; i++) {
                    // a gradient that moves with each IDR; chroma grey
                    b.u(8, i < 256 ? 16 + (i + mb * 16 + n) % 220 : 128);
                }
            }
            return b.nal(0x65);
        }
        return new Bits().ue(0).ue(5).ue(0).u(4, n % FPS % 16).u(1, 0).u(1, 0).u(1, 0).ue(0).ue(mbs).nal(0x41);
    }
}
