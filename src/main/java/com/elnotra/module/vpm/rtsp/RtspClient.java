package com.elnotra.module.vpm.rtsp;

import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import com.elnotra.module.vpm.audio.AudioTrackRenderer;
import com.elnotra.module.vpm.zoom.SizeChangeListener;
import com.elnotra.module.vpm.render.VideoSurfaceView;
import com.elnotra.module.vpm.mediaplayer.video.h264.H264VideoRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RtspClient extends RtspStream {
    /**
     * SDP attribute prefixes; readResponseCode finds a track's control line by searching each
     * reply line for ATTR_CONTROL.
     */
    public static final String ATTR_CONTROL = "a=control";
    public static final String ATTR_FMTP = "a=fmtp";
    public static final String ATTR_PTIME = "a=ptime";
    public static final String ATTR_FRAMERATE = "a=framerate";
    public static final String ATTR_RTPMAP = "a=rtpmap";
    /**
     * Used when the URI host has no ":port" part.
     */
    private static final int DEFAULT_RTSP_PORT = 554;
    /**
     * The video SETUP asks for client ports 9000-9001: this value for RTP and the next one up for
     * RTCP. Audio asks for the next pair, 9002-9003.
     */
    private static final int CLIENT_RTP_PORT = 9000;
    private static final String TAG = RtspClient.class.getName();
    private static final String DESCRIBE_METHOD = "DESCRIBE";
    private static final String SETUP_METHOD = "SETUP";
    private static final String PLAY_METHOD = "PLAY";
    private static final String PAUSE_METHOD = "PAUSE";
    private static final String TEARDOWN_METHOD = "TEARDOWN";
    private static final String OPTIONS_METHOD = "OPTIONS";
    /**
     * configureAudio parses the audio format only when it contains this text.
     */
    private static final String AUDIO_FORMAT_PCM = "PCM";
    private static final String RTSP_VERSION = "RTSP/1.0";
    /**
     * openSession drops everything up to and including this prefix, and start ignores a URI
     * without it.
     */
    private static String RTSP_SCHEME = "rtsp://";
    /**
     * CRLF ends each request line and header, and an extra one ends the request; readResponseCode
     * also splits replies on it.
     */
    private final String LINE_END = "\r\n";
    /**
     * With keepAliveIntervalMs: the first OPTIONS is queued 10 s after the socket opens, then one
     * every 54 s.
     */
    private final int initialDelayMs = 10000;
    private final int keepAliveIntervalMs = 54000;
    protected String host;
    protected int port;
    protected String path;
    /**
     * NONE before a session and after resetState, INIT once start or openSocket runs, PLAYING
     * after a 200 reply to PLAY, CLOSED after stop. In CLOSED, sendRequest sends nothing and
     * readResponseCode returns 0 without reading.
     */
    protected State state;
    private KeepAliveTask keepAliveTask;
    // Audio
    private boolean hasAudio;
    private boolean videoSetup = false;
    private boolean audioSetup = false;
    private int pendingSetups = 0;
    /**
     * Incremented before every request, including the SETUPs that sendSetup builds itself;
     * resetState sets it to 0, so the first request of a session carries CSeq 1.
     */
    private int cseq;
    /**
     * Taken from the token after the protocol on the m= line, so "m=video 0 RTP/AVP 96" gives
     * videoProtocol "RTP/AVP" and videoPort 96.
     */
    private int audioPort = -1;
    private int videoPort = -1;
    /**
     * Copied into the SETUP Transport header, for example "Transport:
     * RTP/AVP;unicast;client_port=9000-9001".
     */
    private String audioProtocol;
    private String videoProtocol;
    /**
     * Taken from the Session header of any 200 reply; once set, sendRequest and sendSetup add it
     * to every later request.
     */
    private String sessionId;
    // RTSP Protocol Track Names
    private String audioTrackId;
    private String videoTrackId;
    /**
     * Choose the SETUP URL form: "/track=" when both are true, "/trackID=" when only useTrackUrls
     * is true, "/stream=" when useTrackUrls is false. The last media section parsed sets them for
     * both tracks.
     */
    private boolean useTrackKeyword = false;
    boolean useTrackUrls = true;
    /**
     * Opened by openSocket and read and written only from executor tasks and from resetState.
     */
    private Socket socket;
    private Timer keepAliveTimer;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * One thread, so queued requests run in submit order; openSession keeps it busy through
     * DESCRIBE, SETUP and PLAY, so keep-alives wait until PLAY has been answered.
     */
    private ExecutorService executor;
    /**
     * Created by configureVideo and shared with the H.264 renderer; parseFrameRate and
     * parseParameterSets write into it.
     */
    private MediaFormat mediaFormat;
    /**
     * A reply is read with a single read of at most 1024 bytes; anything past that is left in the
     * stream for the next read.
     */
    private byte[] readBuffer = new byte[1024];

    RtspClient() {
        super();
        // NONE makes the first resetState skip TEARDOWN and closing.
        state = State.NONE;
    }

    private void sendCommand(Command command) {
        // Commands are dropped when no session thread exists or it has been shut down, as after
        // resetState.
        if (executor == null || executor.isShutdown()) return;
        // Because cases fall through, SETUP queues three tasks (SETUP, PLAY, PAUSE) and PLAY
        // queues two (PLAY, PAUSE); PAUSE, TEARDOWN, DESCRIBE and OPTIONS each queue one.
        switch (command) {
            case SETUP:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendSetup();
                        } catch (IOException | InterruptedException e) {
                            if (debug) Log.w(TAG, "Error while sending SETUP command ", e);
                        }
                    }
                });
                // falls through
            case PLAY:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendPlay();
                        } catch (IOException e) {
                            if (debug) Log.w(TAG, "Error while sending PLAY command ", e);
                        }
                    }
                });
                // falls through
            case PAUSE:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendPause();
                        } catch (IOException e) {
                            if (debug) Log.w(TAG, "Error while sending PAUSE command ", e);
                        }
                    }
                });
                break;
            case TEARDOWN:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendTeardown();
                        } catch (IOException e) {
                            if (debug) Log.w(TAG, "Error while sending TEARDOWN command ", e);
                        }
                    }
                });
                break;
            case DESCRIBE:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendDescribe();
                        } catch (IOException | InterruptedException e) {
                            if (debug) Log.w(TAG, "Error while sending DESCRIBE command ", e);
                        }
                    }
                });
                return;
            case OPTIONS:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendOptions();
                        } catch (IOException e) {
                            if (debug) Log.w(TAG, "Error while sending OPTIONS command ", e);
                        }
                    }
                });
                return;
            default:
                break;
        }
    }

    /**
     * Stops any previous audio sink and starts a new renderer whose rate and channels come from
     * the text after "PCM". For "L16 PCM//8000/1": startPos is 4, the slash runs collapse to give
     * "PCM/8000/1", and the tokens set 8000 Hz and 1 channel.
     */
    private void configureAudio(String audioFormat) {
        resetAudio();
        audioSink = new AudioTrackRenderer();
        try {
            if (audioFormat.contains(AUDIO_FORMAT_PCM)) {
                int startPos = audioFormat.indexOf(AUDIO_FORMAT_PCM);
                // Only a "PCM" found after the first character is parsed; a string that starts
                // with it keeps the renderer defaults.
                if (startPos > 0) {
                    audioFormat = audioFormat.substring(startPos).replaceAll("(//+)", "/");
                    StringTokenizer tokenizer = new StringTokenizer(audioFormat, "/");
                    // Skip the first token, as it is the format type
                    tokenizer.nextToken();

                    int sampleRate = Integer.valueOf(tokenizer.nextToken());
                    audioSink.setSampleRate(sampleRate);
                    int channels = Integer.valueOf(tokenizer.nextToken());
                    ((AudioTrackRenderer) audioSink).setChannelCount(channels);
                }
            }
        } catch (Exception e) {
            // A bad token is only logged; a rate set before the failure stays, and the sink still
            // starts.
            if (debug) Log.w(TAG, "Could not handle audio format: ", e);
        }
        audioSink.start();
    }

    /**
     * Writes the frame rate, cut to an int ("29.97" gives 29), into the video format; null or
     * non-numeric text, or a missing format, is caught and logged.
     */
    private void parseFrameRate(String line) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                float fps = Float.valueOf(line);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int) fps);
            }
        } catch (Exception e) {
            if (debug) Log.d(TAG, "ClientSession.readFps: Could not parse fps", e);
        }
    }

    /**
     * Expects "sprop-parameter-sets=<SPS>,<PPS>" in Base64. Each set gets the 4-byte Annex B start
     * code in front and is stored as csd-0 (SPS) and csd-1 (PPS). A value with no comma, or with
     * an empty SPS, leaves the format unchanged, as does a stream with no fmtp line (null).
     */
    private void parseParameterSets(String line) {
        if (line == null) return;
        Matcher m = Pattern.compile("sprop-parameter-sets=(.+)", Pattern.CASE_INSENSITIVE).matcher(line);
        byte[] startSeq = {0, 0, 0, 1};
        if (m.find()) {
            String paramSets = m.group(1);
            if (paramSets != null) {
                int pos = paramSets.indexOf(",");
                if (pos > 0) {
                    String sps = paramSets.substring(0, pos);
                    String pps = paramSets.substring(pos + 1);
                    byte[] decodedSPS = Base64.decode(sps.getBytes(), Base64.NO_WRAP);
                    byte[] decodedPPS = Base64.decode(pps.getBytes(), Base64.NO_WRAP);
                    if (decodedSPS != null && decodedPPS != null) {
                        byte[] bytePPS = new byte[decodedPPS.length + startSeq.length];
                        byte[] byteSPS = new byte[decodedSPS.length + startSeq.length];
                        System.arraycopy(startSeq, 0, byteSPS, 0, startSeq.length);
                        System.arraycopy(decodedSPS, 0, byteSPS, startSeq.length, decodedSPS.length);
                        System.arraycopy(startSeq, 0, bytePPS, 0, startSeq.length);
                        System.arraycopy(decodedPPS, 0, bytePPS, startSeq.length, decodedPPS.length);

                        // MediaFormat.setByteBuffer needs API 16, so older devices skip the
                        // codec-specific data.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(byteSPS));
                            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(bytePPS));
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the executor field with a fresh one and runs the whole session opening on it; any
     * failure there resets all session state.
     */
    private void startRtspThread(final String uri) {
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    openSession(uri);
                } catch (IOException | IllegalArgumentException | InterruptedException e) {
                    if (debug) Log.w(TAG, "Could not start RTSP thread: ", e);
                    resetState();
                }
            }
        });
    }

    /**
     * This function establishes a connection to the media server, extracts media format info,
     * sets up, plays and remain in communication with the server to send a pause and teardown
     * commands when the session is terminated
     * @param uri An RTSP uri that points to a video feed
     * @throws IOException
     * @throws InterruptedException
     */
    private void openSession(String uri) throws IOException, InterruptedException {
        String fullUri = uri.substring(uri.indexOf(RTSP_SCHEME) + RTSP_SCHEME.length());
        String host = "";
        int slashPos = fullUri.indexOf("/");
        if (slashPos != -1) host = fullUri.substring(0, slashPos);
        else host = fullUri;
        int colonPos = host.indexOf(':');
        if (colonPos != -1) {
            this.host = host.substring(0, colonPos);
            try {
                port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
            } catch (NumberFormatException e) {
                // Thrown to startRtspThread, which logs it and resets state.
                throw new IllegalArgumentException("Error: Port number is not a number");
            }
        } else {
            this.host = host;
            port = DEFAULT_RTSP_PORT;
        }
        // A URI ending in the host and a slash gives an empty path, and sendRequest then leaves it
        // out. A URI with no slash after the host has no path.
        if (slashPos == -1) path = null;
        else path = fullUri.substring(slashPos + 1);
        openSocket();
        // DESCRIBE on success goes on to SETUP and PLAY on this same thread.
        sendDescribe();
    }

    private void sendRequest(String commandName) throws IOException {
        if (state != State.CLOSED) {
            Log.d(TAG, " Sending " + commandName + " command");
            cseq++;
            StringBuilder request = new StringBuilder(commandName).append(" ").append(RTSP_SCHEME).append(host).append(":").append(port).append("/");

            if (!TextUtils.isEmpty(path)) request.append(path);
            request.append(" ").append(RTSP_VERSION).append(" ").append(LINE_END)
                    .append("CSeq: ").append(cseq).append(LINE_END);
            if (!TextUtils.isEmpty(sessionId)) request.append("Session: ").append(sessionId).append(LINE_END);
            request.append(LINE_END);
            outputStream.write(request.toString().getBytes("UTF-8"));
            outputStream.flush();
        }
    }

    /**
     * Splits on whitespace, ';' and ':', so "a=control:trackID=1" gives "trackID=1". A line with
     * fewer than two tokens throws NoSuchElementException, which the callers in readResponseCode
     * catch.
     */
    private String parseSecondToken(String line) {
        StringTokenizer tokenizer = new StringTokenizer(line, " \t\n\r\f;:");
        // Skip first token
        tokenizer.nextToken();
        // Return second token
        return tokenizer.nextToken();
    }

    private void resetAudio() {
        if (audioSink != null) audioSink.stop();
    }

    private void releaseVideo() {
        if (videoSink != null) {
            // The size listener is detached before the renderer stops, so no size change is
            // reported from a stopped sink.
            videoSink.setSizeListener(null);
            videoSink.stop();
        }
    }

    /**
     * TEARDOWN is sent before the socket closes, and only if a session was started. A failed
     * TEARDOWN still lets the socket, timer and executor close; an exception in any of those skips
     * the later ones, but the fields below are always reset.
     */
    private void resetState() {
        if (state != State.NONE) {
            try {
                sendTeardown();
            } catch (Exception e1) {
                if (debug) Log.w(TAG, "Could not send TEARDOWN: ", e1);
            }
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                if (keepAliveTimer != null) {
                    keepAliveTimer.cancel();
                    keepAliveTimer = null;
                }
                if (executor != null) {
                    executor.shutdownNow();
                    executor = null;
                }
            } catch (Exception e1) {
                if (debug) Log.w(TAG, "Could not close server socket: ", e1);
            }
        }
        // Cleared even when closing failed, so the next start begins from a clean session.
        state = State.NONE;
        // RTSP
        host = null;
        port = 0;
        path = null;

        videoSetup = false;
        audioSetup = false;

        cseq = 0;
        audioProtocol = null;
        videoProtocol = null;
        audioPort = -1;
        videoPort = -1;
        sessionId = null;
        audioTrackId = null;
        videoTrackId = null;
        useTrackKeyword = false;
        useTrackUrls = true;
        pendingSetups = 0;
        hasAudio = false;
        // Clears the inherited URI; start keeps a copy before calling this.
        uri = null;
    }

    /**
     * Failures are logged and rethrown so startRtspThread can reset state.
     */
    private void openSocket() throws IOException {
        try {
            InetAddress serverAddr = InetAddress.getByName(host);
            socket = new Socket(serverAddr, port);
        } catch (UnknownHostException e) {
            if (debug) Log.w(TAG, "Could not find host", e);
            throw e;
        } catch (IOException e) {
            if (debug) Log.w(TAG, "Could not establish socket", e);
            throw e;
        }

        try {
            inputStream = socket.getInputStream();
        } catch (IOException e) {
            if (debug) Log.w(TAG, "Could not create buffer to read from server: ", e);
            throw e;
        }
        try {
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            if (debug) Log.w(TAG, "Could not create buffer to write to server: ", e);
            throw e;
        }

        state = State.INIT;
        keepAliveTimer = new Timer();
        keepAliveTask = new KeepAliveTask();
        // The timer starts only after both streams are open, so its OPTIONS never meets a null
        // output stream.
        keepAliveTimer.scheduleAtFixedRate(keepAliveTask, initialDelayMs, keepAliveIntervalMs);
    }

    private void sendTeardown() throws IOException {
        sendRequest(TEARDOWN_METHOD);
    }

    /**
     * The 200 reply holds the SDP; readResponseCode fills the track ids from it, which sendSetup
     * needs. Any other status ends the chain without SETUP.
     */
    private void sendDescribe() throws IOException, InterruptedException {
        sendRequest(DESCRIBE_METHOD);

        int status = readResponseCode();
        if (status != 200) {
            Log.w(TAG, "Invalid Server Response");
        } else {
            Log.d(TAG, "Describe Request succeeded");
            sendSetup();
        }
    }

    private void sendOptions() throws IOException {
        sendRequest(OPTIONS_METHOD);
    }

    /**
     * Only a 200 reply moves the state to PLAYING.
     */
    private void sendPlay() throws IOException {
        sendRequest(PLAY_METHOD);

        int status = readResponseCode();
        if (status != 200) {
            Log.w(TAG, "Invalid Server Response");
        } else {
            Log.d(TAG, "Starting playback - Starting Timer event");
            state = State.PLAYING;
        }
    }

    private void sendPause() throws IOException {
        sendRequest(PAUSE_METHOD);
    }

    /**
     * Each call sets up at most one track, video first and then audio, and reads the reply, which
     * gives the session id. It then sleeps 20 ms and calls itself again. Once video is set up, and
     * audio is too or there is no audio track id, it sends PLAY through sendPlay. With no video
     * track id nothing is set up or played.
     */
    private void sendSetup() throws IOException, InterruptedException {
        // Playback starts when video is set up and audio is set up, absent, or has no track id.
        if (videoSetup && (audioSetup || !hasAudio || TextUtils.isEmpty(audioTrackId))) {
            if (debug) Log.d(TAG, "Setup already established");
            sendPlay();
        } else if (TextUtils.isEmpty(videoTrackId)) {
            Log.w(TAG, "No video track to set up");
        } else {
            StringBuilder setup = new StringBuilder(SETUP_METHOD);

            // Counted here because SETUP is built directly rather than through sendRequest.
            cseq++;

            if (!TextUtils.isEmpty(videoTrackId) && !videoSetup) {
                Log.d(TAG, "*** Setting up Video Track: ");
                if (useTrackUrls) {
                    if (path != null) {
                        if (useTrackKeyword) {
                            setup.append(" " + RTSP_SCHEME + host + ":" + port + "/" + path + "/track=" + videoTrackId + " " + RTSP_VERSION + "\r\n");
                        } else {
                            setup.append(" " + RTSP_SCHEME + host + ":" + port + "/" + path + "/trackID=" + videoTrackId + " " + RTSP_VERSION + "\r\n");
                        }
                    } else {
                        if (useTrackKeyword) {
                            setup.append(" " + RTSP_SCHEME + host + ":" + port + "/track=" + videoTrackId + " " + RTSP_VERSION + "\r\n");
                        } else {
                            setup.append(" " + RTSP_SCHEME + host + ":" + port + "/trackID=" + videoTrackId + " " + RTSP_VERSION + "\r\n");
                        }
                    }
                } else {
                    if (path != null) {
                        setup.append(" ").append(RTSP_SCHEME + host + ":" + port + "/" + path + "/stream=" + videoTrackId).append(" ").
                                append(RTSP_VERSION).append(LINE_END);
                    } else {
                        setup.append(" ").append(RTSP_SCHEME + host + ":" + port + "/stream=" + videoTrackId).append(" ").
                                append(RTSP_VERSION).append(LINE_END);
                    }
                }
                setup.append("CSeq: " + cseq + LINE_END);
                if (sessionId != null) {
                    setup.append("Session: " + sessionId + LINE_END);
                }

                // Video asks for client ports 9000 and 9001 with the protocol taken from the SDP.
                setup.append("Transport: " + videoProtocol + ";unicast;client_port=" + (CLIENT_RTP_PORT) + "-" + (CLIENT_RTP_PORT + 1) + LINE_END + LINE_END);

                outputStream.write(setup.toString().getBytes());
                outputStream.flush();
                // The reply is read so a Session header can set sessionId for the next request;
                // videoSetup is set whatever the status.
                readResponseCode();
                pendingSetups--;
                videoSetup = true;
            } else if (!TextUtils.isEmpty(audioTrackId) && !audioSetup && hasAudio) {

                Log.d(TAG, "*** Setting up Audio Track: ");
                if (useTrackUrls) {
                    if (path != null) {
                        if (useTrackKeyword) {
                            setup.append(" " + RTSP_SCHEME + host + ":" + port + "/" + path + "/track=" + audioTrackId + " " + RTSP_VERSION + "\r\n");
                        } else {
                            setup.append(" " + RTSP_SCHEME + host + ":" + port + "/" + path + "/trackID=" + audioTrackId + " " + RTSP_VERSION + "\r\n");
                        }
                    } else {
                        if (useTrackKeyword) {
                            setup.append(" " + RTSP_SCHEME + host + ":" + port + "/track=" + audioTrackId + " " + RTSP_VERSION + "\r\n");
                        } else {
                            setup.append(" " + RTSP_SCHEME + host + ":" + port + "/trackID=" + audioTrackId + " " + RTSP_VERSION + "\r\n");
                        }
                    }
                } else {

                    if (path != null) {
                        setup.append(" ").append(RTSP_SCHEME + host + ":" + port + "/" + path + "/stream=" + audioTrackId).append(" ").
                                append(RTSP_VERSION).append(LINE_END);
                    } else {
                        setup.append(" ").append(RTSP_SCHEME + host + ":" + port + "/stream=" + audioTrackId).append(" ").
                                append(RTSP_VERSION).append(LINE_END);
                    }
                }
                setup.append("CSeq: " + cseq + LINE_END);
                if (sessionId != null) {
                    setup.append("Session: " + sessionId + LINE_END);
                }

                // Audio asks for the next port pair, 9002 and 9003.
                setup.append("Transport: " + audioProtocol + ";unicast;client_port=" + (CLIENT_RTP_PORT + 2) + "-" + (CLIENT_RTP_PORT + 3)
                        + LINE_END + LINE_END);

                outputStream.write(setup.toString().getBytes("UTF-8"));
                outputStream.flush();
                readResponseCode();
                pendingSetups--;
                audioSetup = true;
            }
            // Wait briefly, then set up the next track or start playback
            Thread.sleep(20);
            // With both tracks the recursion is three calls deep: video SETUP, audio SETUP, then
            // PLAY.
            sendSetup();
        }
    }

    /**
     * Returns the status code from the first line, so "RTSP/1.0 200 OK" gives 200. Returns 0 when
     * the client is CLOSED or when reading or parsing throws, including at end of stream where the
     * read returns -1. On 200 it also scans the SDP lines and takes the id of a Session header.
     */
    private int readResponseCode() {
        int rspStatusCode = 0;
        if (state != State.CLOSED) {
            try {
                int len = inputStream.read(readBuffer, 0, readBuffer.length);
                String line = new String(readBuffer, 0, len, "UTF-8");
                // tokens[0] is the status line; later elements are headers and SDP lines.
                String[] tokens = line.split(LINE_END);
                line = tokens[0];
                StringTokenizer statusTokens = new StringTokenizer(line, " \t\n\r\f");
                // skip the first token, as it is the protocol version
                statusTokens.nextToken();
                // status code
                rspStatusCode = Integer.parseInt(statusTokens.nextToken());

                if (line == null) {
                    if (debug) Log.d(TAG, "parseServerResponse# Could not communicate with local RTSP server");
                    rspStatusCode = -1;
                } else {
                    if (rspStatusCode == 200) {// code 200
                        // Scans each line after the status line; a "Session:" line sets sessionId,
                        // and m= lines start a media section.
                        int ix = 1;
                        do {
                            if (ix >= tokens.length || tokens[ix] == null) break;
                            // "Session: 12345;timeout=60" gives the session id "12345".
                            if (tokens[ix].regionMatches(true, 0, "Session:", 0, 8)) sessionId = parseSecondToken(tokens[ix]);
                            StringTokenizer lineTokens = new StringTokenizer(tokens[ix], " \t\n\r\f;:");
                            while (lineTokens.hasMoreTokens()) {
                                String word = lineTokens.nextToken();
                                // Only the first audio section is used, since later ones find
                                // audioTrackId already set.
                                if (word.equals("m=audio") && TextUtils.isEmpty(audioTrackId)) {
                                    hasAudio = true;
                                    lineTokens.nextToken();// skip port
                                    audioProtocol = new String(lineTokens.nextToken());
                                    if (lineTokens.hasMoreTokens()) audioPort = Integer.parseInt(lineTokens.nextToken());
                                    ix++;
                                    // Moves to the first later line containing a=control; the
                                    // outer ix++ then steps past it.
                                    while (ix < tokens.length && tokens[ix].indexOf(ATTR_CONTROL) == -1) {
                                        ix++;
                                    }
                                    if (ix < tokens.length && tokens[ix].indexOf(ATTR_CONTROL) != -1) {
                                        String audioLine = parseSecondToken(tokens[ix]);
                                        // Takes the one character at index 8, after "trackID=", so
                                        // "trackID=2" gives "2".
                                        if (audioLine.indexOf("trackID") != -1) {
                                            audioTrackId = audioLine.substring(8, 9);
                                            useTrackKeyword = false;
                                            useTrackUrls = true;
                                        } else if (audioLine.indexOf("track") != -1) {
                                            // Takes everything after "track", so "track1" gives
                                            // "1", and SETUP later uses "/track=".
                                            audioTrackId = audioLine.substring(audioLine.indexOf("track") + 5, audioLine.length());
                                            useTrackKeyword = true;
                                            useTrackUrls = true;
                                        } else if (audioLine.indexOf("stream") != -1) {
                                            // Takes the one character at index 7, after "stream=",
                                            // so "stream=0" gives "0".
                                            audioTrackId = audioLine.substring(7, 8);
                                            useTrackUrls = false;
                                        } else {
                                            // Any other control value is used whole and sent in
                                            // the "/stream=" URL form.
                                            audioTrackId = audioLine;
                                            useTrackUrls = false;
                                        }
                                    }
                                } else if (word.equals("m=video") && TextUtils.isEmpty(videoTrackId)) {
                                    // parse video control
                                    lineTokens.nextToken();
                                    videoProtocol = new String(lineTokens.nextToken());
                                    if (lineTokens.hasMoreTokens()) videoPort = Integer.parseInt(lineTokens.nextToken());
                                    ix++;
                                    // a=control:remoteurl
                                    while (ix < tokens.length && tokens[ix].indexOf(ATTR_CONTROL) == -1) {
                                        ix++;
                                    }
                                    // Control Attribute
                                    if (ix < tokens.length && tokens[ix].indexOf(ATTR_CONTROL) != -1) {
                                        // Parse video track id
                                        String videoLine = parseSecondToken(tokens[ix]);
                                        if (videoLine.indexOf("trackID") != -1) {
                                            videoTrackId = videoLine.substring(8, 9);
                                            useTrackKeyword = false;
                                            useTrackUrls = true;
                                        } else if (videoLine.indexOf("track") != -1) {
                                            videoTrackId = videoLine.substring(videoLine.indexOf("track") + 5, videoLine.length());
                                            useTrackKeyword = true;
                                            useTrackUrls = true;
                                        } else if (videoLine.indexOf("stream") != -1) {
                                            videoTrackId = videoLine.substring(7, 8);
                                            useTrackUrls = false;
                                        } else {
                                            videoTrackId = videoLine;
                                            useTrackUrls = false;
                                        }
                                    }
                                }
                            }
                            ix++;
                        } while (true);
                    }
                }
            } catch (Exception e) {
                if (debug) Log.w(TAG, "Could not read in string from buffer: " + e);
            }
        }
        return rspStatusCode;
    }

    @Override
    public void setSizeListener(SizeChangeListener listener) {
        // Has no effect before configureVideo has created the video sink.
        if (videoSink != null) videoSink.setSizeListener(listener);
    }

    @Override
    public void configureVideo(VideoSurfaceView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Below API 16 no video sink or format is created, and configure then does nothing for
            // video.
            mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
            videoSink = new H264VideoRenderer(mediaFormat, new Surface(view.getVideoRender().getSurfaceTexture()));
        }
    }

    @Override
    public void configure(Properties trackInfo) {
        // Reads "video_framerate", "video_fmtp" and "audio_format". The frame rate and parameter
        // sets go into the shared format before the video sink starts, so the renderer sees them
        // when it starts.
        if (trackInfo != null) {
            parseFrameRate((String) trackInfo.get("video_framerate"));
            parseParameterSets((String) trackInfo.get("video_fmtp"));
            if (videoSink != null) videoSink.start();
            String audioFormat = (String) trackInfo.get("audio_format");
            // Audio is configured only when a format string is given.
            if (!TextUtils.isEmpty(audioFormat)) configureAudio(audioFormat);
        }
    }

    @Override
    public void start() {
        if (!TextUtils.isEmpty(uri) && uri.contains(RTSP_SCHEME)) {
            // Copied because resetState clears the inherited URI.
            String newUri = new String(uri);
            ExecutorService previous = executor;
            // resetState interrupts the previous session thread with shutdownNow; the wait below
            // then lets it finish.
            resetState();
            // The previous session's task ends before the new socket opens; until then it could
            // still read or write the streams the new session puts in the shared fields.
            try {
                if (previous != null) previous.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                if (debug) Log.w(TAG, "Interrupted while ending the previous session", e);
            }
            uri = newUri;
            // INIT replaces a CLOSED left by stop, so sendRequest and readResponseCode work again
            // for the new session.
            state = State.INIT;
            startRtspThread(uri);
        }
    }

    @Override
    public void stop() {
        // The TEARDOWN write and socket close run on their own thread, so the caller does not
        // block on the network.
        new Thread() {
            @Override
            public void run() {
                resetState();
            }
        }.start();
        // Set as soon as the thread is started; the sinks are released at once rather than after
        // teardown.
        state = State.CLOSED;
        releaseVideo();
        resetAudio();
    }

    @Override
    public int getVideoHeight() {
        // 0 until configureVideo has created a sink.
        return videoSink != null ? videoSink.getVideoHeight() : 0;
    }

    @Override
    public int getVideoWidth() {
        return videoSink != null ? videoSink.getVideoWidth() : 0;
    }

    public String getHost() {
        return new String(host);
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        // Null when the URI had no slash after the host.
        return path != null ? new String(path) : null;
    }

    enum State {
        NONE,
        INIT,
        PLAYING,
        CLOSED
    }

    /**
     * Requests sendCommand can queue; each maps to the matching send method.
     */
    enum Command {
        DESCRIBE,
        OPTIONS,
        SETUP,
        PLAY,
        PAUSE,
        TEARDOWN
    }

    /**
     * Runs on the Timer thread but only queues OPTIONS, so the socket is written from the session
     * thread alone.
     */
    private class KeepAliveTask extends TimerTask {
        @Override
        public void run() {
            sendCommand(Command.OPTIONS);
        }
    }
}
