/*
 * STAND-IN for the GL thread of a device (Robolectric runs none); see the class comment. Test-side only.
 */
package device;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the GL thread a device runs for each GLSurfaceView (Robolectric never creates the
 * surface, so no renderer is ever called). Each call of drawFrames is one frame for every
 * GLSurfaceView laid out in the window: the first one calls the renderer's onSurfaceCreated, a
 * new view size onSurfaceChanged, then onDrawFrame. GLES calls stay Robolectric's no-ops. The
 * tests and the start call it from Host.idle; the project's code knows nothing of it.
 */
public final class GlThread {
    private static final Map<GLSurfaceView, int[]> sizes = new WeakHashMap<>();

    public static void drawFrames(Activity activity) throws Exception {
        drawFrames(activity.getWindow().getDecorView());
    }

    private static void drawFrames(View view) throws Exception {
        if (view instanceof GLSurfaceView) {
            if (view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0) {
                draw((GLSurfaceView) view);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                drawFrames(group.getChildAt(i));
            }
        }
    }

    private static void draw(GLSurfaceView view) throws Exception {
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
        int[] size = sizes.get(view);
        if (size == null) {
            renderer.onSurfaceCreated(null, null);
        }
        if (size == null || size[0] != view.getWidth() || size[1] != view.getHeight()) {
            sizes.put(view, new int[]{view.getWidth(), view.getHeight()});
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        }
        renderer.onDrawFrame(null);
    }
}
