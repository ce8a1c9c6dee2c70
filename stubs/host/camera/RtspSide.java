/*
 * STAND-IN camera, its RTSP 1.0 side (RFC 2326) on one connected socket (plain TCP here; an SSLSocket for
 * RTSP over TLS). Answers OPTIONS, DESCRIBE (Content-Base and an SDP for H.264 and PCMU), SETUP (interleaved
 * channels only, with a Session), PLAY, PAUSE and TEARDOWN; DESCRIBE and all after it need the camera's
 * Basic credentials (401 otherwise). While playing it sends '$'-framed RTP: H.264 per RFC 6184 (FU-A
 * for NAL units over 1400 bytes) and PCMU, 20 ms a packet.
 */
package camera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads RTSP requests off the socket one at a time in run, skipping any '$'-framed data the client
 * sends, and records each raw request in camera.requests before answer replies to it; a false
 * return from answer, end of input or a parse error closes the connection. State lasts across
 * requests: DESCRIBE sets the authorization flag that later requests rely on, the first good SETUP
 * creates the session id that later requests other than DESCRIBE and SETUP must carry, and
 * channels holds the interleaved channel each SETUP chose. PLAY starts at most one streamer
 * thread, which every 20 ms sends a PCMU packet and on every other tick one H.264 picture, with
 * SPS and PPS ahead of each IDR. PAUSE, TEARDOWN and the end of run stop it by clearing streamer
 * and interrupting it. Both reply and send write while holding this object's lock, so a control
 * reply never splits an RTP frame on the shared stream.
 */
class RtspSide implements Runnable {
    private static final int MAX_PAYLOAD = 1400;

    private final Camera camera;
    private final Socket socket;
    private OutputStream out;
    private boolean authorized;
    private String session;
    private final int[] channels = {-1, -1}; // interleaved RTP channel of video, audio
    private Thread streamer;

    RtspSide(Camera camera, Socket socket) {
        this.camera = camera;
        this.socket = socket;
    }

    public void run() {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            for (;;) {
                int first = in.read();
                if (first == '$') {
                    // interleaved data from the client (RTCP): channel, length, packet
                    byte[] h = in.readNBytes(3);
                    in.readNBytes(((h[1] & 0xff) << 8) | (h[2] & 0xff));
                    continue;
                }
                if (first < 0) {
                    break;
                }
                String requestLine = ((char) first + String.valueOf(readLine(in))).trim();
                if (requestLine.length() <= 1) {
                    continue; // an empty line between requests
                }
                Map<String, String> headers = new HashMap<>();
                StringBuilder raw = new StringBuilder(requestLine);
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    raw.append('\n').append(line);
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                }
                in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                camera.requests.add(raw.toString());
                if (!answer(requestLine.split(" +"), headers)) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent what RTSP is not
        } finally {
            stopStreaming();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return sb.length() == 0 ? null : sb.toString();
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** Answers one request; false ends the connection. */
    private boolean answer(String[] requestLine, Map<String, String> h) throws IOException {
        String cseq = "CSeq: " + h.getOrDefault("cseq", "0") + "\r\n";
        if (requestLine.length != 3 || !requestLine[2].equals("RTSP/1.0")) {
            reply("400 Bad Request", cseq, null);
            return false;
        }
        String method = requestLine[0], url = requestLine[1];
        if (method.equals("OPTIONS")) {
            reply("200 OK", cseq + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN\r\n", null);
            return true;
        }
        if (method.equals("DESCRIBE")) {
            authorized = camera.authorized(h.get("authorization"));
        }
        if (!authorized) {
            reply("401 Unauthorized", cseq + "WWW-Authenticate: Basic realm=\"camera\"\r\n", null);
            return true;
        }
        if (!method.equals("DESCRIBE") && session != null && !method.equals("SETUP")
                && !session.equals(String.valueOf(h.get("session")).split(";")[0])) {
            reply("454 Session Not Found", cseq, null);
            return true;
        }
        String withSession = cseq + "Session: " + session + ";timeout=60\r\n";
        switch (method) {
            case "DESCRIBE":
                String base = url.split("\\?")[0] + "/";
                String sdp = "v=0\r\no=- " + (System.currentTimeMillis() / 1000) + " 1 IN IP4 127.0.0.1\r\n"
                        + "s=Camera\r\nt=0 0\r\na=control:*\r\n"
                        + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                        + "a=fmtp:96 packetization-mode=1;profile-level-id=42C00A;sprop-parameter-sets="
                        + Camera.spropParameterSets() + "\r\n"
                        + "a=framerate:" + Camera.FPS + "\r\na=control:trackID=1\r\n"
                        + "m=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=ptime:20\r\na=control:trackID=2\r\n";
                reply("200 OK", cseq + "Content-Base: " + base + "\r\nContent-Type: application/sdp\r\n", sdp);
                return true;
            case "SETUP":
                int track = url.endsWith("trackID=1") ? 0 : url.endsWith("trackID=2") ? 1 : -1;
                String transport = h.getOrDefault("transport", "");
                int at = transport.indexOf("interleaved=");
                if (track < 0) {
                    reply("404 Not Found", cseq, null);
                } else if (!transport.startsWith("RTP/AVP/TCP") || at < 0) {
                    reply("461 Unsupported Transport", cseq, null);
                } else {
                    String pair = transport.substring(at + 12).split(";")[0];
                    channels[track] = Integer.parseInt(pair.split("-")[0]);
                    if (session == null) {
                        session = Long.toHexString(System.nanoTime());
                        withSession = cseq + "Session: " + session + ";timeout=60\r\n";
                    }
                    reply("200 OK", withSession + "Transport: RTP/AVP/TCP;unicast;interleaved=" + pair + "\r\n", null);
                }
                return true;
            case "PLAY":
                if (session == null) {
                    reply("455 Method Not Valid in This State", cseq, null);
                    return true;
                }
                reply("200 OK", withSession + "Range: npt=0.000-\r\n", null);
                startStreaming();
                return true;
            case "PAUSE":
                stopStreaming();
                reply("200 OK", withSession, null);
                return true;
            case "TEARDOWN":
                stopStreaming();
                reply("200 OK", cseq, null);
                return false;
            default:
                reply("501 Not Implemented", cseq, null);
                return true;
        }
    }

    private void reply(String status, String headers, String body) throws IOException {
        StringBuilder sb = new StringBuilder("RTSP/1.0 ").append(status).append("\r\n").append(headers);
        if (body != null) {
            sb.append("Content-Length: ").append(body.length()).append("\r\n");
        }
        sb.append("\r\n").append(body == null ? "" : body);
        synchronized (this) {
            out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private synchronized void startStreaming() {
        if (streamer != null) {
            return;
        }
        streamer = new Thread(this::stream, "camera-rtp");
        streamer.setDaemon(true);
        streamer.start();
    }

    private void stopStreaming() {
        Thread t;
        synchronized (this) {
            t = streamer;
            streamer = null;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    /** Every 20 ms an audio packet; every other tick one video access unit. */
    private void stream() {
        int[] seq = {0, 0};
        byte[] silence = new byte[160];
        Arrays.fill(silence, (byte) 0xFF); // PCMU for 0
        try {
            for (int tick = 0; Thread.currentThread() == streamer; tick++) {
                if (channels[1] >= 0) {
                    send(channels[1], rtp(0, true, seq[1]++, tick * 160, 2, silence, 0, silence.length));
                }
                if (channels[0] >= 0 && tick % 2 == 0) {
                    int frame = tick / 2, ts = frame * (90000 / Camera.FPS);
                    byte[][] nals = frame % Camera.FPS == 0
                            ? new byte[][] {Camera.sps(), Camera.pps(), Camera.picture(frame)}
                            : new byte[][] {Camera.picture(frame)};
                    for (int i = 0; i < nals.length; i++) {
                        seq[0] = sendNal(nals[i], i == nals.length - 1, seq[0], ts);
                    }
                }
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // stopped, or the client went away
        }
    }

    /** One NAL unit as a single-NAL packet, or as FU-A fragments (RFC 6184 5.8); returns the next seq. */
    private int sendNal(byte[] nal, boolean last, int seq, int ts) throws IOException {
        if (nal.length <= MAX_PAYLOAD) {
            send(channels[0], rtp(96, last, seq, ts, 1, nal, 0, nal.length));
            return seq + 1;
        }
        for (int off = 1; off < nal.length; off += MAX_PAYLOAD - 2) {
            int len = Math.min(MAX_PAYLOAD - 2, nal.length - off);
            boolean end = off + len == nal.length;
            byte[] fu = new byte[len + 2];
            fu[0] = (byte) ((nal[0] & 0xE0) | 28);
            fu[1] = (byte) ((off == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1F));
            System.arraycopy(nal, off, fu, 2, len);
            send(channels[0], rtp(96, last && end, seq++, ts, 1, fu, 0, fu.length));
        }
        return seq;
    }

    /** An RTP packet with the plain 12-byte header (RFC 3550 5.1). */
    private static byte[] rtp(int pt, boolean marker, int seq, int ts, int ssrc, byte[] payload, int off, int len) {
        ByteArrayOutputStream p = new ByteArrayOutputStream(12 + len);
        p.write(0x80);
        p.write((marker ? 0x80 : 0) | pt);
        p.write(seq >> 8);
        p.write(seq);
        for (int v : new int[] {ts, ssrc}) {
            p.write(v >>> 24);
            p.write(v >> 16);
            p.write(v >> 8);
            p.write(v);
        }
        p.write(payload, off, len);
        return p.toByteArray();
    }

    /** '$', channel, 16-bit length, packet (RFC 2326 10.12). */
    private void send(int channel, byte[] packet) throws IOException {
        byte[] frame = new byte[packet.length + 4];
        frame[0] = '$';
        frame[1] = (byte) channel;
        frame[2] = (byte) (packet.length >> 8);
        frame[3] = (byte) packet.length;
        System.arraycopy(packet, 0, frame, 4, packet.length);
        synchronized (this) {
            out.write(frame);
            out.flush();
        }
    }
}
