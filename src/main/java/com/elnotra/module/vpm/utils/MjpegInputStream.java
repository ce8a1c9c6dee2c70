/*
 * Reads JPEG frames one at a time from a multipart MJPEG stream and decodes each into a Bitmap.
 * readFrame marks the buffered stream, scans ahead for the JPEG start marker to size the part
 * header, resets, and takes the frame length from the header's Content-Length or, failing that,
 * from a scan to the end marker. Header and frame byte counts accumulate until takeTotalBytes
 * collects and zeroes them.
 */
package com.elnotra.module.vpm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {

    private final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8};
    private final byte[] EOI_MARKER = {(byte) 0xFF, (byte) 0xD9};
    private final String CONTENT_LENGTH_HEADER = "Content-Length";
    protected static final int MAX_FRAME_BYTES = 120100;
    private final static int MAX_FRAMES = 100;
    private final static String TAG = "MjpegInputStream";
    private int frameLength = -1;
    private long totalBytes = 0;

    public MjpegInputStream(InputStream in) {
        // The buffer matches the mark limit, so readFrame can scan ahead up to MAX_FRAME_BYTES and
        // still reset to the mark.
        super(new BufferedInputStream(in, MAX_FRAME_BYTES));
    }

    /**
     * Returns how many bytes were consumed through the end of the marker, or -1 if it does not
     * appear within MAX_FRAME_BYTES bytes; reaching end of stream throws EOFException.
     */
    private int indexOfMarker(DataInputStream in, byte[] markerBytes) throws IOException {
        int currentIdx = 0;
        for (int i = 0; i < MAX_FRAME_BYTES; i++) {
            byte currentByte = (byte) in.readUnsignedByte();
            if (currentByte == markerBytes[currentIdx]) {
                currentIdx++;
                if (currentIdx == markerBytes.length) {
                    return i + 1;
                }
            } else {
                currentIdx = 0;
            }
        }
        return -1;
    }

    private int parseContentLength(byte[] headerBytes) throws IOException{
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        props.load(headerIn);
        // Properties accepts ':' as the key separator, so "Content-Length: 5120" yields 5120; a
        // missing header hands null to parseInt, which throws NumberFormatException.
        return Integer.parseInt(props.getProperty(CONTENT_LENGTH_HEADER));
    }

    private int findMarkerStart(DataInputStream in, byte[] targetBytes) throws IOException {
        int indexOfMarker = indexOfMarker(in, targetBytes);
        // Subtracts the marker width to count the bytes before it: a 60-byte header followed by FF
        // D8 gives 62 - 2 = 60.
        return indexOfMarker < 0 ? -1 : indexOfMarker - targetBytes.length;
    }

    public Bitmap readFrame() throws IOException {
        mark(MAX_FRAME_BYTES);

        int headerLen = findMarkerStart(this, SOI_MARKER);
        reset();
        if (headerLen < 0) {
            throw new IOException("Frame start marker not found");
        }

        byte[] headerBytes = new byte[headerLen];
        readFully(headerBytes);

        try {
            frameLength = parseContentLength(headerBytes);
            if (frameLength < 0 || frameLength > MAX_FRAME_BYTES) {
                throw new NumberFormatException("Content-Length out of range: " + frameLength);
            }
        } catch (NumberFormatException nfe) {
            nfe.getStackTrace();
            Log.e(TAG, "catch NumberFormatException hit", nfe);
            // The fallback length runs from the JPEG start through the end marker, counted from
            // just after the header already read.
            frameLength = indexOfMarker(this, EOI_MARKER);
        }
        // Back to the mark at the header start, so the header is skipped and the frame read from
        // there.
        reset();
        if (frameLength < 0) {
            throw new IOException("Frame end marker not found");
        }

        byte[] frameData = new byte[frameLength];
        skipBytes(headerLen);
        readFully(frameData);
        totalBytes += (headerLen + frameLength);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData), null, options);
    }

    public long takeTotalBytes() {
        long taken = totalBytes;
        totalBytes = 0;
        return taken;
    }
}
