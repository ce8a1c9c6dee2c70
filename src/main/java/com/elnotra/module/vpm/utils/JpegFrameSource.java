package com.elnotra.module.vpm.utils;

import android.graphics.Bitmap;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a bare stream of JPEG images (no multipart headers): each frame runs from SOI to EOI.
 * When the stream has run dry, readFrame returns null instead of failing, so the player idles
 * until its idle check ends the session.
 */
public class JpegFrameSource extends MjpegInputStream {

    public JpegFrameSource(InputStream in) {
        super(in);
    }

    @Override
    public Bitmap readFrame() throws IOException {
        try {
            return super.readFrame();
        } catch (EOFException e) {
            return null;
        }
    }
}
