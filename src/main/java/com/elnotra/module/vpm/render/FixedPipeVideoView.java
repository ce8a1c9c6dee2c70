package com.elnotra.module.vpm.render;

import android.content.Context;

import com.elnotra.module.vpm.utils.AbstractZoomMath;

/**
 * The view for API 10 and older (GLES 1.x fixed pipeline). Those API levels cannot run this
 * module (the support library needs API 14), so it is the shader view itself.
 */
public class FixedPipeVideoView extends ShaderVideoView {
    public FixedPipeVideoView(Context context, AbstractZoomMath zoomMath) {
        super(context, zoomMath);
    }
}
