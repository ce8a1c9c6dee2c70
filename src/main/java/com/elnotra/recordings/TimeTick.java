package com.elnotra.recordings;

/**
 * One tick of a TimeMarkerView: its x offset and its length, in px.
 */
class TimeTick {
    private final int x, height;

    TimeTick(int x, int height) {
        this.x = x;
        this.height = height;
    }

    int getX() {
        return x;
    }

    int getHeight() {
        return height;
    }
}
