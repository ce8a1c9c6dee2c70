/*
 * A frame sink that can also be told the audio sample rate.
 */
package com.elnotra.module.vpm.audio;

import com.elnotra.module.vpm.rtsp.FrameSink;

public interface AudioRenderer extends FrameSink {

    void setSampleRate(int sampleRate);
}
