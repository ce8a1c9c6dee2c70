package com.normetro.core;

import android.util.Log;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

/**
 * Support for thread based selectable channels.
 */

public class ThreadSelector
    {
    private static final String LOG_TAG = "ThreadSelector";

    // Methods

    public ThreadSelector()
        {
        super();

        m_selector = null;
        m_timeout = 0;
        }

    /**
     * Add a channel to the selector.
     */

    public void addChannel(SelectableChannel channel, SelectListener listener, int ops)
        throws ClosedChannelException
        {
        // The listener is stored as the key's attachment. select casts it back, so every
        // registered channel needs a SelectListener.
        channel.register(m_selector, ops, listener);
        }

    /**
     * Close the selector.
     */

    public void close()
        {
        try
            {
            if (m_selector != null)
                {
                m_selector.close();
                }
            }

        catch (IOException e)
            {
            Log.d(LOG_TAG, "ThreadSelector.close ", e);
            }
        }

    /**
     * Modify the ops on a channel.
     */

    public void modifyChannel(SelectableChannel channel, int ops)
        {
        // Does nothing if the channel is not registered with this selector.
        SelectionKey key = channel.keyFor(m_selector);

        if (key != null)
            {
            key.interestOps(ops);
            }
        }

    /**
     * Open a Selector.
     */

    public void open()
        throws IOException
        {
        try
            {
            m_selector = Selector.open();
            }

        catch (IOException e)
            {
            Log.d(LOG_TAG, "ThreadSelector.open ", e);

            throw e;
            }
        }

    /**
     * Remove a channel from the selector.
     */

    public void removeChannel(SelectableChannel channel)
        {
        SelectionKey key = channel.keyFor(m_selector);

        if (key != null)
            {
            // A cancelled key is deregistered during the next select.
            key.cancel();
            }
        }

    /**
     * Invoke the selector.
     */

    public void select(int timeout)
        throws IOException
        {
        // A timeout of 0 blocks until a channel is ready or wakeup is called.
        m_selector.select(timeout);

        m_timeout = timeout;

            // Handle any keys which are ready

        Iterator keys = m_selector.selectedKeys().iterator ();

        while ( keys.hasNext() )
            {
            SelectionKey key = (SelectionKey)keys.next();

            // Removed by hand; otherwise the key stays in the selected set and is reported again
            // on the next select.
            keys.remove();

                // The SelectionKey might have been canceled / invalidated earlier in this
                // loop, so we test its validity before using it.

            if ( key.isValid() )
                {
                SelectListener l = (SelectListener)key.attachment();

                // readyOps holds only those interest ops that are ready now.
                l.event( key.channel(), key.readyOps() );
                }
            }
        }        

    public String toString()
        {
        return (
            getClass().getName() + "[" +
            "Keys: " + m_selector.keys().size() + ", " +
            "Timeout: " + m_timeout + "]");
        }

    /**
     * Wake a Selector which is waiting for events.
     */

    public void wakeup()
        {
        // If no select is in progress, the next select returns at once, so a message queued just
        // before select is not missed.
        m_selector.wakeup();
        }
        
    // --- Data ----------------------------------------------------------------

        // The ThreadSelectors java.nio selector

    private Selector m_selector;
    private int m_timeout;
    }
