/*
 * Routes packets from an RTSP session to a video sink and an optional audio sink, using the
 * channel byte that handlePacket reads from each packet. Callers get a concrete client from
 * create, set the uri, the sinks and the properties, then start it and pass each packet to
 * handlePacket.
 */
package com.elnotra.module.vpm.rtsp;

import android.util.Log;

import com.elnotra.module.vpm.audio.AudioRenderer;
import com.elnotra.module.vpm.render.VideoSurfaceView;
import com.elnotra.module.vpm.zoom.SizeChangeListener;
import com.elnotra.module.vpm.zoom.VideoSizeSource;
import com.normetro.rtsp.ClientSession;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * RtspStream is the base for stream implementations of the video pipelines.
 *
 * Configure each stream with the proper strings and hook up the audio and video sinks then start
 * feeding the packet stream.
 */
abstract public class RtspStream {

    private static final String TAG = RtspStream.class.getName();
    protected VideoSizeSource videoSink;
    protected AudioRenderer audioSink;
    protected String uri;
    /**
     * Set through setDebug; handlePacket logs sink failures only when it is true.
     */
    protected boolean debug;

    public enum TrackType {
        VIDEO,
        AUDIO,
    }

    public enum CodecType {
        RTSP_H264,
    }

    /**
     * Both branches build an RtspClient, so every codec type gets the same client class.
     */
    public static RtspStream create(CodecType codecType) {
        RtspClient stream = null;
        switch (codecType) {
            case RTSP_H264:
                stream = new RtspClient();
                break;
            default:
                stream = new RtspClient();
                break;
        }

        return stream;
    }

    public String getUri() {
        // Returns a copy of the uri, and throws NullPointerException if setUri was never called.
        return (new String(uri));
    }

    /**
     * The sink must be a VideoSizeSource for VIDEO or an AudioRenderer for AUDIO; any other sink
     * type throws ClassCastException.
     */
    public void setSink(TrackType trackType, FrameSink sink) {
        switch (trackType) {
            case VIDEO:
                videoSink = (VideoSizeSource) sink;
                break;
            case AUDIO:
                audioSink = (AudioRenderer) sink;
            default:
                break;
        }
    }

    public abstract void setSizeListener(SizeChangeListener listener);

    public abstract void configureVideo(VideoSurfaceView view);

    public void setUri(String source) {
        uri = source;
    }

    public abstract void configure(Properties properties);

    public abstract void start();

    public abstract void stop();

    public abstract int getVideoHeight();

    public abstract int getVideoWidth();

    public void handlePacket(ByteBuffer buffer) {
        try {
            // The second byte of the packet holds the channel id.
            byte channel = buffer.get(buffer.position() + 1);
            // Video packets need a video sink to be set first, because unlike audio there is no
            // null check. Audio packets are dropped when there is no audio sink, and any other
            // channel is ignored.
            if (channel == ClientSession.VIDEO_CHANNEL_ID) {
                videoSink.feed(buffer);
            } else if (channel == ClientSession.AUDIO_CHANNEL_ID && audioSink != null) {
                audioSink.feed(buffer);
            }
        } catch (IOException exception) {
            // An IOException from a sink drops that packet only, so the stream keeps going. The
            // warning is logged only in debug mode.
            if (debug) {
                Log.w(TAG, "Could not process data: " + exception);
            }
        }
    }

    public void setDebug(boolean enabled) {
        debug = enabled;
    }

}
