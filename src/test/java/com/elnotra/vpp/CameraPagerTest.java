/*
 * Drives the camera pager through the Host bridge against a local HTTPS camera (CameraHttps) and
 * checks the views on the pager's pages and the messages the plugin sends back. Before each test,
 * start clears the static player module and sends setLocales, so the texts asserted later ("Camera
 * offline", "Rebooting, recording") come from that call. The camera helpers build the JSON that
 * create passes to the plugin. create keeps the returned events handle, which host.await searches
 * for expected messages. swipe and pinch send synthetic touches through the decor view, and stop
 * hides the pager and stops the camera so the next test starts empty.
 */
package com.elnotra.vpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import camera.CameraHttps;

import com.elnotra.module.vpm.VideoPlayerModule;
import com.webileapps.fragments.Host;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera pager (VPPPlugin) through the host's bridge. */
@RunWith(RobolectricTestRunner.class)
public class CameraPagerTest {
    /**
     * Local HTTPS server; its port fills the camera URLs, and openStreams counts the streams held
     * open against it.
     */
    private CameraHttps camera;
    private Host host;
    /**
     * Handle returned by the latest create; host.await searches the messages under it for a
     * substring, with a timeout in ms.
     */
    private String events;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, read back through camera.port; the default
        // credentials in the camera helper match "admin"/"secret".
        camera = new CameraHttps(0, "admin", "secret");
        // the shared player module is static: a new activity needs a new one
        java.lang.reflect.Field player = CameraVideoFragment.class.getDeclaredField("playerModule");
        player.setAccessible(true);
        player.set(null, null);
        host = new Host();
        // Locale keys for the page texts; the assertions on offlineText and rebootingText compare
        // against these exact strings.
        host.exec("VPPPlugin", "setLocales", "[{\"timelineButton\":\"Timeline\",\"offline\":\"Camera offline\",\"retryButton\":\"Retry\","
                + "\"retryLabel\":\"Failed\",\"rebootingEnabled\":\"Rebooting, recording\",\"rebootingDisabled\":\"Rebooting\"}]");
    }

    @After
    public void stop() throws Exception {
        // false removes the pager at once, and idle(0) runs the queued work before the camera is
        // stopped.
        host.exec("VPPPlugin", "setShown", "[false]");
        host.idle(0);
        camera.stop();
    }

    /** A camera of the stand-in (an empty url: none) with the right password. */
    private JSONObject camera(String id, String url, boolean online) throws Exception {
        // Uses the same credentials the server was built with, so streams from these cameras
        // authenticate.
        return camera(id, url, online, "admin:secret");
    }

    private JSONObject camera(String id, String url, boolean online, String credentials) throws Exception {
        return new JSONObject().put("cameraID", id).put("url", url.isEmpty() ? "" : "https://127.0.0.1:" + camera.port + url)
                .put("camCredentials", Base64.getEncoder().encodeToString(credentials.getBytes())).put("cameraOnline", online)
                .put("thumbnailImage", "").put("isRecording", true);
    }

    private void create(JSONObject... cameras) throws Exception {
        // Arguments in the order create expects: the camera array, "user1", "", 50, 0, then 320
        // and 180, which the rotation test reads back as the portrait size in dp, then false.
        JSONArray args = new JSONArray().put(new JSONArray(Arrays.asList(cameras)))
                .put("user1").put("").put(50).put(0).put(320).put(180).put(false);
        events = host.exec("VPPPlugin", "create", args.toString());
        // Lets the pager lay out and the first page start before any test looks at it.
        host.idle(100);
    }

    private VideoViewPager pager() {
        // Ids are looked up by name at run time through ResourceHelper rather than through a
        // generated R field.
        return (VideoViewPager) host.activity.findViewById(ResourceHelper.getResourceId("id", "videoViewPager"));
    }

    /** The view with that id on the pager's current page. */
    private View onPage(String name) {
        // The page's fragment comes from the adapter at the current item; with two cameras, cam1
        // sits at item 1 and cam2 at item 2.
        View page = ((CameraVideoFragment) ((VideoPagerAdapter) pager().getAdapter()).getItem(pager().getCurrentItem())).getView();
        return page.findViewById(ResourceHelper.getResourceId("id", name));
    }

    private void swipe(float dx) throws Exception {
        View pager = pager();
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // The middle of the pager in window coordinates, because the events go to the decor view
        // and not to the pager.
        float x = at[0] + pager.getWidth() / 2f, y = at[1] + pager.getHeight() / 2f;
        View root = host.activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // A negative dx drags left, toward the next page; the ten moves 10 ms apart give the pager
        // a drag distance and a speed.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            host.idle(10);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        // Gives the settle animation time to finish, so getCurrentItem reads the final page.
        host.frames(600);
    }

    /** Two fingers from 180 px apart to 300 px apart around the pager's middle (a span under 27 mm starts no scaling). */
    private void pinch() throws Exception {
        View root = host.activity.getWindow().getDecorView();
        int[] at = new int[2];
        pager().getLocationInWindow(at);
        float x = at[0] + pager().getWidth() / 2f, y = at[1] + pager().getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].toolType = ids[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        ids[0].id = 0;
        ids[1].id = 1;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 12; i++) {
            // Half the finger gap: 90 for steps 0 and 1, then 60/10 more per step, e.g. step 6
            // gives 90 + 60*5/10 = 120, until steps 11 and 12 give 150, a 300 px span.
            float spread = 90 + 60 * Math.max(0, i - 1) / 10f;
            MotionEvent.PointerCoords[] at2 = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at2[0].x = x - spread;
            at2[1].x = x + spread;
            at2[0].y = at2[1].y = y;
            // The second finger is pointer index 1, shifted into the action bits for its down at
            // step 1 and its up at step 12.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : i == 12 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            // The first event reports one pointer, and every later one reports both.
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, i == 0 ? 1 : 2, ids, at2, 0, 0, 1, 1, 0, 0, 0, 0));
            host.idle(10);
        }
        // The last finger lifts here, ending the gesture so the following swipe starts a new one.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - 80, y, 0));
    }

    @Test
    public void createPlaysOnlineCameraAndShowsOfflineOne() throws Exception {
        // -330 minutes is the zone GMT-05:30 that the clock check below formats in.
        host.exec("VPPPlugin", "setTimeZoneOffset", "[-330]");
        create(camera("cam1", "/image.mjpeg?cam=1", true), camera("cam2", "", false));
        assertEquals(1, pager().getCurrentItem());
        assertNotNull(host.await(events, "\"vpStreamPlaying\",\"cameraID\":\"cam1\"", 2000));
        assertEquals(View.VISIBLE, onPage("overlayLive").getVisibility());
        assertEquals(View.INVISIBLE, onPage("thumbnailContainer").getVisibility());
        // Counts the visible player views among the page's children; exactly one must be playing.
        ViewGroup page = (ViewGroup) onPage("thumbnailContainer").getParent();
        int players = 0;
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            players += child instanceof VideoPlayerModule && child.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(1, players);
        // The server sees one open stream, from cam1.
        assertEquals(1, camera.openStreams.get());
        host.idle(1000);
        // the clock over the video runs in the zone set by setTimeZoneOffset
        SimpleDateFormat clock = new SimpleDateFormat("h:mm:ss aa");
        clock.setTimeZone(TimeZone.getTimeZone("GMT-05:30"));
        long now = System.currentTimeMillis();
        String shown = ((TextView) onPage("timestampText")).getText().toString();
        // Accepts the current second or either of the two before it, because the clock text is
        // only updated on a tick; uppercasing makes the am/pm marker match the AM/PM that the
        // format produces.
        assertTrue(shown, Arrays.asList(clock.format(now), clock.format(now - 1000), clock.format(now - 2000)).contains(shown.toUpperCase()));
        // Swiping to the offline camera shows the offline text set through setLocales.
        swipe(-200);
        assertEquals(2, pager().getCurrentItem());
        assertNotNull(host.await(events, "\"vpStreamChanged\",\"cameraID\":\"cam2\"", 1000));
        assertEquals(View.VISIBLE, onPage("offlineText").getVisibility());
        assertEquals("Camera offline", ((TextView) onPage("offlineText")).getText().toString());
    }

    @Test
    public void swipePlaysNextCameraAndWrapsAround() throws Exception {
        create(camera("cam1", "/image.mjpeg?cam=1", true), camera("cam2", "/image.mjpeg?cam=2", true));
        assertNotNull(host.await(events, "\"vpStreamPlaying\",\"cameraID\":\"cam1\"", 2000));
        swipe(-200);
        assertNotNull(host.await(events, "\"vpStreamChanged\",\"cameraID\":\"cam2\"", 1000));
        assertNotNull(host.await(events, "\"vpStreamPlaying\",\"cameraID\":\"cam2\"", 2000));
        // Gives cam1's stream time to close, so the count below shows only cam2's stream.
        host.idle(200);
        assertEquals(1, camera.openStreams.get());
        VideoPagerAdapter adapter = (VideoPagerAdapter) pager().getAdapter();
        // Item 1 (cam1), now off screen, shows its thumbnail again in place of video.
        assertEquals(View.VISIBLE, adapter.getItem(1).getView().findViewById(ResourceHelper.getResourceId("id", "thumbnailContainer")).getVisibility());
        // Swiping left past the last camera lands on cam1 at item 1 again.
        swipe(-200);
        assertEquals(1, pager().getCurrentItem());
        assertNotNull(host.await(events, "\"vpStreamChanged\",\"cameraID\":\"cam1\"", 1000));
        assertNotNull(host.await(events, "\"vpStreamPlaying\",\"cameraID\":\"cam1\"", 2000));
        // Swiping right from the first camera goes back around to cam2 at item 2.
        swipe(200);
        assertEquals(2, pager().getCurrentItem());
        assertNotNull(host.await(events, "\"vpStreamChanged\",\"cameraID\":\"cam2\"", 1000));
    }

    @Test
    public void rotationMakesPagerFullScreenAndBack() throws Exception {
        create(camera("cam1", "/image.mjpeg?cam=1", true), camera("cam2", "", false));
        assertNotNull(host.await(events, "vpStreamPlaying", 2000));
        View container = (View) pager().getParent();
        // In landscape the container fills the screen both ways and the timestamp is shown.
        RuntimeEnvironment.setQualifiers("+land");
        host.controller.configurationChange();
        host.idle(100);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        assertEquals(View.VISIBLE, onPage("timestampText").getVisibility());
        // Back in portrait the size returns to the 320 x 180 dp passed to create, scaled by
        // density, and the timestamp is hidden.
        RuntimeEnvironment.setQualifiers("+port");
        host.controller.configurationChange();
        host.idle(100);
        float density = host.activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (320 * density), container.getLayoutParams().width);
        assertEquals((int) (180 * density), container.getLayoutParams().height);
        assertEquals(View.INVISIBLE, onPage("timestampText").getVisibility());
    }

    @Test
    public void setDataUpdatesPageAndSetShownRemovesPager() throws Exception {
        create(camera("cam1", "", true), camera("cam2", "", false));
        // Item 2 is cam2's page.
        View rebooting = ((VideoPagerAdapter) pager().getAdapter()).getItem(2).getView().findViewById(ResourceHelper.getResourceId("id", "rebootingText"));
        assertEquals(View.INVISIBLE, rebooting.getVisibility());
        // With isRecording true in the helper, the rebooting page shows the rebootingEnabled text.
        host.exec("VPPPlugin", "setData", new JSONArray().put(new JSONArray().put(camera("cam2", "", false).put("cameraRebooting", true))).toString());
        host.idle(100);
        assertEquals(View.VISIBLE, rebooting.getVisibility());
        assertEquals("Rebooting, recording", ((TextView) rebooting).getText().toString());
        // a new thumbnail in an update is shown
        ImageView thumbnail = (ImageView) ((VideoPagerAdapter) pager().getAdapter()).getItem(2).getView()
                .findViewById(ResourceHelper.getResourceId("id", "thumbnail"));
        // Keeps the current bitmap so the check below can see that the drawable was replaced.
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        String jpeg = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(CameraHttps.jpeg(1));
        host.exec("VPPPlugin", "setData", new JSONArray().put(new JSONArray().put(camera("cam2", "", false).put("thumbnailImage", jpeg))).toString());
        host.idle(200);
        assertNotSame(shown, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());

        // false removes the pager at once; true fades it out first
        View container = (View) pager().getParent();
        // Removal is synchronous: the container leaves its parent with its alpha untouched at 1.
        host.exec("VPPPlugin", "setShown", "[false]");
        host.idle(0);
        assertNull(container.getParent());
        assertEquals(1, container.getAlpha(), 0);
        create(camera("cam1", "", true));
        container = (View) pager().getParent();
        // The fade ends within 1500 ms, leaving the container detached with alpha 0.
        host.exec("VPPPlugin", "setShown", "[true]");
        host.idle(1500);
        assertNull(container.getParent());
        assertEquals(0, container.getAlpha(), 0);
    }

    @Test
    public void timelineButtonAndStreamErrorReachJs() throws Exception {
        // a wrong password: the camera answers 401, which a new MJPEG player reports as a failed connection;
        // the page retries 5 times, then fails
        create(camera("cam1", "/image.mjpeg?cam=1", true, "admin:wrong"), camera("cam2", "", false));
        // The first failed connection reaches JS as an analytics error message before the
        // stream-failed event.
        assertNotNull(host.await(events, "{\"function\":\"Analytics\",\"type\":\"error\",\"name\":\"connection-fail\"}", 2000));
        assertNotNull(host.await(events, "\"vpStreamFailed\",\"cameraID\":\"cam1\"", 5000));
        // Holds when exactly five received messages mention connection-fail.
        assertEquals(6, host.received.stream().filter(m -> m.payload.contains("connection-fail")).count() + 1);
        assertEquals(View.VISIBLE, onPage("retryButton").getVisibility());
        // Tapping the timeline button must send GoToTimeline within 100 ms.
        onPage("timelineButton").performClick();
        assertNotNull(host.await(events, "{\"function\":\"GoToTimeline\"}", 100));
    }

    @Test
    public void zoomedThumbnailPansInsteadOfSwiping() throws Exception {
        // An offline camera with a JPEG thumbnail, so the page shows an image that can be zoomed.
        String jpeg = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(CameraHttps.jpeg(1));
        create(camera("cam1", "", false).put("thumbnailImage", jpeg), camera("cam2", "", false));
        host.idle(200);
        pinch();
        View thumbnail = onPage("thumbnail");
        // The 180-to-300 px pinch must scale the thumbnail by more than 1.2.
        assertTrue(thumbnail.getScaleX() > 1.2);
        swipe(-200);
        // While zoomed, the same drag leaves the page where it is and moves the image left.
        assertEquals(1, pager().getCurrentItem());
        assertTrue(thumbnail.getTranslationX() < 0);
    }
}
