package com.normetro.core;

/**
 * Timer which notifies a TimerListener when it expires.
 */

public class Timer
    implements Comparable<Timer>
    {
    // Methods

    public Timer(Thread thread, TimerListener listener, boolean repeat)
        {
        super();

        m_thread = thread;
        m_periodic = repeat;
        m_timeout = 0;
        m_set = false;

        m_listener = listener;
        }

    /**
     * Arms the timer at once, which inserts it into the owning thread's timer tree.
     */
    public Timer(Thread thread, TimerListener listener, boolean repeat, int timeout)
        {
        super();

        m_thread = thread;
        m_periodic = repeat;
        m_timeout = 0;
        m_set = false;

        m_listener = listener;

        set(timeout);
        }

    /**
     * Compare two Timers.
     */

    public int compareTo(Timer other)
        {
        // Ordered by expiry. Equal expiries are broken by hashCode so two distinct timers with the
        // same expiry both stay in the TreeSet.
        int result = (int)(m_expires - other.m_expires);

        if (result == 0)
            {
            result = hashCode() - other.hashCode();
            }

        return result;
        }

    /**
     * Fire a timer [clears a non-periodic timer first].
     */

    protected void fire()
        {
        // Timer has popped [it has been dispatched from TreeSet]

        m_set = (m_periodic)?true:false;

        // One-shot timers are already cleared here, so the listener may call set() to rearm it.
        m_listener.timerEvent(this);
        }

    /**
     * Get timeout.
     */

    public int get()
        {
        return m_timeout;
        }

    /**
     * Get remaining time.
     */

    protected long getRemaining()
        {
        // Negative once the timer is overdue.
        return (m_expires - (System.currentTimeMillis()));
        }

    /**
     * Test if timer is periodic.
     */

    public boolean isPeriodic()
        {
        return m_periodic;
        }

    /**
     * Test if timer is set.
     */

    public boolean isSet()
        {
        return m_set;
        }

    /**
     * Reset timer.
     */

    public void reset()
        {
        // Does nothing for a timer that is not set.
        if (m_set)
            {
            // Timer is expiring, remove it from Thread's Timer TreeSet

            m_set = false;

            m_thread.cancelTimer(this);
            }
        }
        
    /**
     * Restart a timer.
     */

    protected void restart()
        {
        // Advances from the previous expiry, not from now, so periodic firings do not drift.
        m_expires += m_timeout;
        }

    /**
     * Set timer.
     */

    public void set(int timeout)
        {
        // Modify timeout value

        m_timeout = timeout;

        // If the timer is currently set [in the Thread's TreeSet] remove it

        if (m_set)
            {
            // The timer must leave the tree before m_expires changes, because the tree is ordered
            // by it.
            m_thread.cancelTimer(this);
            }

        // Reset the timer and add it to the Thread's Timer TreeSet.

        m_set = true;
        // Measured from now. A timeout of 0 fires on the next dispatch pass.
        m_expires = System.currentTimeMillis() + timeout;

        m_thread.setTimer(this);
        }
            
    /**
     * Return a String representation of the Timer.
     */

    public String toString()
        {
        return (
            getClass().getName() + "[" +
            "Timeout: " + m_timeout + ", " +
            "Periodic: " + m_periodic + ", " +
            "Set: " + m_set + ", " +
            "Expires: " + m_expires + "]");
        }
        
    // Data

    private TimerListener m_listener; // Who will receive the timer events
    private Thread m_thread; // The thread which owns the timer.

    private long m_expires; // Expiration wall clock time

    private int m_timeout; // Timeout value
    private boolean m_periodic; // Is the timer periodic
    private boolean m_set; // Is the timer set
    }
