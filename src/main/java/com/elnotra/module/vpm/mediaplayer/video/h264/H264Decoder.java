/*
 * Wraps an Android MediaCodec H.264 decoder that draws decoded frames straight onto a Surface.
 * open creates, configures and starts the codec, and decode does nothing until it has. Each decode
 * call queues at most one input buffer and then pulls at most one output buffer, rendering it to
 * the surface. The stored width and height change only when the codec reports a new output format
 * while a size listener is set. close stops and releases the codec and also releases the surface
 * passed to open.
 */
package com.elnotra.module.vpm.mediaplayer.video.h264;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.elnotra.module.vpm.zoom.SizeChangeListener;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is used for decode h264 stream to display
 */
class H264Decoder {

    private static final String logTag = H264Decoder.class.getName();
    private static boolean debug = false;
    /**
     * 150000 µs is 150 ms, so a single decode call can block for up to about 300 ms: one wait for
     * an input buffer and one for an output buffer.
     */
    private static final long DEQUEUE_TIMEOUT_US = 150000;

    private MediaCodec codec = null;
    private ByteBuffer[] inputBuffers = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    private Surface surface = null;
    /**
     * Guards decode and close, so the teardown in close runs once per successful open.
     */
    private boolean opened = false;

    private int width;
    private int height;

    private SizeChangeListener sizeListener;
    private int inputIndex;
    private ByteBuffer inputBuffer;
    private int outputIndex;

    /**
     * Returns 1 once the codec is started and -1 below API 16, where nothing is created; an
     * IOException from creating the codec goes to the caller.
     */
    public int open(MediaFormat format, Surface surface) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Create the codec
            opened = true;
            bufferInfo = new MediaCodec.BufferInfo();
            this.surface = surface;
            codec = MediaCodec.createDecoderByType("video/avc");
            codec.configure(format, this.surface, null, 0);
            codec.start();
            // Before Lollipop the input buffers are fetched once as an array that decode indexes
            // by the dequeued index; from Lollipop on, decode asks the codec for each buffer by
            // index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                inputBuffers = codec.getInputBuffers();
            }
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * An IllegalStateException during teardown is only logged when debug is set; opened is already
     * false by then, so a second close does nothing.
     */
    public void close() {
        try {
            if (opened) {
                opened = false;
                // Clean up objects
                inputBuffers = null;
                bufferInfo = null;
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // The listener is dropped here and open does not restore it, so it must be set
                // again after reopening for size changes to be reported.
                if (sizeListener != null) sizeListener = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                }
            }
        } catch (IllegalStateException e) {
            if (debug) Log.w(logTag, "Could not close the video decoder properly: " + e);
        }
    }

    public void setSizeListener(SizeChangeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    /**
     * Copies the first length bytes of frames into one codec input buffer with the given
     * presentation time in microseconds; if no input buffer frees up within the timeout, this data
     * is dropped, but output is still polled.
     */
    public void decode(byte[] frames, int length, long timestamp) {
        // Do nothing if not open
        if (codec == null || !opened) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // Fetch input buffer
                inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (inputIndex >= 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffer = codec.getInputBuffer(inputIndex);
                    } else {
                        inputBuffer = inputBuffers[inputIndex];
                    }
                    // Push data in it
                    inputBuffer.clear();
                    inputBuffer.put(frames, 0, length);
                    // queueInputBuffer is given offset 0 and the size explicitly, so only the
                    // position reset matters here.
                    inputBuffer.rewind();
                    codec.queueInputBuffer(inputIndex, 0, length, timestamp, 0);
                }
                // Wait for available frame and display it
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
                switch (outputIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // The size is read only when a listener exists, so getWidth and getHeight
                        // stay 0 if none was ever set.
                        if (sizeListener != null) {
                            MediaFormat format = codec.getOutputFormat();
                            width = format.getInteger(MediaFormat.KEY_WIDTH);
                            height = format.getInteger(MediaFormat.KEY_HEIGHT);
                            sizeListener.onSizeChanged(width, height);
                        }
                        if (debug) Log.v(logTag, "New frame format " + codec.getOutputFormat());
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        if (debug) Log.d(logTag, "INFO_OUTPUT_BUFFERS_CHANGED");
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        if (debug) Log.d(logTag, "dequeueOutputBuffer timed out!");
                        break;
                    default:
                        // Display
                        if (outputIndex >= 0) {
                            // Passing true renders this buffer to the surface given to open.
                            codec.releaseOutputBuffer(outputIndex, true);
                        }
                        break;
                }
            } catch (IllegalStateException e) {
                if (debug) Log.w(logTag, "Could not decode video frame: " + e);
            }
        }
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

}
