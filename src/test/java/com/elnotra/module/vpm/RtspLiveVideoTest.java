package com.elnotra.module.vpm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import camera.Camera;

import com.elnotra.module.vpm.player.VideoPlayerFragment;
import com.elnotra.module.vpm.rtsp.RtspStream;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;
import com.webileapps.fragments.Host;

import device.AvcDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Live RTSP video through VideoPlayerModule.playLiveVideo, as the camera pager calls it: the bridge
 * between the camera stand-in (or its TLS relay) and the app's own RTSP client on loopback, the
 * native depacketizer, the decoder and the audio track.
 */
@RunWith(RobolectricTestRunner.class)
public class RtspLiveVideoTest {
    private static final List<Object> PLAYING = Arrays.asList(StatusCode.PREPARED, StatusCode.CONNECTING,
            StatusCode.CONNECTED, StatusCode.BUFFERING, StatusCode.PLAYING);
    private Camera camera;
    private Host host;
    private VideoPlayerModule module;
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<float[]> ratios = new CopyOnWriteArrayList<>();
    private final List<byte[]> audio = new CopyOnWriteArrayList<>();
    private AudioTrack track;
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (written, data, format) -> {
        track = written;
        audio.add(data);
    };

    @Before
    public void setUp() throws Exception {
        // the device's parts: its H.264 decoder and its speaker
        AvcDecoder.register();
        ShadowAudioTrack.addAudioDataListener(speaker);
        camera = new Camera(0, "admin", "secret");
        host = new Host();
        module = new VideoPlayerModule(host.activity);
        host.activity.addContentView(module, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.idle(20);
    }

    @After
    public void tearDown() throws Exception {
        module.stopLiveVideo();
        camera.close();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        host.idle(100);
    }

    private void waitFor(BooleanSupplier condition, long ms) throws Exception {
        for (long t = 0; !condition.getAsBoolean() && t < ms; t += 100) {
            host.idle(100);
        }
    }

    private void play(String address, String password) {
        module.playLiveVideo("app1", address, "user1", "admin", password, events::add, status -> {
            events.add(status);
            if (status == StatusCode.PREPARED) {
                module.setAspectRatioListener((x, y) -> ratios.add(new float[]{x, y}));
            }
        });
    }

    private void playUntilPlaying(String address) throws Exception {
        play(address, "secret");
        waitFor(() -> events.contains(StatusCode.PLAYING) && !audio.isEmpty() && firstKeyUnit() != null, 8000);
        assertEquals(PLAYING, events);
    }

    /**
     * The first access unit the decoder got that is not a P picture. The renderer opens the decoder on a thread of
     * its own and drops the units fed before it is open (H264VideoRenderer.start), so the camera's first units may
     * be lost; its next SPS, PPS and IDR picture follow within a second.
     */
    private static byte[] firstKeyUnit() {
        return AvcDecoder.units.stream().filter(unit -> unit[4] != 0x41).findFirst().orElse(null);
    }

    /** The methods of the requests the camera got, in order. */
    private List<String> cameraRequests() {
        List<String> methods = new ArrayList<>();
        for (String request : camera.requests) {
            methods.add(request.split(" ")[0]);
        }
        return methods;
    }

    /** What both sides of the bridge did once playing: the camera's exchange, video units, size, audio. */
    private void assertPlayed(String address) {
        assertEquals(Arrays.asList("DESCRIBE", "SETUP", "SETUP", "PLAY"), cameraRequests());
        // the address as given, with the signed token; PLAY only once the app's own client played the bridge
        assertTrue(camera.requests.get(0), camera.requests.get(0).startsWith("DESCRIBE " + address + "&X-videoToken=app%3Dapp1%3Blogin%3Duser1"));
        // Annex-B access units from the depacketizer: the first key one SPS, PPS and the IDR picture
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(firstKeyUnit(), 5));
        // the camera's 64x48 pictures
        assertEquals(1, ratios.size());
        assertEquals(64 / 48f, ratios.get(0)[0] / ratios.get(0)[1], 0.01f);
        // the camera's PCMU silence, 20 ms as 16-bit samples
        assertArrayEquals(new byte[320], audio.get(0));
    }

    @Test
    public void rtspCameraPlaysVideoAndAudio() throws Exception {
        String address = "rtsp://127.0.0.1:" + camera.getPort() + "/live?channel=1";
        playUntilPlaying(address);
        assertPlayed(address);
    }

    @Test
    public void rtspsThroughTheTlsRelay() throws Exception {
        String address = "rtsps://127.0.0.1:" + camera.listenTls(0) + "/live?channel=1";
        playUntilPlaying(address);
        assertPlayed(address);
    }

    @Test
    public void wrongPasswordIsUnauthorized() throws Exception {
        play("rtsp://127.0.0.1:" + camera.getPort() + "/live?channel=1", "wrong");
        waitFor(() -> events.contains(ErrorCode.UNAUTHORIZED), 5000);
        assertEquals(Arrays.asList(StatusCode.PREPARED, StatusCode.CONNECTING, ErrorCode.UNAUTHORIZED), events);
    }

    @Test
    public void cameraGoneReconnectsThenFails() throws Exception {
        playUntilPlaying("rtsp://127.0.0.1:" + camera.getPort() + "/live?channel=1");
        events.clear();
        camera.close();
        waitFor(() -> events.contains(ErrorCode.CONNECTION_FAIL), 5000);
        // the bridge's reconnect is refused; as the player was playing, it tries once more itself
        assertEquals(Arrays.asList(StatusCode.RECONNECTING, StatusCode.CONNECTING, ErrorCode.CONNECTION_FAIL), events);
    }

    @Test
    public void stopLiveVideoClosesBothSessions() throws Exception {
        playUntilPlaying("rtsp://127.0.0.1:" + camera.getPort() + "/live?channel=1");
        Fragment player = host.activity.getSupportFragmentManager().findFragmentById(module.getId());
        java.lang.reflect.Field field = VideoPlayerFragment.class.getDeclaredField("rtspPlayer");
        field.setAccessible(true);
        URI local = URI.create(((RtspStream) field.get(player)).getUri());
        assertEquals(1, camera.connections.get());
        module.stopLiveVideo();
        waitFor(() -> camera.connections.get() == 0 && !listening(local), 3000);
        assertEquals(0, camera.connections.get());
        // the bridge's local RTSP server is gone too, and the audio track is released
        assertFalse(listening(local));
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void cameraReplyInThreePartsIsReadWhole() throws Exception {
        List<String> next = new CopyOnWriteArrayList<>();
        try (ServerSocket slow = new ServerSocket(0)) {
            // a camera whose DESCRIBE reply comes in three parts, as over a slow link
            new Thread(() -> {
                try (Socket s = slow.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    String cseq = "";
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        cseq = line.startsWith("CSeq") ? line : cseq;
                    }
                    String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Camera\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                            + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0LACpWgUH5A,aM48gA==\r\na=control:trackID=1\r\n";
                    String reply = "RTSP/1.0 200 OK\r\n" + cseq + "\r\nContent-Base: rtsp://127.0.0.1:" + slow.getLocalPort()
                            + "/live/\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
                    for (int i = 0; i < 3; i++) {
                        s.getOutputStream().write(reply.substring(reply.length() * i / 3, reply.length() * (i + 1) / 3).getBytes(StandardCharsets.US_ASCII));
                        Thread.sleep(300);
                    }
                    next.add(String.valueOf(in.readLine()));
                } catch (IOException | InterruptedException e) {
                    next.add(e.toString());
                }
            }).start();
            play("rtsp://127.0.0.1:" + slow.getLocalPort() + "/live", "secret");
            waitFor(() -> !next.isEmpty(), 5000);
        }
        // the bridge read the reply whole and sets up the track
        assertTrue(String.valueOf(next), next.get(0).startsWith("SETUP rtsp://127.0.0.1:"));
    }

    private static boolean listening(URI address) {
        try (Socket s = new Socket(address.getHost(), address.getPort())) {
            return true;
        } catch (IOException refused) {
            return false;
        }
    }
}
