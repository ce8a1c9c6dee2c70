package com.elnotra.recordings;

import android.os.Handler;

/*
This enables flinging behavior on any object and notifies
when the fling ends. Each subclass provides a different
deceleration behavior.
 */

public abstract class FlingAnimator {
    /**
     * Steps are posted on the handler of the thread that created this object.
     */
    private Handler handler;
    private boolean flinging;
    private float velocity;
    private int decay = 2;
    private boolean cancelled = false;

    private static int defaultDecay = 2;

    protected Direction direction;

    public enum Direction { LEFT, RIGHT }

    public FlingAnimator() {
        handler = new Handler();
    }

    /*
    Starts a new fling animation, which involves
    calling decelerate() once per frame.
     */
    public void fling(float vel) {
        // A running fling's pending step is removed, so one step chain runs at a time.
        stopFling();
        // The decay goes back to the default on every fling, so setDecay affects only the running
        // fling.
        decay = defaultDecay;
        velocity = vel;
        flinging = true;
        // A velocity of 0 counts as RIGHT.
        if(vel < 0)
            direction = Direction.LEFT;
        else
            direction = Direction.RIGHT;
        scheduleStep();
    }

    /**
     * There is one step about every 16 ms, roughly 60 per second.
     */
    private void scheduleStep() {
        handler.postDelayed(new FrameStepper(), 16);
    }

    public boolean isFlinging() {
        return flinging;
    }

    /*
    Removes any pending fling steps.
     */
    public void stopFling() {
        // Only pending steps are removed. The flinging flag keeps its value.
        handler.removeCallbacksAndMessages(null);
    }

    public void setDecay(int decay) {
        this.decay = decay;
    }

    // called whenever the fling is still going
    public abstract float decelerate(float velocity);

    private class FrameStepper implements Runnable {

        @Override
        public void run() {
            // Stopping through shouldStop does not call onFlingEnd.
            if(cancelled || shouldStop()) {
                flinging = false;
                return;
            }

            velocity = decelerate(velocity);
            // This check also keeps the sign calculation below from dividing by zero.
            if(velocity == 0) {
                flinging = false;
                onFlingEnd();
                return;
            }

            // The sign times decay moves the velocity decay units toward zero. For example, with
            // decay 2, a velocity of 10 steps through 8, 6 and 4 before ending at 2.
            float delta = velocity / Math.abs(velocity) * decay;
            velocity = velocity - delta;

            // moving threshold
            /*
            When the speed declines to the decay step
            or below, stop the animator.
             */
            if(Math.abs(velocity) > decay) {
                scheduleStep();
            }
            else {
                flinging = false;
                onFlingEnd();
            }
        }
    }

    // called whenever the fling decays below the threshold velocity
    public abstract void onFlingEnd();

    /**
     * This is checked before each step. Returning true ends the fling silently.
     */
    public abstract boolean shouldStop();
}
