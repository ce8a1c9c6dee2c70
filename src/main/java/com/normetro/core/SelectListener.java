package com.normetro.core;

import java.nio.channels.SelectableChannel;

/**
 * Told by the ThreadSelector when a channel registered with it is ready.
 */
public interface SelectListener
    {
    /**
     * @param channel the ready channel
     * @param events the ready operations (SelectionKey.OP_*)
     */
    public void event(SelectableChannel channel, int events);
    }
