/*
 * Drives the RTSP session classes end to end over loopback sockets, with a core event-loop thread
 * doing all socket and session work. The test class is itself the listener for sockets, the listen
 * socket and the sessions. readEvent splits incoming bytes into interleaved '$' frames and text
 * messages, then routes them by socket: camera bytes go to the ClientSession, and bytes from an
 * accepted player go to a ServerSession it creates on the first message. Session callbacks push
 * strings onto a blocking queue, and the test thread reads them in order through next(). Calls
 * that touch sockets or sessions run on the loop through invokeSync.
 */
package com.normetro.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import camera.Camera;

import com.normetro.core.Thread;
import com.normetro.core.ThreadListener;
import com.normetro.network.ListenSocket;
import com.normetro.network.ListenSocketListener;
import com.normetro.network.Socket;
import com.normetro.network.SocketListener;
import com.normetro.network.TCPSocket;
import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.Request;
import com.normetro.rtsp.message.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ClientSession against the camera stand-in and ServerSession serving a player, on the core thread,
 * with this class doing what BridgeTransport does between sockets and sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class RtspSessionTest implements ThreadListener, SocketListener, RTSPListener, ListenSocketListener {
    /**
     * Written by callbacks on the loop thread and drained in order by the test thread through
     * next().
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * One parser serves both sockets; getCharsConsumed is read straight after each parseStream, so
     * it always refers to that latest call.
     */
    private final MessageParser parser = new MessageParser();
    private Thread loop;
    private Camera camera;
    private String user, password;
    private TCPSocket cameraSocket;
    private ClientSession client;
    private ServerSession server;
    /**
     * Incremented by rtspData on the loop thread and polled by the test thread's wait loop;
     * volatile makes those updates visible to the poller.
     */
    private volatile int video, fuA, audio;

    @Before
    public void start() throws Exception {
        // The play test connects with these credentials and the 401 test with a wrong password;
        // url() and connectCamera take the port from getPort.
        camera = new Camera(0, "user", "pw");
        loop = Thread.create(this, "test");
    }

    @After
    public void stop() throws IOException {
        loop.quit();
        camera.close();
    }

    private String next() throws InterruptedException {
        // Gives null after 5 s of silence, so a missing event fails the following assertion
        // instead of blocking the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private String url() {
        // The query stays percent-encoded; the DESCRIBE assertion expects this exact string on the
        // request line.
        return "rtsp://127.0.0.1:" + camera.getPort() + "/live?X-videoToken=t%3D1";
    }

    public void threadBegin(Thread t) {
    }

    public void threadEnd(Thread t) {
    }

    public boolean threadQuit(Thread t) {
        return true;
    }

    /**
     * The credentials are kept for connectEvent, which creates the ClientSession only once the TCP
     * connection is up.
     */
    public void connectCamera(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        cameraSocket = new TCPSocket(loop, this);
        cameraSocket.connect(null, new InetSocketAddress("127.0.0.1", camera.getPort()));
    }

    public void connectEvent(Socket s) {
        client = new ClientSession(loop, s, s, this, true, false, "127.0.0.1", camera.getPort());
        // The session opens with DESCRIBE, as the first recorded camera request in the play test
        // shows.
        client.startClientSession(url(), user, password, null);
    }

    public void disconnectEvent(Socket s, IOException ex) {
        events.add("disconnected");
    }

    /** '$' frames go to the session's readEvent, text is parsed into messages; a partial one waits. */
    public void readEvent(Socket s, ByteBuffer b, InetSocketAddress from) {
        try {
            while (b.hasRemaining()) {
                int p = b.position();
                if (b.get(p) == '$') {
                    // The payload length is bytes 2 and 3, big-endian; for example 0x00, 0x0D
                    // gives 13, so the whole frame is 17 bytes.
                    int len = b.remaining() < 4 ? Integer.MAX_VALUE : ((b.get(p + 2) & 0xff) << 8) | (b.get(p + 3) & 0xff);
                    // Returns with the position still on the '$', so the incomplete frame is not
                    // consumed.
                    if (b.remaining() < 4 + len) {
                        return;
                    }
                    // The slice covers the 4-byte header plus the payload, so the session sees the
                    // channel byte at offset 1.
                    client.readEvent(s, ByteBuffer.wrap(b.array(), p, 4 + len).slice(), from);
                    b.position(p + 4 + len);
                    continue;
                }
                // Text runs only up to the next '$', so an interleaved frame that follows a reply
                // in the same buffer is never handed to the parser.
                int end = p;
                while (end < b.limit() && b.get(end) != '$') {
                    end++;
                }
                List<Message> messages = parser.parseStream(new String(b.array(), p, end - p, StandardCharsets.US_ASCII));
                // null means the text holds no complete message yet; the position is left
                // unchanged.
                if (messages == null) {
                    return;
                }
                // Advances only by what the parser used, so a trailing partial message stays for a
                // later read; US-ASCII maps one char to one byte, which keeps the count equal to a
                // byte offset.
                b.position(p + parser.getCharsConsumed());
                for (Message m : messages) {
                    if (s == cameraSocket) {
                        client.handleMessage(m);
                    } else {
                        if (server == null) {
                            // A single ServerSession is created from the first message on an
                            // accepted socket and reused for every later message.
                            server = new ServerSession(loop, s, s, this, false);
                        }
                        server.handleMessage(m, from);
                    }
                }
            }
        } catch (ParseException e) {
            events.add("parse error " + e);
        }
    }

    public void sdpAttributesParsed(Properties p) {
        // The TreeMap sorts the keys, so the logged string has the fixed order that the play test
        // compares against.
        events.add("sdp " + new TreeMap<>(p));
    }

    public void rtspSessionSetupCompleted(Session s) {
        // Only the session id's length is logged, and the test replaces the trailing number before
        // comparing, so any id passes.
        events.add("setup " + s.getSessionId().length());
        // PLAY starts from this callback, after both SETUPs; that is why it is the fourth recorded
        // request.
        client.startPlay();
    }

    public void rtspSessionEnded(Session s) {
        // For the client, the logged value is its error code, for example "401 Unauthorized" after
        // a rejected password.
        events.add("ended " + (s == client ? client.GetErrorCode() : "server"));
    }

    public void rtspSessionStarted(Session s) {
        events.add("started " + (s == client ? "client" : "server"));
    }

    public void rtspSessionDescriptionNeeded(Session s) {
        // These properties become the SDP that the server test checks: m=video with payload 96 and
        // H264/90000, the fmtp line, and m=audio with payload 0.
        Properties p = new Properties();
        p.put("video_format", "96 H264/90000");
        p.put("video_fmtp", "96 packetization-mode=1");
        p.put("audio_format", "0 PCMU/8000");
        s.setProperties(p);
    }

    public void rtspSessionDescriptionAvailable(Session s) {
        events.add("description available");
    }

    public void rtspSessionCommandReceived(Session s, Request r) {
        events.add("command " + r.getMethod());
    }

    public void rtspData(Session s, RTPChannel c, ProtocolChannel pc, ByteBuffer data) {
        // Byte 1 of an interleaved frame is its channel id.
        int channel = data.get(data.position() + 1);
        if (channel == Session.VIDEO_CHANNEL_ID) {
            video++;
            // Offset 16 is the 4-byte interleaved header plus the 12-byte RTP header, which puts
            // it on the first payload byte; an H.264 NAL type of 28 in its low five bits marks an
            // FU-A fragment.
            fuA += (data.get(data.position() + 16) & 0x1F) == 28 ? 1 : 0;
        } else if (channel == Session.AUDIO_CHANNEL_ID) {
            audio++;
        }
    }

    public void sendOptions() throws ParseException {
        Request options = new Request();
        options.setMethod("OPTIONS");
        // The URI carries no port, yet the camera records OPTIONS against the port-qualified base,
        // and the play test asserts that form.
        options.setRequestURI(new URIImpl("rtsp://127.0.0.1/live"));
        client.sendCommand(options);
    }

    @Test
    public void clientSessionPlaysFromTheCamera() throws Exception {
        loop.invokeSync(this, "connectCamera", new Class<?>[] {String.class, String.class}, new Object[] {"user", "pw"});
        String sdp = next();
        assertEquals("sdp {audio_format=0 PCMU/8000, audio_ptime=20, video_fmtp=96 packetization-mode=1;"
                + "profile-level-id=42C00A;sprop-parameter-sets=Z0LACtoR5A==,aM44gA==, video_format=96 H264/90000,"
                + " video_framerate=25}", sdp);
        assertEquals("description available", next());
        assertEquals("setup 16", next().replaceAll("[0-9]+$", "16"));
        assertEquals("started client", next());
        loop.invokeSync(this, "sendOptions", new Class<?>[0], new Object[0]);
        // Waits up to 5 s for more than five video and five audio packets and for all five
        // requests: DESCRIBE, two SETUPs, PLAY and OPTIONS.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (video <= 5 || audio <= 5 || camera.requests.size() < 5); ) {
            java.lang.Thread.sleep(20);
        }
        assertTrue(video + " " + fuA + " " + audio, video > 5 && fuA > 2 && audio > 5);

        List<String> requests = camera.requests;
        String base = "rtsp://127.0.0.1:" + camera.getPort() + "/live";
        assertTrue(requests.get(0), requests.get(0).startsWith("DESCRIBE " + url() + " RTSP/1.0\nCSeq: 1\n")
                && requests.get(0).contains("\nAccept: application/sdp\nAuthorization: Basic dXNlcjpwdw==\n")
                && requests.get(0).endsWith("\nUser-Agent: iControl Applet 1.0"));
        // Track 2 is set up first on channels 10-11, then track 1 on 0-1, reusing the session id
        // returned by the first SETUP.
        assertTrue(requests.get(1), requests.get(1).startsWith("SETUP " + base + "/trackID=2 RTSP/1.0\n")
                && requests.get(1).contains("\nTransport: RTP/AVP/TCP;"));
        assertTrue(requests.get(1), requests.get(1).contains("interleaved=10-11"));
        assertTrue(requests.get(2), requests.get(2).startsWith("SETUP " + base + "/trackID=1 RTSP/1.0\n")
                && requests.get(2).contains("interleaved=0-1")
                && requests.get(2).contains("\nSession: " + client.getSessionId() + "\n"));
        assertTrue(requests.get(3), requests.get(3).startsWith("PLAY " + base + " RTSP/1.0\n")
                && requests.get(3).contains("\nSession: " + client.getSessionId() + "\n")
                && requests.get(3).contains("\nRange: npt=0.000000-"));
        assertTrue(requests.get(4), requests.get(4).startsWith("OPTIONS " + base + " RTSP/1.0\n"));
        // Exactly five requests, so nothing was resent or repeated.
        assertEquals(5, requests.size());
    }

    /** parse takes the first message; trimming the input by the count it gives leaves the next one. */
    @Test
    public void parseCountsOnlyTheMessageItReturns() throws Exception {
        // Content-Length 3 covers only "abc", so the parser has to stop right there and leave the
        // OPTIONS request untouched.
        String first = "RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Length: 3\r\n\r\nabc";
        String input = first + "OPTIONS rtsp://127.0.0.1/live RTSP/1.0\r\nCSeq: 2\r\n\r\n";
        assertEquals(200, ((Response) parser.parse(input)).getStatusCode());
        assertEquals(first.length(), parser.getCharsConsumed());
        assertEquals("OPTIONS", ((Request) parser.parse(input.substring(parser.getCharsConsumed()))).getMethod());
    }

    @Test
    public void wrongPasswordEndsTheSessionWith401() throws Exception {
        loop.invokeSync(this, "connectCamera", new Class<?>[] {String.class, String.class}, new Object[] {"user", "nope"});
        assertEquals("ended 401 Unauthorized", next());
    }

    public void listen(Integer port) throws IOException {
        new ListenSocket(loop, this).open(new InetSocketAddress("127.0.0.1", port));
    }

    public void acceptEvent(ListenSocket socket, SocketChannel channel) {
        try {
            // Reads from the accepted channel reach readEvent, which creates the ServerSession on
            // the first message.
            new TCPSocket(loop, this).attach(channel);
        } catch (IOException e) {
            events.add("attach failed " + e);
        }
    }

    public void relay(byte[] frame) {
        server.sourceData(RTPChannel.INTERLEAVED, null, ByteBuffer.wrap(frame));
    }

    /** Reads one reply: its head, then as many body characters as Content-Length says. */
    private static String reply(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith("\r\n\r\n")) {
            sb.append((char) in.read());
        }
        int at = sb.indexOf("Content-Length: ");
        // 16 is the length of "Content-Length: "; a reply without that header is read with an
        // empty body.
        int length = at < 0 ? 0 : Integer.parseInt(sb.substring(at + 16, sb.indexOf("\r\n", at)));
        return sb + new String(in.readNBytes(length), StandardCharsets.US_ASCII);
    }

    @Test
    public void serverSessionServesAPlayer() throws Exception {
        int port;
        // A ServerSocket on port 0 is opened and closed only to obtain a free port number for the
        // ListenSocket.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        loop.invokeSync(this, "listen", new Class<?>[] {Integer.class}, new Object[] {port});
        String local = "rtsp://127.0.0.1:" + port + "/live";
        try (java.net.Socket player = new java.net.Socket("127.0.0.1", port)) {
            OutputStream out = player.getOutputStream();
            InputStream in = player.getInputStream();
            // The request line has a trailing space after the version, and a 200 reply is still
            // expected.
            out.write(("DESCRIBE " + local + " RTSP/1.0 \r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n").getBytes());
            String describe = reply(in);
            assertTrue(describe, describe.startsWith("RTSP/1.0 200 OK\r\nCSeq: 2\r\nServer: MF 1.0\r\n"));
            assertTrue(describe, describe.contains("\r\nContent-Type: application/sdp\r\nContent-Length: ")
                    && describe.contains("\r\nm=video 0 RTP/AVP 96\r\nb=AS:1536\r\na=rtpmap:96 H264/90000\r\n"
                    + "a=control:video0\r\na=fmtp:96 packetization-mode=1\r\nm=audio 0 RTP/AVP 0\r\n"));

            out.write(("SETUP " + local + "/video0 RTSP/1.0\r\nCSeq: 3\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n").getBytes());
            String setup = reply(in);
            // If the pattern fails to match, replaceAll returns the whole reply; the later
            // !session.equals(setup) check catches that case.
            String session = setup.replaceAll("(?s).*\r\nSession: ([^;\r]+);timeout=60\r\n.*", "$1");
            assertTrue(setup, setup.startsWith("RTSP/1.0 200 OK\r\nCSeq: 3\r\n") && setup.contains("interleaved=0-1")
                    && setup.contains("Transport: RTP/AVP/TCP;") && !session.equals(setup));

            out.write(("PLAY " + local + " RTSP/1.0\r\nCSeq: 4\r\nSession: " + session + "\r\n\r\n").getBytes());
            assertTrue(reply(in).startsWith("RTSP/1.0 200 OK\r\nCSeq: 4\r\n"));
            assertEquals("started server", next());

            // The header gives length 13: a 12-byte RTP header plus one payload byte, sent on
            // channel 0.
            byte[] frame = {'$', 0, 0, 13, (byte) 0x80, (byte) 0xE0, 0, 7, 0, 0, 0, 1, 0, 0, 0, 1, 0x65};
            loop.invokeSync(this, "relay", new Class<?>[] {byte[].class}, new Object[] {frame});
            // The player has to receive the frame byte for byte, unchanged.
            assertEquals(Arrays.toString(frame), Arrays.toString(in.readNBytes(frame.length)));
            assertEquals(1, server.m_nRxFrames);
        }
    }
}
