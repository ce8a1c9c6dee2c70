package com.elnotra.module.vpm.ui.view.zoommap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnotra.module.vpm.R;
import com.elnotra.module.vpm.utils.ZoomMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomMapControllerViewTest {

    @Test
    public void showsZoomLevelAndViewport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZoomMapControllerView controller = new ZoomMapControllerView(activity);
        activity.setContentView(controller);
        // the video view's zoom math: a 4:3 picture filling a 4:3 view, zoomed in twice
        ZoomMath zoomMath = new ZoomMath();
        zoomMath.setViewSizes(1000, 750);
        zoomMath.setImageWRatio(zoomMath.getRatio());
        zoomMath.setImageHRatio(1f);
        controller.setZoomMath(zoomMath);
        zoomMath.setScale(2f);
        // the mini-map's polling thread, resumed and resumed again before the video's size lays the
        // mini-map out: Robolectric's SystemClock.sleep does not wait, so it runs only briefly, then
        // the main looper handles what it posted
        controller.onResume();
        controller.onResume();
        long polling = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals(ZoomMapView.class.getName())).count();
        Thread.sleep(30);
        controller.onPause();
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, polling);
        TextView label = controller.findViewById(R.id.txtZoomLevel);
        assertEquals("2.0x", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());

        // the mini-map, once laid out: the whole picture (a fifth of the view), the part on screen
        // drawn in its middle
        controller.invalidateMap();
        shadowOf(Looper.getMainLooper()).idle();
        View map = ((ViewGroup) controller.findViewById(R.id.cntZoomMapContainer)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        int inside = bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2);
        int outside = bitmap.getPixel(map.getWidth() / 2, 3);
        int viewport = activity.getResources().getColor(R.color.zoommap_view_port_background_color);
        assertEquals(Color.alpha(viewport), Color.alpha(inside), 2);
        assertEquals(Color.green(viewport), Color.green(inside), 3);
        assertEquals(0, Color.alpha(outside));
    }
}
