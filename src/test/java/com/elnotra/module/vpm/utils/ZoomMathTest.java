package com.elnotra.module.vpm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ZoomMathTest {

    /** Lets ms pass in display frames of 16 ms, which drive the animations. */
    private static void frames(int ms) {
        for (int t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void secondFlingThenTouchStopsThePictureWhereItIs() {
        ShadowChoreographer.setPaused(true);
        // a 4:3 picture filling a 1000x750 view, zoomed in twice: it pans up to 0.667 units each
        // way, up to 1.0 while it overshoots; a fling of 750 px is one unit
        ZoomMath zoomMath = new ZoomMath();
        zoomMath.setViewSizes(1000, 750);
        zoomMath.setImageWRatio(zoomMath.getRatio());
        zoomMath.setImageHRatio(1f);
        zoomMath.setScale(2f);
        // a fling past the bound, and a second one while the first still runs
        zoomMath.startHorizontalInertinalAnimation(700);
        frames(300);
        zoomMath.startHorizontalInertinalAnimation(100);
        frames(50);
        // a finger on the picture stops it where it is, past the bound until the finger lifts
        zoomMath.stopRubberBandAnimation();
        float stopped = zoomMath.getTranslateX();
        frames(500);
        assertTrue(stopped > 0.7f);
        assertEquals(stopped, zoomMath.getTranslateX(), 0f);
    }
}
