/*
 * Feeds hand-built RTP packets into the renderer's native depacketizer and reads back Annex-B
 * access units with their timestamps. Each test opens a fresh native state and closes it
 * afterwards, so no test sees another's packets. The input helper wraps each payload the way
 * interleaved frames arrive, and assertUnit reads one unit, sized by NativeOutputSize, and checks
 * it. Timestamps go in at 90 kHz and come out in microseconds.
 */
package com.elnotra.module.vpm.mediaplayer.video.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native depacketizer's rules (RFC 6184), through H264VideoRenderer's native methods. */
@RunWith(RobolectricTestRunner.class)
public class H264DepacketizerTest {
    private H264VideoRenderer renderer;

    @Before
    public void open() {
        renderer = new H264VideoRenderer(null, null);
        renderer.NativeOpen();
    }

    @After
    public void close() {
        renderer.NativeClose();
    }

    /** An interleaved frame as RtspStream hands it on: '$', channel, length, RTP header, payload. */
    private void input(int seq, long timestamp, boolean marker, int... payload) {
        byte[] b = new byte[16 + payload.length];
        b[0] = '$';
        // The interleaved length counts the 12-byte RTP header plus the payload; bytes 4 to 15
        // hold that header, with the SSRC left zero.
        b[2] = (byte) ((12 + payload.length) >> 8);
        b[3] = (byte) (12 + payload.length);
        b[4] = (byte) 0x80;
        // The marker bit shares a byte with payload type 96.
        b[5] = (byte) ((marker ? 0x80 : 0) | 96);
        b[6] = (byte) (seq >> 8);
        b[7] = (byte) seq;
        for (int i = 0; i < 4; i++) {
            b[8 + i] = (byte) (timestamp >> (24 - 8 * i));
        }
        for (int i = 0; i < payload.length; i++) {
            b[16 + i] = (byte) payload[i];
        }
        renderer.NativeInput(b, b.length);
    }

    private void assertUnit(long timestampUs, int... annexB) {
        byte[] expected = new byte[annexB.length];
        for (int i = 0; i < annexB.length; i++) {
            expected[i] = (byte) annexB[i];
        }
        byte[] out = new byte[renderer.NativeOutputSize()];
        assertEquals(timestampUs, renderer.NativeOutput(out));
        assertArrayEquals(expected, out);
    }

    @Test
    public void singleNalUnit() {
        input(1, 90000, true, 0x65, 1, 2, 3);
        // 90000 ticks at 90 kHz is 1000000 µs; the marker ends the unit at once, and afterwards
        // nothing is queued.
        assertUnit(1000000, 0, 0, 0, 1, 0x65, 1, 2, 3);
        assertEquals(0, renderer.NativeOutputSize());
    }

    @Test
    public void stapAWithTwoNals() {
        // Type 24 is STAP-A: each NAL unit follows a 16-bit size, here 2, and each gets its own
        // start code; 9000 ticks give 100000 µs.
        input(1, 9000, true, 24, 0, 2, 0x67, 9, 0, 2, 0x68, 8);
        assertUnit(100000, 0, 0, 0, 1, 0x67, 9, 0, 0, 0, 1, 0x68, 8);
    }

    @Test
    public void fuAOverThreePacketsAndNewTimestampEndsUnit() {
        // 0x7c is an FU-A indicator with NRI 3; the header 0x85 starts type 5, 0x05 continues,
        // 0x45 ends, rebuilding the header 0x65.
        input(1, 180, false, 0x7c, 0x85, 1, 2);
        input(2, 180, false, 0x7c, 0x05, 3, 4);
        input(3, 180, false, 0x7c, 0x45, 5);
        assertEquals(0, renderer.NativeOutputSize());
        // A new timestamp, 270, closes the 180 unit (2000 µs) even without a marker; this packet's
        // own marker closes it at 3000 µs.
        input(4, 270, true, 0x41, 7);
        assertUnit(2000, 0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5);
        assertUnit(3000, 0, 0, 0, 1, 0x41, 7);
    }

    @Test
    public void lostMiddleFragmentDropsTheNal() {
        input(1, 900, false, 0x41, 6);
        input(2, 900, false, 0x7c, 0x85, 1, 2);
        // Sequence 3 is missing, so the fragmented NAL unit is dropped; only the single NAL unit
        // is left to read.
        input(4, 900, true, 0x7c, 0x45, 5);
        assertUnit(10000, 0, 0, 0, 1, 0x41, 6);
        assertEquals(0, renderer.NativeOutputSize());
    }
}
