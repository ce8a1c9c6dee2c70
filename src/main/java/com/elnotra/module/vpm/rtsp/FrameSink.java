package com.elnotra.module.vpm.rtsp;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Destination for frame data; each feed call hands over one buffer.
 */
public interface FrameSink {
    /**
     * Start the frame sink
     */
    public void start();

    /**
     * Feed frame data to the sink
     *
     * @param source Source buffer with frame data
     */
    public void feed(final ByteBuffer source) throws IOException;

    /**
     * Stop the frame sink
     */
    public void stop();
}
