package com.normetro.core;

/**
 * Told on the owning Thread when a Timer fires.
 */
public interface TimerListener
    {
    public void timerEvent(Timer timer);
    }
