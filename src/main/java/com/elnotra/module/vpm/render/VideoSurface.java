package com.elnotra.module.vpm.render;

import android.graphics.Bitmap;

import com.elnotra.module.vpm.player.BaseVideoFragment;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;

/**
 * A GL view that shows decoded bitmaps (MJPEG frames), as MjpegPlayerFragment drives it.
 */
public interface VideoSurface {
    /** True while a multi-touch gesture is in progress; frames are not read meanwhile. */
    boolean isMultiTouch();

    void setAspectRatioListener(VideoPlayerInterfaces.AspectRatioListener aspectRatioListener);

    /** Shows the bitmap on the next frame, recomputing the picture's ratio first when needed. */
    void setBmpRecalculate(Bitmap bmp);

    void setSurfaceEventsListener(BaseVideoFragment.SurfaceCallback sc);
}
