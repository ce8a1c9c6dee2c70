/*
 * Manages one or more streaming bridges built from a copied map of launch parameters. init, which
 * start always runs first, builds either one BridgeControl with a random hex name or "stream1" to
 * "streamN". start then starts each control with the shared worker. Callers find a control by name
 * in stream_by_name to get its RTSP URL, waiting up to WAIT_TIMEOUT_MS until it reports ready. In
 * single-stream mode the random name is registered only at the end of start, so getCurrentRtspUrl
 * returns "" until then.
 */
package com.elnotra.module.vpm.bridge;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BridgeApplet {

    static private final String LOG_TAG = "BridgeApplet";
    private final static int DEFAULT_PORT = 5900;
    private final static long SERIAL_ONE = 1;
    private static final int MAX_STREAMS = 10;
    private static final int WAIT_TIMEOUT_MS = 3000;

    /**
     * Own copy of the caller's entries, read through getParameter by this class and by each
     * BridgeControl's thread.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Held by reference and handed unchanged to every BridgeControl.
     */
    private HashMap<String, String> defaults;
    private int num_streams = 0;
    private int counter = 0;
    private String stream_name = null;
    private boolean delay_start = false;
    /**
     * Lookup used by getRtspUrl, WaitUntilReady and stopStream; in multi-stream mode it is filled
     * by init, in single-stream mode by start.
     */
    private HashMap<String, BridgeControl> stream_by_name = new HashMap<String, BridgeControl>();
    private ArrayList<BridgeControl> streams = new ArrayList<BridgeControl>();
    private FwdProxyController worker = null;
    private static final String VERSION = "1.0.1";
    private BridgeListener listener;
    private boolean debug = false;

    public BridgeApplet(final BridgeListener listener, final HashMap<String, String> params, final HashMap<String, String> defaults) {

        this.listener = listener;
        this.params.putAll(params);
        this.defaults = defaults;

    }

    /**
     * Polls without sleeping until the named control exists and is ready, returning false once
     * more than timeout_ms has passed; a name that is never registered returns false after just
     * over 3000 ms with the default timeout.
     */
    private boolean WaitUntilReady(final String name, final int timeout_ms) {
        final Date start = new Date();
        boolean ret = true;

        boolean ready = false;
        while (!ready) {

            if (new Date().getTime() - start.getTime() > timeout_ms) {
                if (this.debug) {
                    Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.WaitUntilReady: Err! Wait Timeout");
                }
                ret = false;
                return ret;
            }

            final BridgeControl stream = this.stream_by_name.get(name);
            if (stream != null) {
                ready = stream.isReady();
            }
        }

        return ret;
    }

    /**
     * Asks the default ProxySelector which proxies apply to an HTTPS URI, logs each one and keeps
     * the first that has an address; any exception, such as an address that fails the
     * InetSocketAddress cast, is printed and swallowed.
     */
    private void detectProxySettings() {

        if (this.debug) {
            Log.d(BridgeApplet.LOG_TAG, "Entering detect_proxy_settings...");
        }

        try {
            Proxy proxy = null;
            if (null != ProxySelector.getDefault()) {
                final List<Proxy> proxies = ProxySelector.getDefault().select(new URI("https://www.vendor.example"));
                for (final Proxy p : proxies) {
                    if (this.debug) {
                        Log.d(BridgeApplet.LOG_TAG, "Internet proxy type : " + p.type());
                    }

                    final InetSocketAddress address = (InetSocketAddress) p.address();
                    if (address == null) {
                        if (this.debug) {
                            Log.d(BridgeApplet.LOG_TAG, "No Internet Proxy Found");
                        }
                    } else {
                        if (this.debug) {
                            Log.d(BridgeApplet.LOG_TAG, "Internet Found proxy : " + address.getHostName() + ":" + address.getPort());
                        }
                        if (null == proxy) {
                            // Keep the first proxy that has an address
                            proxy = p;
                        }
                    }
                }
            } else {
                if (this.debug) {
                    Log.d(BridgeApplet.LOG_TAG, "No Internet Proxy Found. Null proxySelector.");
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for any name not in the launch parameters.
     */
    public String getParameter(final String name) {
        final String parm = this.params.get(name);

        if (this.debug) {
            Log.e(BridgeApplet.LOG_TAG, "BridgeApplet#getParameter " + name + " :: " + parm);
        }

        return parm;
    }

    /**
     * Clears all stream state before rebuilding it. A non-numeric "numdelaystreams" value throws
     * NumberFormatException out of init and so out of start.
     */
    public boolean init() {
        boolean ret = false;

        this.stream_name = null;
        this.delay_start = false;
        this.num_streams = 0;
        this.counter = 0;
        this.stream_by_name.clear();
        this.streams.clear();
        this.worker = null;

        final String streamCount = this.getParameter("numdelaystreams");
        if (streamCount != null) {
            this.num_streams = Integer.parseInt(streamCount);
        }

        if (this.debug) {
            Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.init()... Applet Version=" + this.VERSION);
        }

        // Zero or an absent count selects single-stream mode.
        if (this.num_streams == 0) {

            // The mask keeps the low 16 bits, so the name is one to four hex digits; a masked
            // value of 0x1a2b gives "1a2b".
            this.stream_name = Integer.toHexString(Double.valueOf(Math.random() * Integer.MAX_VALUE).intValue() & 0xFFFF);

            final String delay_start = this.getParameter("delay_start");
            boolean delay_callback = false;

            if (delay_start != null) {
                delay_callback = Boolean.parseBoolean(delay_start);
            }


            // Marks single-stream mode so that start registers the random name after starting the
            // control.
            this.delay_start = true;

            if (0 != this.streams.size()) {
                // Don't allow creating multiple stream objects
                Log.e(BridgeApplet.LOG_TAG, "BridgeApplet.init() attempting to create multiple streams, early return");
                return ret;
            }

            final BridgeControl bridge = new BridgeControl(this, this.listener, this.stream_name, this.VERSION, this.defaults);
            this.streams.add(bridge);
            bridge.setDelayCallback(delay_callback);
        } else if (this.num_streams <= BridgeApplet.MAX_STREAMS) {

            for (int i = 0; i < this.num_streams; ++i) {

                // With numdelaystreams=3 this creates stream1, stream2 and stream3, each
                // registered right away with delayed callbacks.
                final String name = "stream" + (i + 1);
                final BridgeControl bridge = new BridgeControl(this, this.listener, name, this.VERSION, this.defaults);
                this.streams.add(bridge);
                this.stream_by_name.put(name, bridge);
                bridge.setDelayCallback(true);
            }
        }

        ret = true;

        return ret;
    }

    /**
     * Returns "" for a null name, a wait timeout or any exception; otherwise it returns the
     * control's transport URL, which is also "" before that control's thread has built one.
     */
    public String getRtspUrl(final String name) {
        String url = "";
        try {
            if (name == null) {
                throw new Exception("null appName");
            }

            if (this.debug) {
                Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.GetRtspURL appname=" + name);
            }

            final BridgeControl bridge = this.stream_by_name.get(name);

            if ((bridge == null) || !bridge.isReady()) {
                if (this.debug) {
                    Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.GetRtspURL: Wait for applet to initialize");
                }

                if (this.WaitUntilReady(name, BridgeApplet.WAIT_TIMEOUT_MS) == false) {
                    return "";
                }
                // The map is read again because the control may only have been registered while
                // waiting.
                url = this.stream_by_name.get(name).getRtspUrl();
            } else {
                url = bridge.getRtspUrl();
            }

        } catch (final Exception e) {
            e.printStackTrace();
            if (this.debug) {
                Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.GetRtspURL: Caught exception" + e);
            }
            url = "";
        }

        return url;
    }

    /**
     * Every call runs init again, so the stream list and the maps are rebuilt each time.
     */
    public void start() {

        if (!this.init()) {
            return;
        }

        if (this.debug) {
            Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.start()...: numStreams=" + this.num_streams);
        }

        // When a worker is set, it must be running before any stream starts; after 1000 ms of 100
        // ms polls start returns without starting streams.
        if (this.worker != null) {
            this.worker.start();

            final long start = (new Date()).getTime();

            while (!this.worker.isRunning()) {
                if (((new Date()).getTime() - start) > 1000) {
                    Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.start(): timeout waiting for thread to start");
                    return;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (final Exception ex) {
                    }
                }
            }
        }

        // Each control gets the same worker, which may be null.
        for (final BridgeControl bridge : this.streams) {
            bridge.start(this.worker);
        }

        if (this.delay_start) {
            if ((this.stream_name == null) || (this.streams.size() <= 0)) {
                if (this.debug) {
                    Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.start(): null Stream Name");
                }

            } else {
                // The single control becomes reachable under its random name only here, after it
                // has been started.
                this.stream_by_name.put(this.stream_name, this.streams.get(0));
            }
        }
    }

    public void stop() {

        if (this.debug) {
            Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.stop()");
        }

        // The worker is stopped and dropped before the controls. Each control's stop blocks until
        // its thread has ended.
        if (this.worker != null) {
            this.worker.stop();
            this.worker = null;
        }

        for (final BridgeControl bridge : this.streams) {
            bridge.stop();
        }
    }

    /**
     * Synchronized, so concurrent calls reset streams one at a time; an unknown name is only
     * logged, and any exception is printed.
     */
    public synchronized void stopStream(final String name) {
        final BridgeControl bridge;

        try {
            if (name == null) {
                throw new Exception("null appName");
            }

            Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.stop_stream " + name);

            bridge = this.stream_by_name.get(name);

            if (bridge == null) {
                if (this.debug) {
                    Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.stop_stream "
                            + name + " error, unable to find stream");
                }
            } else {
                bridge.reset();
            }

        } catch (final Exception e) {
            e.printStackTrace();
            if (this.debug) {
                Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.stop_manual: Caught exception", e);
            }
        }
    }

    /**
     * After the controls are destroyed, all state is cleared; stream_name becomes null, so
     * getCurrentRtspUrl then returns "".
     */
    public void destroy() {

        if (this.debug) {
            Log.d(BridgeApplet.LOG_TAG, "BridgeApplet.destroy()");
        }

        for (final BridgeControl bridge : this.streams) {
            bridge.destroy();
        }

        this.stream_name = null;
        this.delay_start = false;
        this.num_streams = 0;
        this.counter = 0;
        this.stream_by_name.clear();
        this.streams.clear();
    }

    /**
     * Only meaningful in single-stream mode; in multi-stream mode stream_name is null and this
     * returns "".
     */
    public String getCurrentRtspUrl() {
        return this.getRtspUrl(this.stream_name);
    }

    public String getVersion() {
        return this.VERSION;
    }
}
