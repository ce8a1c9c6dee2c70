/*
 * Turns incoming encoded payloads into displayed video. It uses native methods from the h264rtp
 * library and an H264Decoder. feed copies each payload into a byte array and hands it to
 * NativeInput. It then drains every chunk the native side reports through NativeOutputSize,
 * passing each chunk and its NativeOutput timestamp to the decoder. start opens the native side
 * and runs a short thread that only opens the decoder, so data fed before that thread finishes is
 * silently dropped by decode. stop clears state, closes the decoder and then closes the native
 * side, and video size queries are forwarded to the decoder.
 */
package com.elnotra.module.vpm.mediaplayer.video.h264;

import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import com.elnotra.module.vpm.zoom.SizeChangeListener;
import com.elnotra.module.vpm.zoom.VideoSizeSource;

import java.nio.ByteBuffer;

public class H264VideoRenderer implements VideoSizeSource {

    private static final String logTag = H264VideoRenderer.class.getName();

    private boolean debug = false;
    private H264Decoder decoder;
    private byte[] inputBuffer;
    private byte[] outputBuffer;
    private int inputSize;
    private int outputSize;
    private MediaFormat format;
    private Surface surface;
    /**
     * Frame interval in microseconds; 33333 is about 30 frames per second until the decode thread
     * recomputes it from the format.
     */
    private int frameIntervalUs = 33333;
    private long timestampUs = 0;
    private Thread decodeThread;
    private Boolean opened = false;
    private static final double DEFAULT_FRAME_RATE = 15;
    private static final int DEFAULT_BUFFER_SIZE = 4000;

    static {
        // Loaded when the class is initialised; without the library every native call throws
        // UnsatisfiedLinkError.
        System.loadLibrary("h264rtp");
    }

    public H264VideoRenderer(MediaFormat format, Surface surface) {
        this.format = format;
        this.surface = surface;
        decoder = new H264Decoder();
    }

    public native void NativeOpen();

    public native void NativeInput(byte[] input, int size);

    public native int NativeOutputSize();

    public native long NativeOutput(byte[] output);

    public native void NativeClose();

    /**
     * Acts only while not opened; stop clears decodeThread, so a start after stop opens the native
     * side again and spawns a fresh thread.
     */
    @Override
    public void start() {
        if (!opened) {
            NativeOpen();
            inputBuffer = new byte[DEFAULT_BUFFER_SIZE];
            opened = true;
            if (decodeThread == null) {
                decodeThread = new Thread(decodeRunnable, "Decode Runnable");
                decodeThread.start();
            }
        }
    }

    @Override
    public void setSizeListener(SizeChangeListener sizeListener) {
        decoder.setSizeListener(sizeListener);
    }

    /**
     * The payload must be array-backed, and the bytes from position to limit are copied out; the
     * raised priority stays on the calling thread after return.
     */
    @Override
    public void feed(ByteBuffer encodedPayload) {
        // Raise the priority of the calling thread to urgent display
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        //Before NativeInput call, get the DstSize and DstBuffer to receive the H264 frame data.
        inputSize = (encodedPayload.limit() - encodedPayload.position());
        // The array only grows past 4000 bytes for large payloads; for example, a 6000-byte
        // payload gets a 6000-byte array.
        if(inputSize > DEFAULT_BUFFER_SIZE) {
            inputBuffer = new byte[inputSize];
        }
        System.arraycopy(encodedPayload.array(), encodedPayload.position(), inputBuffer, 0, inputSize);
        // An empty payload copies nothing and never reaches the native side.
        if (inputSize > 0) {
            NativeInput(inputBuffer, inputSize);
            outputSize = NativeOutputSize();
            // Rechecking opened lets a concurrent stop end the drain loop between chunks.
            while (outputSize > 0 && opened) {
                // The output array only grows, so the decoder is told outputSize rather than the
                // array length.
                if (outputBuffer == null) outputBuffer = new byte[outputSize];
                else if (outputBuffer.length < outputSize) outputBuffer = new byte[outputSize];
                //Write Output to outputBuffer
                timestampUs = NativeOutput(outputBuffer);

                if (decoder != null) {
                    decoder.decode(outputBuffer, outputSize, timestampUs);
                    timestampUs += frameIntervalUs;
                }
                outputSize = NativeOutputSize();
            }
        }
    }

    /**
     * opened is cleared first so a running feed loop exits; the decoder is closed before
     * NativeClose releases the native side.
     */
    @Override
    public void stop() {
        opened = false;
        inputBuffer = null;
        if(decodeThread != null) {
            decodeThread.interrupt();
            decodeThread = null;
        }
        if (decoder != null) decoder.close();
        outputBuffer = null;
        timestampUs = 0;
        NativeClose();
    }

    @Override
    public int getVideoHeight() {
        return decoder!=null ? decoder.getHeight() : 0;
    }

    @Override
    public int getVideoWidth() {
        return decoder!=null ? decoder.getWidth() : 0;
    }

    /**
     * Runs once and ends: it derives the frame interval and opens the decoder only if start has
     * set opened and a format was supplied.
     */
    private Runnable decodeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Setup the output surface
                if (format != null && opened && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    double frameRate = DEFAULT_FRAME_RATE;
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                    Log.d(logTag, "fps: " + frameRate);
                    // For example, a KEY_FRAME_RATE of 25 gives 40000 µs; a missing key or a rate
                    // of 0 falls back to 15 fps, which gives 66666 µs.
                    frameIntervalUs = (int) (1000000 / (frameRate != 0 ? frameRate : DEFAULT_FRAME_RATE));
                    decoder.open(format, surface);
                }
            } catch (Exception ex) {
                if (debug) Log.w(logTag, "Could not open H264 depacketizer: " + ex, ex);
            }
        }
    };
}
