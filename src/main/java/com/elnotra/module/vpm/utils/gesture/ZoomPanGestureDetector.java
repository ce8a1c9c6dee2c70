package com.elnotra.module.vpm.utils.gesture;

/**
 * Pinch-zoom and pan gestures: the callbacks its listeners (the zoom mini-map) implement.
 */
public class ZoomPanGestureDetector {

    /** Told the zoom level (1 = not zoomed) whenever it is read. */
    public interface ZoomListener {
        void onZoom(float zoomLevel);
    }

    /** Told about a single tap; confirmed is true once it cannot be a double tap. */
    public interface SimpleOnSingleTapListener {
        void onSingleTap(boolean confirmed);
    }
}
