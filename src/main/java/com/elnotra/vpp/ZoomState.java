/*
 * Holds a translation in screen units, a scale and a focus point, set once in the constructor and
 * only read afterward; saveZoomState creates it and restoreZoomState reads it back.
 */
package com.elnotra.vpp;

public class ZoomState {
    private float x;
    private float y;
    private float scale;
    private float focusX;
    private float focusY;

    ZoomState(float x, float y, float scale, float focusX, float focusY) {
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.focusX = focusX;
        this.focusY = focusY;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return "Position: (" + x + ", " + y + "), " + " scale: " + scale + " and focus: (" + focusX + ", " + focusY + ")";
    }
}
