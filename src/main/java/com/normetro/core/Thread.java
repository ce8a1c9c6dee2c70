package com.normetro.core;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread is a Thread which supports Timers and all thread related
 * actions except Timers are dispatched as Java method calls.
 */
public class Thread
    implements Runnable
    {
    private static final String LOG_TAG = "CoreThread";

    static boolean m_first = true;

    // Methods

    private Thread(ThreadListener listener, String name)
        {
        super();

        m_name = name;
        m_run = true;
        m_listener = listener;

        m_selector = null;

        m_timerTree = null;

        m_dispatchedTimer = null;
        m_timerSet = false;

        m_lock = new ReentrantLock();

        m_messageQueue = null;
        }

    /**
     * Create and start a Thread.
     */

    public static Thread create(ThreadListener listener, String name)
        throws InterruptedException
        {
        Thread t = new Thread(listener, name);

        t.start();

        return t;
        }

    /**
     * Dispatch all expired timers in a thread.
     */

    private int dispatchTimers()
        {
        // With no timers pending, select waits at most 10 s before the loop checks its state
        // again.
        int timeout = 10000;

        while (m_timerTree.isEmpty() == false)
            {
            Timer t = m_timerTree.first();
            // A value of zero or less means the earliest timer is due. The tree is ordered by
            // expiry, so once one timer is still pending, all later ones are too.
            int remaining = (int)t.getRemaining();

            if ( remaining > 0 )
                {
                // Here remaining is at least 1, so select never gets 0, which in java.nio would
                // block with no time limit.
                timeout = Math.max(0, remaining);

                break;
                }

            // The timer leaves the tree before it fires. Its expiry may change (restart or set),
            // and a TreeSet must not hold an element whose ordering key changes.
            if ( m_timerTree.remove(t) == false )
                {
                Log.d(LOG_TAG, "Thread.dispatchTimers: Cannot remove timer in thread: " + m_name);
                }

            // While this timer fires, setTimer only raises m_timerSet for it instead of inserting
            // it, so the tree is not modified under the dispatch.
            m_dispatchedTimer = t;
            m_timerSet = false;

            t.fire();

            m_dispatchedTimer = null;

            // After fire, isSet is true for a periodic timer or for one the listener re-set. A
            // timer the listener reset, or a one-shot one, is not put back.
            if (t.isSet())
                {
                // If the listener called set(), the new expiry is already computed from now.
                // Otherwise the period is added to the old expiry (1000 + 250 = 1250 even if it
                // fired at 1030).
                if (t.isPeriodic() && !m_timerSet)
                    {
                    t.restart ();
                    }

                m_timerTree.add(t);
                }
            }

        return timeout;
        }

    /**
     * Handle any messages on the message queue for this thread.
     */

    private void handleMessages()
        {
        // Messages run in FIFO order, one per pass, until the queue is empty.
        while (m_messageQueue.size() != 0)
            {
            ThreadMessage m = m_messageQueue.remove(0);

            m.deliver();
            }
        }

    /**
     * Execute a Thread [as opposed to start a Thread].
     */

    public static Thread run(ThreadListener listener, String name)
        {
        // Runs the loop in the calling thread and returns only after it has ended and been cleaned
        // up. m_thread stays null, so quit() does not join.
        Thread t = new Thread(listener, name);

        t.run();

        return t;
        }

    /**
     * Stop a thread.
     */

    private void stop()
        {
        // Taken under the lock so the selector cannot be closed and nulled by run's cleanup
        // between the check and the wakeup.
        m_lock.lock();

        m_run = false;

        // Wake thread [so it can process termination]

        if (m_selector != null)
            {
            m_selector.wakeup();
            }

        m_lock.unlock();
        }

    // --- Package Protected ---------------------------------------------------

    /**
     * Cancel a timer [called by a Timer when it is reset or set again].
     */

    protected void cancelTimer(Timer t)
        {
        if (m_timerTree.remove(t) == false)
            {
            Log.d(LOG_TAG, "Thread.cancelTimer: Cannot remove timer in thread: " + m_name);
            }
        }

    /**
     * Access the selector to register channels etc.
     */

    public ThreadSelector getSelector()
        {
        return m_selector;
        }

    /**
     * Get the exception which caused a Thread to fail on startup.
     */

    public Exception getTBE()
        {
        return m_tbe;
        }

    /**
     * Can execute a method asynchronously in this thread.
     */

    public void invokeAsync(Object object, String method, Class<?>[] params, Object[] args)
        throws IOException
        {
        // The lock keeps run's cleanup from nulling the selector and queue between this check and
        // the enqueue.
        m_lock.lock();

        // If the selector is null, the thread has terminated [selectors close during termination]

        if (m_selector == null)
            {
            Log.d(LOG_TAG, "Thread.invokeAsync: Selector is invalid in thread: " + m_name);

            // The lock is released before throwing, so it is never left held on this path.
            m_lock.unlock();

            throw new IOException("Cannot invoke method [Thread no longer running].");
            }

        ThreadMessage m = new ThreadMessage(object, method, params, args, false);

        // The message needs to be queued - this is handled in the selector loop

        m_messageQueue.add(m);

        // Wake thread [so it can process the message]

        m_selector.wakeup();

        m_lock.unlock();
        }

    /**
     * Invoke a method synchronously on a thread.
     */

    public Object invokeSync(Object object, String method, Class<?>[] params, Object[] args)
        throws IOException
        {
        m_lock.lock();

        // If the selector is null, the thread has terminated [selectors close during termination]

        if (m_selector == null)
            {
            Log.d(LOG_TAG, "Thread.invokeSync: Selector is invalid in trhead: " + m_name);

            m_lock.unlock();

            throw new IOException("Cannot invoke method [Invalid selector].");
            }

        ThreadMessage m = new ThreadMessage(object, method, params, args, true);

        // The message needs to be queued - this is handled in the selector loop

        m_messageQueue.add(m);

        // Wake thread [so it can process the message]

        m_selector.wakeup();

        // The lock is released before waiting. The reply comes from this thread's loop, so calling
        // this on the thread itself would wait forever.
        m_lock.unlock();

        return m.waitComplete();
        }

    /**
     * Stop a thread and wait for it to stop.
     */

    public void quit()
        {
        // Joins only when started by start(). An interrupt ends the wait early without any sign to
        // the caller.
        stop();

        if (m_thread != null)
            {
            try
                {
                m_thread.join();
                }
            catch (InterruptedException e)
                {
                }
            }
        }

    /**
     * Stop a thread.
     */

    public void quitComplete()
        {
        // Does not join, so the thread itself can call it. A join on itself would never return.
        stop();
        }

    /**
     * Run a Thread's message loop.
     */

    public void run()
        {
        try
            {
            // Create the data structures needed by the thread

            m_timerTree = new TreeSet<Timer>();

            // Allocate the ThreadSelector

            m_selector = new ThreadSelector();
            // The timer tree, selector and queue exist before threadBegin runs, so the listener
            // can already set timers and register channels.
            m_selector.open();

            // Allocate the list of messages

            m_messageQueue = new Vector<ThreadMessage>();

            // Call the initialization method in the Thread's thread

            try
                {
                if (m_listener != null)
                    {
                    m_listener.threadBegin(this);
                    }
                }

            catch (Exception e)
                {
                e.printStackTrace();

                Log.d(LOG_TAG, "Thread.run [threadBegin exception]: " + m_name, e);

                // The failure is kept for getTBE(). The select loop is skipped, and cleanup and
                // threadEnd still run.
                m_tbe = e;
                }

            catch (Error e)
                {
                e.printStackTrace();

                Log.d(LOG_TAG, "Thread.run [threadBegin error]: " + m_name, e);

                m_tbe = new IOException("Error exception");
                }

            // Release the semaphore [indicating a start() call has succeeded]

            if (m_startSemaphore != null)
                {
                // Released whether threadBegin succeeded or not, so start() never stays blocked on
                // a failed begin. Callers check getTBE().
                m_startSemaphore.release(1);
                }

            // Only process select loop if no exception thrown during thread initialization

            if (m_tbe == null)
                {
                // Timers go first so their earliest expiry bounds the select wait. Messages are
                // handled after wakeup or timeout.
                while (m_run)
                    {
                    int timeout = dispatchTimers();

                    m_selector.select(timeout);

                    handleMessages();
                    }

                // If threadQuit returns false the thread keeps running until stopped again

                if (m_listener != null && !m_listener.threadQuit(this))
                    {
                    // threadQuit is asked only once. This second loop ends at the next stop()
                    // without asking again.
                    m_run = true;

                    while (m_run)
                        {
                        int timeout = dispatchTimers();

                        m_selector.select(timeout);

                        handleMessages();
                        }
                    }
                }
            }

        catch (Exception e)
            {
            e.printStackTrace();

            Log.d(LOG_TAG, "Thread.run: thread: " + m_name, e);
            }

        catch (Error e)
            {
            e.printStackTrace();

            Log.d(LOG_TAG, "Thread.run: thread: " + m_name, e);
            }

        finally
            {
            // Cleanup runs under the lock, so invoke callers see either a live selector or null.
            // threadEnd is called before the timers and queue are cleared.
            m_lock.lock();

            // Delete the Thread's data

            if (m_listener != null)
                {
                // A throwing threadEnd must not skip the rest of the cleanup, or the lock stays
                // held and later invoke or quit calls block forever.
                try
                    {
                    m_listener.threadEnd(this);
                    }

                catch (Exception e)
                    {
                    Log.d(LOG_TAG, "Thread.run [threadEnd exception]: " + m_name, e);
                    }

                catch (Error e)
                    {
                    Log.d(LOG_TAG, "Thread.run [threadEnd error]: " + m_name, e);
                    }

                m_listener = null;
                }

            if (m_timerTree != null)
                {
                m_timerTree.clear();

                m_timerTree = null;
                }

            if (m_messageQueue != null)
                {
                m_messageQueue.clear();

                m_messageQueue = null;
                }

            // Clean up selector

            if (m_selector != null)
                {
                m_selector.close();

                m_selector = null;
                }

            m_dispatchedTimer = null;

            m_lock.unlock();
            }
        }

    /**
     * Set a timer in a thread [called from a timer].
     */

    protected void setTimer(Timer t)
        {
        // Special handling if Timer is currently being serviced, do not change the
        // state of the timer.  Set m_timerSet to true, so Thread.run processes in
        // the correct manner.

        if (m_dispatchedTimer == t)
            {
            // The dispatch loop re-inserts the timer after fire; inserting it here as well would
            // bypass that.
            m_timerSet = true;
            }

        else
            {
            m_timerTree.add(t);
            }
        }

        // Start a thread [called by the creator of the Thread]

    public void start()
        throws InterruptedException
        {
        // Starts at 0 permits, so acquire blocks until run has called threadBegin and released
        // one.
        m_startSemaphore = new Semaphore(0);

        m_thread = new java.lang.Thread(this);
        m_thread.start();

        m_startSemaphore.acquire();

        m_startSemaphore = null;
        }

    /**
     * Return a String representation of this Thread.
     */

    public String toString()
        {
        return (
            getClass().getName() + "[" +
            "Name: " + m_name + ", " +
            "Selector: " + m_selector + ", " +
            "Run: " + m_run + ", " +
            "Timers: " + (m_timerTree == null ? 0 : m_timerTree.size()) + "]");
        }

    // --- Inner Classes -------------------------------------------------------

    /**
     * These messages are used for asynchronous Messages.
     */

    private class ThreadMessage
        {
        private Object m_retval;
        private Object m_object;
        private String m_method;
        private Class<?>[] m_types;
        private Object[] m_args;
        private Semaphore m_semaphore;

        // Methods

        public ThreadMessage(
            Object object,
            String method,
            Class<?>[] params,
            Object[] args,
            boolean wait_for_reply)
            {
            super();

            m_object = object;
            m_method = method;
            m_types = params;
            m_args = args;

            if (wait_for_reply)
                {
                m_semaphore = new Semaphore(0);
                }
            }

        public void deliver()
            {
            try
                {
                // A null target means the method is looked up on this thread's listener.
                if (m_object == null)
                    {
                    m_object = m_listener;
                    }

                Class<?> type = m_object.getClass();

                // getMethod finds only public methods, and params must match the declared
                // parameter types exactly.
                Method m = type.getMethod(m_method, m_types);

                m_retval = m.invoke(m_object, m_args);
                }

            catch (Exception e)
                {
                Log.d(LOG_TAG,
                    "ThreadMessage.deliver " +
                    m_object.getClass().getCanonicalName() +
                    "." + m_method +
                    " in thread: " + m_name +
                    " [" + e + "]");

                m_retval = null;
                }

            // Always released, even after a failed call, so an invokeSync caller is never left
            // waiting on delivery; it then gets null.
            if (m_semaphore != null)
                {
                m_semaphore.release(1);
                }
            }

        public Object waitComplete()
            {
            try
                {
                // Asynchronous messages have no semaphore and return null at once. Interrupted
                // waits also return null.
                if (m_semaphore != null)
                    {
                    m_semaphore.acquire();

                    return m_retval;
                    }
                }

            catch (InterruptedException e)
                {
                Log.d(LOG_TAG, "ThreadMessage.waitComplete in thread: " + m_name + " [" + e + "]");
                }

            return null;
            }
        }

    // --- Data ----------------------------------------------------------------

        // The thread's name, used for debugging

    private String m_name;

        // True while Thread should keep running

    private boolean m_run;

        // The ThreadListener which implements the threadX methods

    private ThreadListener m_listener;

        // The Thread itself [initialized when thread started]

    private java.lang.Thread m_thread;

        // The Thread's Semaphore used during Thread creation

    private Semaphore m_startSemaphore;

        // If thread startup fails, this holds the associated exception

    private Exception m_tbe;

        // The Thread's Selector

    private ThreadSelector m_selector;

        // The Thread's TreeSet of Timers

    private TreeSet<Timer> m_timerTree;

        // The dispatch Timer

    private Timer m_dispatchedTimer;
    /**
     * True when the timer being fired was set again by its own listener.
     */
    private boolean m_timerSet;


        // The lock used to protect Thread state during invoke, stop and shutdown

    private ReentrantLock m_lock;

        // The message queue used for asynchronous or synchronous method calls
        // into the thread.

    private Vector<ThreadMessage> m_messageQueue;
    }
