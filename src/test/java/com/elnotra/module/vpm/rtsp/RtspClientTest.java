/*
 * Runs an H.264 RTSP client against a loopback server on a background thread. The server records
 * each request in a queue and answers 200 OK, echoing the CSeq line; DESCRIBE gets an SDP body and
 * SETUP gets a Session header. Each test starts the client on a URI, then takes recorded requests
 * in arrival order with next, which drops requests of other methods. The checks cover the DESCRIBE
 * URI, the per-track SETUP URIs and client ports, and the session the client carries on. tearDown
 * stops the client and closes the server after each test.
 */
package com.elnotra.module.vpm.rtsp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The RTSP client of the H.264 player (RtspStream.create, as VideoPlayerFragment makes it) against an RTSP
 * server on loopback that answers as the bridge's local server does: an SDP, a Session on each SETUP reply.
 */
@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
    /**
     * One H.264 video track on payload type 96 with control trackID=1; tests append audio sections
     * to it or swap its control.
     */
    private static final String VIDEO = "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n";
    /**
     * Filled by the server thread and drained by the test thread, so it must be a thread-safe
     * blocking queue.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * JUnit builds a new test instance for every test, so each test gets a fresh client.
     */
    private final RtspStream client = RtspStream.create(RtspStream.CodecType.RTSP_H264);
    private ServerSocket server;

    @After
    public void tearDown() throws IOException {
        client.stop();
        // Closing the socket makes the server thread's blocked accept or read throw; the closed
        // check in its catch then ends the thread.
        server.close();
    }

    /** Serves one connection after another; connection i answers DESCRIBE with sdps[i]. Returns the port. */
    private int serve(String... sdps) throws IOException {
        // Port 0 lets the system choose a free port, which is returned for the test's URI.
        server = new ServerSocket(0);
        new Thread(() -> {
            // Serves one accepted connection per SDP, in order; with no SDPs the thread ends at
            // once.
            for (String sdp : sdps) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    StringBuilder request = new StringBuilder();
                    // Reads one byte at a time as a char until a blank line ends the headers;
                    // request bodies are never read, so the client's requests are expected to have
                    // none.
                    for (int c = in.read(); c >= 0; c = in.read()) {
                        request.append((char) c);
                        if (request.toString().endsWith("\r\n\r\n")) {
                            String r = request.toString();
                            requests.add(r);
                            request.setLength(0);
                            // Copies the request's CSeq line into the reply, for example "CSeq: 3"
                            // gives "RTSP/1.0 200 OK\r\nCSeq: 3\r\n"; every request must therefore
                            // carry a CSeq header.
                            String reply = "RTSP/1.0 200 OK\r\n" + r.substring(r.indexOf("CSeq")).split("\r\n")[0] + "\r\n";
                            if (r.startsWith("DESCRIBE")) {
                                // The SDP is ASCII, so its character count equals the byte count
                                // that Content-Length must state.
                                reply += "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
                            } else {
                                // Only SETUP replies carry "Session: 12345;timeout=60"; the extra
                                // CRLF closes the header block for the other methods.
                                reply += (r.startsWith("SETUP") ? "Session: 12345;timeout=60\r\n" : "") + "\r\n";
                            }
                            out.write(reply.getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                } catch (IOException closed) {
                    // After tearDown the socket is closed and the thread returns; any other I/O
                    // failure, such as the client dropping the connection, moves on to the next
                    // SDP.
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        }).start();
        return server.getLocalPort();
    }

    /** The next request of that method the server got, skipping others. */
    private String next(String method) throws InterruptedException {
        // Waits up to 5 s for each request; requests of other methods are consumed here, so a
        // later call cannot see them.
        for (String r = requests.poll(5, TimeUnit.SECONDS); r != null; r = requests.poll(5, TimeUnit.SECONDS)) {
            if (r.startsWith(method)) {
                return r;
            }
        }
        // Reached only when 5 s pass with no new request.
        throw new AssertionError("no " + method);
    }

    private void start(String uri) {
        // The URI must be set before start for the connection to use it.
        client.setUri(uri);
        client.start();
    }

    private static void assertHas(String request, String... parts) {
        for (String part : parts) {
            assertTrue(request, request.contains(part));
        }
    }

    @Test
    public void videoAndAudioSetUpOnOwnPortsThenPlayInTheSession() throws Exception {
        // The audio section adds a second control, trackID=2, so two SETUPs are expected.
        String base = "rtsp://127.0.0.1:" + serve(VIDEO + "m=audio 0 RTP/AVP 0\r\na=control:trackID=2\r\n") + "/live";
        start(base);
        assertTrue(next("DESCRIBE").startsWith("DESCRIBE " + base + " RTSP/1.0"));
        // The video track gets the client port pair 9000-9001, and the audio track below gets the
        // next pair, 9002-9003.
        assertHas(next("SETUP"), base + "/trackID=1 ", "client_port=9000-9001");
        // the audio SETUP and PLAY carry the session of the video SETUP's reply
        assertHas(next("SETUP"), base + "/trackID=2 ", "client_port=9002-9003", "Session: 12345\r\n");
        // PLAY must carry the session ID without the ";timeout=60" parameter from the reply.
        assertHas(next("PLAY"), "Session: 12345\r\n");
    }

    @Test
    public void audioWithoutControlPlaysTheVideo() throws Exception {
        // This audio section has an rtpmap line but no control line, yet the video is still set up
        // and PLAY is still sent.
        start("rtsp://127.0.0.1:" + serve(VIDEO + "m=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n") + "/live");
        assertHas(next("SETUP"), "/live/trackID=1 ");
        next("PLAY");
    }

    @Test
    public void uriWithoutPathReachesItsHostAndPort() throws Exception {
        String base = "rtsp://127.0.0.1:" + serve(VIDEO);
        start(base);
        // A URI with no path is sent in DESCRIBE with "/" appended to it.
        assertTrue(next("DESCRIBE").startsWith("DESCRIBE " + base + "/ RTSP/1.0"));
        assertHas(next("SETUP"), base + "/trackID=1 ");
    }

    @Test
    public void secondStartSetsUpTheNewStreamsTrack() throws Exception {
        // The second connection's SDP names trackID=2, so the restart must DESCRIBE again rather
        // than reuse the first track.
        String base = "rtsp://127.0.0.1:" + serve(VIDEO, VIDEO.replace("trackID=1", "trackID=2")) + "/live";
        start(base);
        // Waits for the first session to reach PLAY before starting again.
        next("PLAY");
        start(base);
        assertHas(next("SETUP"), base + "/trackID=2 ");
    }

    @Test
    public void configureWithoutFmtpStartsTheAudio() throws Exception {
        // Serves no connections; this only gives tearDown a socket to close.
        serve();
        Properties sdp = new Properties();
        sdp.put("video_format", "96 H264/90000");
        sdp.put("audio_format", "0 PCMU/8000");
        // The properties give a video and an audio format with no fmtp entry; the audio sink must
        // still be created.
        client.configure(sdp);
        assertNotNull(client.audioSink);
    }
}
