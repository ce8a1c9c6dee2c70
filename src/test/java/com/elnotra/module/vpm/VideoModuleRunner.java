package com.elnotra.module.vpm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import camera.CameraHttps;

import com.elnotra.module.vpm.ui.view.zoommap.ZoomMapControllerView;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;
import com.elnotra.module.vpm.utils.ZoomMath;
import com.webileapps.fragments.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * An example of the video module's calls, as a caller makes them: ./video-module [CAMERA [USER PASSWORD]] runs this
 * class alone (its name keeps it out of the test run), in MainActivity, with the camera's HTTPS side as in the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoModuleRunner {

    @Test
    public void run() throws Exception {
        CameraHttps cameraHttps = new CameraHttps(Integer.getInteger("camera.https.port", 8443), "admin", "admin");
        String camera = System.getProperty("camera", "https://127.0.0.1:" + cameraHttps.port);
        String user = System.getProperty("camera.user", "admin");
        String password = System.getProperty("camera.password", "admin");
        Host host = new Host();
        VideoPlayerModule module = new VideoPlayerModule(host.activity);
        host.activity.addContentView(module, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ZoomMath zoom = new ZoomMath();

        // live video; the zoom goes in once the player is there
        String video = camera + "/video/image.mjpeg?resolution=320x240";
        module.playLiveVideo("app1", video, "user1", user, password, error -> System.out.println("video error " + error), status -> {
            System.out.println("video status " + status);
            if (status == StatusCode.PREPARED) {
                module.setZoomMath(zoom);
            }
        });
        host.idle(3000);
        System.out.println("session URL " + VideoPlayerModule.getMjpegSessionUrl("app1", video, "user1"));

        try {
            byte[] jpeg = new VideoPlayerModule.Snapshot(host.activity)
                    .getCameraSnapshot(camera + "/cgi/image.jpg?resolution=320x240", "user1", "app1", user, password);
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            System.out.println("snapshot " + jpeg.length + " bytes, " + picture.getWidth() + "x" + picture.getHeight());
        } catch (Exception e) {
            System.out.println("snapshot failed: " + e.getMessage());
        }

        // talk audio for about a second, from the device's microphone (silence, 8000 samples a second)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        module.startSendingAudio("app1", camera + "/img/g711u.cgi?channel=1", "user1", user, password,
                error -> System.out.println("audio error " + error), status -> System.out.println("audio status " + status));
        host.idle(1000);
        module.stopSendingAudio();
        host.idle(1000);
        System.out.println("camera kept " + cameraHttps.uploads.stream().mapToInt(body -> body.length).sum() + " bytes of talk audio");

        // the mini-map on the module's zoom, at 2x; its polling thread runs only briefly, as Robolectric's
        // SystemClock.sleep does not wait
        ZoomMapControllerView map = new ZoomMapControllerView(host.activity);
        host.activity.addContentView(map, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.setZoomMath(zoom);
        map.invalidateMap();
        zoom.setScale(2f);
        map.onResume();
        Thread.sleep(30);
        map.onPause();
        host.idle(100);
        host.shot("video-module");

        module.stopLiveVideo();
        cameraHttps.stop();
    }
}
