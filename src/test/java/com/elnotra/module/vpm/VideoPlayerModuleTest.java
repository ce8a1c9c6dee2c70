package com.elnotra.module.vpm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import camera.CameraHttps;

import com.elnotra.module.vpm.player.MjpegPlayerFragment;
import com.elnotra.module.vpm.utils.MuLawEncoder;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AudioErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AudioStatusCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;
import com.elnotra.module.vpm.utils.ZoomMath;
import com.webileapps.fragments.Host;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * VideoPlayerModule in the app's activity, as the camera pager places it, against the camera
 * stand-in's HTTPS side.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerModuleTest {
    /**
     * The camera side; tests read its requests, openStreams and uploads, and set talkReply to
     * shape its answers.
     */
    private CameraHttps camera;
    private Host host;
    private VideoPlayerModule module;
    /** Statuses and errors in arrival order, as the module hands them to its listeners. */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Filled only by the consumer and listener attached on PREPARED, so a refused play leaves
     * these empty.
     */
    private final List<Bitmap> snapshots = new CopyOnWriteArrayList<>();
    private final List<float[]> ratios = new CopyOnWriteArrayList<>();
    /**
     * The same instance goes to the module and to PinchToZoom, so a pinch on the surface changes
     * the scale that pinchOnTheSurfaceZooms reads back.
     */
    private final ZoomMath zoomMath = new ZoomMath();

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, read back as camera.port; play always logs in as admin, so a
        // password other than secret is refused.
        camera = new CameraHttps(0, "admin", "secret");
        host = new Host();
        module = new VideoPlayerModule(host.activity);
        host.activity.addContentView(module, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.idle(20);
    }

    @After
    public void tearDown() {
        module.onClose();
        camera.stop();
    }

    private String url(String path) {
        return "https://127.0.0.1:" + camera.port + "/" + path + "?resolution=320x240";
    }

    /**
     * Polls in 100 ms host steps, so 5000 ms means at most 50 steps; it returns silently on
     * timeout and leaves the failure to the assertion that follows.
     */
    private void waitFor(BooleanSupplier condition, long ms) throws Exception {
        for (long t = 0; !condition.getAsBoolean() && t < ms; t += 100) {
            host.idle(100);
        }
    }

    /** playLiveVideo with the listeners injected on PREPARED, as the camera pager does it. */
    private void play(String app, String address, String password) {
        // Arguments are the app, the address, the app login user1, the camera login admin and the
        // password; errors and statuses land in one list, in arrival order.
        module.playLiveVideo(app, address, "user1", "admin", password, events::add, status -> {
            events.add(status);
            if (status == StatusCode.PREPARED) {
                module.setZoomMath(zoomMath);
                module.setSnapshotConsumer(snapshots::add);
                module.setAspectRatioListener((x, y) -> ratios.add(new float[]{x, y}));
                module.setSurfaceTouchListener(new PinchToZoom());
            }
        });
    }

    private void playMjpeg() throws Exception {
        play("app1", url("video/image.mjpeg"), "secret");
        waitFor(() -> events.contains(StatusCode.PLAYING), 5000);
    }

    /**
     * The fragment in the module's own container: null before any player is placed and after
     * stopLiveVideo removes it.
     */
    private Fragment player() {
        return host.activity.getSupportFragmentManager().findFragmentById(module.getId());
    }

    @Test
    public void playLiveVideoShowsTheMjpegCamera() throws Exception {
        playMjpeg();
        assertEquals(Arrays.asList(StatusCode.PREPARED, StatusCode.CONNECTING, StatusCode.CONNECTED,
                StatusCode.BUFFERING, StatusCode.PLAYING), events);
        // the camera got the signed token and the frames reached the surface, 320x240 pictures
        String token = URLDecoder.decode(camera.requests.get(0).replaceFirst(".*X-videoToken=", ""), "UTF-8");
        // The signature must be 32 uppercase hex digits, after the app, the login and a numeric
        // ts.
        assertTrue(token, token.matches("app=app1;login=user1;ts=\\d+;sig=[0-9A-F]{32}"));
        // Exactly one ratio, so the listener fires once per stream and not once per frame.
        assertEquals(1, ratios.size());
        assertEquals(320 / 240f, ratios.get(0)[0] / ratios.get(0)[1], 0.01f);
    }

    @Test
    public void playLiveVideoReadsABareJpegStream() throws Exception {
        play("app1", url("video/stream.cgi"), "secret");
        waitFor(() -> events.contains(StatusCode.PLAYING), 5000);
        // Only the last event is checked, so the statuses leading up to PLAYING for this bare
        // stream may differ from the MJPEG case.
        assertEquals(StatusCode.PLAYING, events.get(events.size() - 1));
        assertEquals(320 / 240f, ratios.get(0)[0] / ratios.get(0)[1], 0.01f);
    }

    @Test
    @Config(instrumentedPackages = "com.elnotra.module.vpm.player") // its System.currentTimeMillis() runs on Robolectric's clock
    public void playLiveVideoRefusals() throws Exception {
        // The ftp scheme is refused before any player is placed, so PREPARED never comes and
        // player() stays null.
        play("app1", "ftp://127.0.0.1/video/image.mjpeg", "secret");
        assertEquals(Arrays.asList(ErrorCode.INVALID_URL), events);
        assertNull(player());

        // an address without a host: the player refuses it as it is placed
        events.clear();
        play("app1", "https:/video/image.mjpeg", "secret");
        // The refusal only comes once the placing transaction runs, hence the idle.
        host.idle(0);
        assertEquals(Arrays.asList(ErrorCode.INVALID_URL), events);

        // a wrong password: three tries, then a failed connection...
        events.clear();
        play("app1", url("video/image.mjpeg"), "wrong");
        waitFor(() -> events.contains(ErrorCode.CONNECTION_FAIL), 5000);
        assertEquals(Arrays.asList(StatusCode.PREPARED, StatusCode.CONNECTING, ErrorCode.CONNECTION_FAIL), events);
        // The two refusals above never reached the camera, so all three recorded requests are this
        // play's tries.
        assertEquals(3, camera.requests.size());

        // ...and UNAUTHORIZED once the last pause is more than 15 minutes old
        events.clear();
        play("app1", url("video/image.mjpeg"), "wrong");
        host.idle(0); // the player starts; its surface comes with the next GL frame
        // Moves Robolectric's clock ahead by 960000 ms (16 minutes); the Config above makes the
        // player's System.currentTimeMillis() follow it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 16 * 60 * 1000);
        waitFor(() -> events.contains(ErrorCode.UNAUTHORIZED), 5000);
        assertEquals(Arrays.asList(StatusCode.PREPARED, StatusCode.CONNECTING, ErrorCode.UNAUTHORIZED), events);
    }

    @Test
    public void emptyAppSelectsDirectPlay() throws Exception {
        // An empty app gives direct_play "Y" and "app1" gives "N"; each play replaces the player,
        // so player() always reads the newest one.
        play("", url("video/image.mjpeg"), "secret");
        host.idle(0);
        assertEquals("Y", player().getArguments().getString("direct_play"));
        play("app1", url("video/image.mjpeg"), "secret");
        host.idle(0);
        assertEquals("N", player().getArguments().getString("direct_play"));
        // a player made without the flag plays as one without direct play
        events.clear();
        // Placing the fragment directly skips playLiveVideo, so its arguments carry no direct_play
        // entry.
        host.activity.getSupportFragmentManager().beginTransaction().replace(module.getId(),
                MjpegPlayerFragment.newInstance(url("video/image.mjpeg"), "app=app1", "admin", "secret", null)).commit();
        waitFor(() -> events.contains(StatusCode.PLAYING), 5000);
        assertEquals(Arrays.asList(StatusCode.PREPARED, StatusCode.CONNECTING, StatusCode.CONNECTED,
                StatusCode.BUFFERING, StatusCode.PLAYING), events);
    }

    @Test
    public void stopLiveVideoRemovesThePlayerAndClosesTheCamera() throws Exception {
        playMjpeg();
        assertEquals(1, camera.openStreams.get());
        module.stopLiveVideo();
        // The player is gone as soon as stopLiveVideo returns, but the camera sees its stream
        // close later, hence the wait.
        assertNull(player());
        waitFor(() -> camera.openStreams.get() == 0, 3000);
        assertEquals(0, camera.openStreams.get());
    }

    @Test
    public void requestSnapshotHandsTheNextFrameToTheConsumer() throws Exception {
        playMjpeg();
        // No frame is handed over unprompted; one request gives exactly one bitmap, full 320x240.
        assertTrue(snapshots.isEmpty());
        module.requestSnapshot();
        waitFor(() -> !snapshots.isEmpty(), 3000);
        assertEquals(1, snapshots.size());
        assertEquals(320, snapshots.get(0).getWidth());
        assertEquals(240, snapshots.get(0).getHeight());
    }

    @Test
    public void getCameraSnapshot() throws Exception {
        VideoPlayerModule.Snapshot snapshot = new VideoPlayerModule.Snapshot(host.activity);
        // The call blocks and returns the JPEG bytes, which decode to the requested 320 width.
        byte[] jpeg = snapshot.getCameraSnapshot(url("cgi/image.jpg"), "user1", "app1", "admin", "secret");
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, bitmap.getWidth());
        // an address without a query: the token starts one
        snapshot.getCameraSnapshot("https://127.0.0.1:" + camera.port + "/cgi/image.jpg", "user1", "app1", "admin", "secret");
        String request = camera.requests.get(camera.requests.size() - 1);
        // With no query in the address, the token opens one with '?'; its value is URL-encoded,
        // here app=app1;login=user1.
        assertTrue(request, request.startsWith("/cgi/image.jpg?X-videoToken=app%3Dapp1%3Blogin%3Duser1"));
        try {
            snapshot.getCameraSnapshot(url("cgi/image.jpg"), "user1", "app1", "admin", "wrong");
            // fail() throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unauthorized"));
        }
        // setCertificate: the keystore and password the HTTPS requests trust; with a wrong password it does not open
        VideoPlayerModule.setCertificate(R.raw.cacerts, "not the password");
        try {
            assertThrows(AssertionError.class,
                    () -> snapshot.getCameraSnapshot(url("cgi/image.jpg"), "user1", "app1", "admin", "secret"));
        } finally {
            VideoPlayerModule.setCertificate(-1, null);
        }
    }

    @Test
    public void talkAudioIsPostedAsMuLaw() throws Exception {
        // the microphone: a constant level, in real time, one sample short of what is asked for
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Fills all but the last requested sample with 1000 and reports size - 1, while
                // sleeping size / 8 ms, real time at 8000 samples a second; 1600 samples take 200
                // ms.
                Arrays.fill(buffer, offset, offset + size - 1, (short) 1000);
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size - 1;
            }
        });
        List<Object> audio = new CopyOnWriteArrayList<>();
        // The address already carries a query, so channel joins it with '&'.
        String address = url("img/g711u.cgi") + "&channel=1";
        camera.talkReply = "Status: 200 OK\r\n"; // a camera that answers with its status line alone
        module.startSendingAudio("app1", address, "user1", "admin", "secret", audio::add, audio::add);
        waitFor(() -> audio.contains(AudioStatusCode.CONNECTED), 3000);
        // Lets about 300 ms of microphone audio build up before the upload ends.
        host.idle(300);
        module.stopSendingAudio();
        waitFor(() -> audio.contains(AudioStatusCode.UPLOADED), 3000);
        assertEquals(Arrays.asList(AudioStatusCode.MIC_INITIALIZED, AudioStatusCode.CONNECTED, AudioStatusCode.UPLOADED), audio);
        byte[] body = camera.uploads.get(0);
        assertTrue(body.length > 0);
        byte[] expected = new byte[body.length];
        Arrays.fill(expected, MuLawEncoder.encode(3000));
        // Every byte of the body equals MuLawEncoder.encode(3000), so no sample outside the filled
        // range was encoded.
        assertArrayEquals(expected, body);

        // a refused upload
        host.idle(200);
        audio.clear();
        // The listeners are null here, yet the asserts below show the audio list still gets this
        // run's events.
        module.startSendingAudio("app1", address, "user1", "admin", "wrong", null, null);
        waitFor(() -> audio.contains(AudioStatusCode.CONNECTED), 3000);
        module.stopSendingAudio();
        waitFor(() -> audio.contains(AudioErrorCode.CONNECTION_FAIL), 3000);
        // The camera accepts the connection and only refuses at the end, so CONNECTED still comes
        // before the failure.
        assertEquals(Arrays.asList(AudioStatusCode.MIC_INITIALIZED, AudioStatusCode.CONNECTED, AudioErrorCode.CONNECTION_FAIL), audio);

        // the view closes while the sender's callbacks wait in its queue: they are dropped
        audio.clear();
        module.onStatusChange(AudioStatusCode.UPLOADED);
        module.onError(AudioErrorCode.UPLOAD_ERROR);
        module.onClose();
        // The queue runs only after onClose, so an empty list shows the callbacks were dropped and
        // not merely delayed.
        host.idle(0);
        assertTrue(audio.isEmpty());
    }

    @Test
    public void pinchOnTheSurfaceZooms() throws Exception {
        playMjpeg();
        assertEquals(1f, zoomMath.getScale(), 0f);
        // Fingers go from 180 to 300 px apart around (160, 200), a ratio near 1.67, so the
        // assertion's 1.2 leaves room for the detector's smoothing.
        pinch(module, 160, 200, 180, 300);
        assertTrue(String.valueOf(zoomMath.getScale()), zoomMath.getScale() > 1.2f);
    }

    /** Two fingers moving apart horizontally around (cx, cy), from start to end px apart. */
    private void pinch(ViewGroup view, float cx, float cy, float start, float end) throws Exception {
        // Eleven steps, i from 0 to 10, each moving the gap a tenth of the way; at i = 5 with 180
        // to 300 the gap is 240, putting the fingers at x = cx - 120 and cx + 120.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        for (int i = 0; i <= 10; i++) {
            float half = (start + (end - start) * i / 10) / 2;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = cx - half;
            coords[1].x = cx + half;
            coords[0].y = coords[1].y = cy;
            // The first step raises the second finger, with pointer index 1 shifted into the
            // action; later steps are moves.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (i == 0) {
                // A one-pointer ACTION_DOWN comes first, as a real gesture starts, using only the
                // first entry of the two-entry arrays.
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Event times advance 20 ms per step from the shared down time, matching the host's 20
            // ms idle.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20L, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            host.idle(20);
        }
    }

    /** The app's part (the camera pager's touch listener): a pinch drives the zoom math. */
    private class PinchToZoom implements com.elnotra.module.vpm.utils.VideoPlayerInterfaces.SurfaceTouchListener {
        private final ScaleGestureDetector detector = new ScaleGestureDetector(host.activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Each scale step passes the detector's factor and focus point to the shared zoom
                // math.
                zoomMath.doZoomPinch(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });

        @Override
        public boolean onSurfaceTouchEvent(MotionEvent event) {
            // Returns the detector's answer, so the surface learns whether the event was consumed.
            return detector.onTouchEvent(event);
        }
    }

    @Test
    public void mjpegSessionUrlCarriesASignedToken() throws Exception {
        String session = VideoPlayerModule.getMjpegSessionUrl("app1", url("video/image.mjpeg"), "user1");
        // The address already holds a query, so the token follows with '&'.
        assertTrue(session, session.startsWith(url("video/image.mjpeg") + "&X-videoToken="));
        String token = URLDecoder.decode(session.replaceFirst(".*X-videoToken=", ""), "UTF-8");
        // Session tokens carry the app and login with "-m" added: app1-m and user1-m.
        assertTrue(token, token.matches("app=app1-m;login=user1-m;ts=\\d+;sig=[0-9A-F]{32}"));
        // the token passes the check for its own login only, not another account's token
        assertTrue(SignatureUtils.verifySignature(token, "user1-m"));
        String other = VideoPlayerModule.getMjpegSessionUrl("app1", url("video/image.mjpeg"), "user2");
        // A token made for user2 fails the check against user1-m.
        assertFalse(SignatureUtils.verifySignature(URLDecoder.decode(other.replaceFirst(".*X-videoToken=", ""), "UTF-8"), "user1-m"));
        // the placeholder key segments are long enough for the largest cuts of the secret
        assertNotNull(SignatureUtils.sign("app1", "user1", 19 * 86400000L + 19 * 1000L));
    }
}
