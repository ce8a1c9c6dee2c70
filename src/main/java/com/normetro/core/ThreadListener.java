package com.normetro.core;

/**
 * A listener which receives thread lifecycle events.
 */

public interface ThreadListener
    {
    void threadBegin(Thread a_thread);
    void threadEnd(Thread a_thread);
    /**
     * Returning false keeps the thread running until it is stopped again.
     */
    boolean threadQuit(Thread a_thread);
    }
