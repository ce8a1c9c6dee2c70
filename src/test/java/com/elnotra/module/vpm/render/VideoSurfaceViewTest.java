/*
 * Checks the RTSP player's video surface inside a Robolectric activity. Once the view is attached
 * and frames are drawn, the surface callbacks must report the render's SurfaceTexture first and
 * the view's size second. A picture ratio passed to the render must then reach both the shared
 * ZoomMath and the aspect-ratio listener. A requested snapshot must arrive as exactly one bitmap
 * the size of the view.
 */
package com.elnotra.module.vpm.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.elnotra.module.vpm.player.BaseVideoFragment;
import com.elnotra.module.vpm.utils.ZoomMath;

import device.GlThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The RTSP player's surface, as the RTSP player (VideoPlayerFragment, RtspClient) uses it. */
@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceViewTest {

    @Test
    public void decoderTextureBeforeConnectingAspectRatioAndSnapshot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Bitmap> snapshots = new ArrayList<>();
        List<float[]> ratios = new ArrayList<>();
        ZoomMath zoomMath = new ZoomMath();
        // The ZoomMath given here is the object read at the ratio check below, so the render has
        // to write into this instance. Each snapshot bitmap is appended to snapshots.
        VideoSurfaceView view = new VideoSurfaceView(activity, zoomMath, snapshots::add);
        List<Object> seen = new ArrayList<>();
        view.setSurfaceEventsListener(new BaseVideoFragment.SurfaceCallback() {
            @Override
            public void onSurfaceCreated() {
                // the connection starts here, and the decoder soon asks for the texture
                seen.add(view.getVideoRender().getSurfaceTexture());
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                // The size is stored as "WxH" so one string comparison against the view's own
                // width and height checks both numbers.
                seen.add(width + "x" + height);
            }

            @Override
            public void onSurfaceDestroyed() {
            }
        });
        view.setAspectRatioListener((x, y) -> ratios.add(new float[]{x, y}));
        activity.setContentView(view);
        // Runs the main looper's pending work before any GL frame is drawn, so the view is laid
        // out and has its final size.
        shadowOf(Looper.getMainLooper()).idle();
        GlThread.drawFrames(activity);
        // Index 0 comes from onSurfaceCreated and index 1 from onSurfaceChanged, so these checks
        // also require the created-then-changed order.
        assertNotNull(seen.get(0));
        assertEquals(view.getWidth() + "x" + view.getHeight(), seen.get(1));

        // the decoder's picture size, as the player hands it on
        view.getVideoRender().setAspectRatio(0.6f, 0.45f);
        // 0.6 is the width ratio and lands in ZoomMath; 0.45 is the height and reaches the
        // listener as the second element of its pair.
        assertEquals(0.6f, zoomMath.getImageWRatio(), 0f);
        assertEquals(0.45f, ratios.get(0)[1], 0f);

        view.getVideoRender().requestSnapshot();
        GlThread.drawFrames(activity);
        // Two frames are drawn after one request, yet only one bitmap may arrive: a request is
        // served once, not on every frame.
        GlThread.drawFrames(activity);
        assertEquals(1, snapshots.size());
        assertEquals(view.getWidth(), snapshots.get(0).getWidth());
        assertEquals(view.getHeight(), snapshots.get(0).getHeight());
    }
}
