package com.elnotra.module.vpm.utils;

/**
 * ITU-T G.711 mu-law encoding of linear PCM samples, one byte per sample.
 */
public class MuLawEncoder {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * Encodes one sample. Values beyond 16 bits (e.g. an amplified sample) are clipped.
     */
    public static byte encode(int sample) {
        int sign = sample < 0 ? 0x80 : 0;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        // The segment is the position of the highest set bit above bit 7.
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
