/*
 * Runs one bridge stream on its own com.normetro.core.Thread, with the thread's lifecycle
 * callbacks driving the transport. start creates the thread. On that thread, threadBegin builds
 * and starts a BridgeTransport from the applet's parameters and then sets m_ready. stop stops the
 * transport, asks the thread to quit and waits for threadEnd to clear m_thread. m_started is never
 * cleared, so start has effect only once per instance.
 */
package com.elnotra.module.vpm.bridge;

import android.util.Log;

import com.normetro.core.ThreadListener;

import java.util.HashMap;

public class BridgeControl implements ThreadListener {

    static private final String LOG_TAG = "ICBridgeControl";
    /**
     * Volatile because threadEnd clears it on the worker thread while stop polls it from another
     * thread.
     */
    private volatile com.normetro.core.Thread m_thread;
    private BridgeTransport m_transport;
    /**
     * Set only after the transport has started, so a ready control always has a transport URL to
     * return.
     */
    private boolean m_ready;
    private String m_movid;
    private HashMap<String, String> m_params;
    private String m_name;
    private String m_version;
    private FwdProxyController m_worker;
    private boolean m_started;
    private boolean m_stopped;
    private final BridgeListener listener;
    private BridgeApplet applet;
    private boolean delayCallback;
    private boolean debug = false;

    public BridgeControl(final BridgeApplet applet, final BridgeListener listener, final String name, final String version, final HashMap<String, String> params) {

        this.applet = applet;
        this.listener = listener;
        this.m_name = name;
        this.m_version = version;
        this.m_params = params;
        this.m_thread = null;
        this.m_transport = null;
        this.m_ready = false;
        this.m_movid = "";
        this.m_worker = null;
        this.m_started = false;
        this.m_stopped = false;
    }

    public void stop() {

        if (this.debug) {
            Log.d(BridgeControl.LOG_TAG, "BridgeControl.stop " + this.m_name);
        }

        // m_stopped makes repeated stop calls do nothing until a new start.
        if (!this.m_stopped) {
            this.m_stopped = true;

            if (this.m_transport != null) {
                this.m_transport.stop();
                this.m_transport = null;
            }

            if (this.m_thread != null) {
                this.m_thread.quit();

                // threadEnd clears m_thread once the worker thread has finished
                while (this.m_thread != null) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException e) {
                        if (this.debug) {
                            Log.d(BridgeControl.LOG_TAG, "BridgeControl.stop: " + e);
                        }
                    }
                }

                if (this.debug) {
                    Log.d(BridgeControl.LOG_TAG, "BridgeControl.stop finished " + this.m_name);
                }

                this.m_thread = null;
            }
        }
    }

    public void start(final FwdProxyController worker) {

        try {

            if (this.debug) {
                Log.d(BridgeControl.LOG_TAG, "BridgeControl.start " + this.m_name);
            }

            if (this.m_started) {
                return;
            }

            this.m_worker = worker;

            // A thread left over from an earlier start is reused rather than replaced, and the
            // call only logs.
            if (null == this.m_thread) {
                this.m_thread = com.normetro.core.Thread.create(this,
                        "Bridge");
                this.m_started = true;
                this.m_stopped = false;
            } else {
                if (this.debug) {
                    Log.d(BridgeControl.LOG_TAG, "BridgeControl.start: Thread already running, early return");
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            if (this.debug) {
                Log.d(BridgeControl.LOG_TAG, "BridgeControl.start: ", e);
            }
        }
    }

    public void setDelayCallback(final boolean delayCallback) {
        if (this.debug) {
            Log.d(BridgeControl.LOG_TAG, "BridgeControl.init delayCallback=" + delayCallback + " name="
                    + this.m_name);
        }
        this.delayCallback = delayCallback;
    }

    public void destroy() {
        if (this.debug) {
            Log.d(BridgeControl.LOG_TAG, "BridgeControl.destroy " + this.m_name);
        }
    }

    public String getRtspUrl() {
        if (null == this.m_transport) {
            if (this.debug) {
                Log.d(BridgeControl.LOG_TAG, "BridgeControl.GetRtspURL null m_transport");
            }
            return "";
        }

        return this.m_transport.getLocalUrl();
    }

    public boolean isReady() {
        return this.m_ready;
    }

    /**
     * Clears the movie id and stops the transport but keeps the reference, so getRtspUrl still
     * asks it for a URL.
     */
    public void reset() {
        this.m_movid = "";
        this.m_transport.stop();
    }

    @Override
    public void threadBegin(final com.normetro.core.Thread t) {

        if (this.debug) {
            Log.d(BridgeControl.LOG_TAG, "BridgeControl.threadBegin " + this.m_name);
        }

        // Runs on the new thread; the transport is created with that thread and gets the shared
        // defaults map.
        this.m_transport = new BridgeTransport(t, this.listener, this.m_name, this.m_version, this.m_params);

        final String server = this.applet.getParameter("server_ip");

        final String port = this.applet.getParameter("server_port");
        // An absent "server_port" gives port 0, and a non-numeric value throws
        // NumberFormatException here.
        int iport = 0;
        if (port != null) {
            iport = Integer.parseInt(port);
        }

        final String use_get = this.applet.getParameter("use_get");
        boolean ugbool = false;
        if (use_get != null) {
            ugbool = Boolean.parseBoolean(use_get);
        }

        this.m_transport.start(this.applet.getParameter("url"), server, iport, this.applet
                .getParameter("auth_user"), this.applet.getParameter("auth_password"),
                ugbool, this.delayCallback,
                this.m_worker, this.applet.getParameter("osxsafari"), this.applet.getParameter("video_token"));

        // An absent "movid" is stored as "".
        this.m_movid = this.applet.getParameter("movid");
        if (this.m_movid == null) {
            this.m_movid = "";
        }

        this.m_ready = true;

        if (this.debug) {
            Log.d(BridgeControl.LOG_TAG, "BridgeControl.threadBegin Ready " + this.m_name);
        }

    }

    @Override
    public void threadEnd(final com.normetro.core.Thread t) {
        if (this.debug) {
            Log.d(BridgeControl.LOG_TAG, "BridgeControl.threadEnd " + this.m_name);
        }

        if (this.m_transport != null) {
            this.m_transport.stop();
            this.m_transport = null;
        }
        this.m_thread = null;
    }

    @Override
    public boolean threadQuit(final com.normetro.core.Thread t) {
        if (this.debug) {
            Log.d(BridgeControl.LOG_TAG, "BridgeControl.threadQuit " + this.m_name);
        }

        return true;
    }
}
