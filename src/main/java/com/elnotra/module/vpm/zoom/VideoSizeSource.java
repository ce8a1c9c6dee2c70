/*
 * A frame sink that reports video width and height and accepts a size listener.
 */
package com.elnotra.module.vpm.zoom;

import com.elnotra.module.vpm.rtsp.FrameSink;

public interface VideoSizeSource extends FrameSink {

    void setSizeListener(SizeChangeListener sl);

    int getVideoWidth();

    int getVideoHeight();
}
