package device;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's H.264 decoder ("video/avc"): registers it with Robolectric's MediaCodec
 * and MediaCodecList as a device lists its decoder, with input buffers that hold a whole access unit
 * and, as a decoder reads it from the stream's SPS (csd-0), the picture size in the output format.
 * The pictures are not decoded: each access unit is kept in {@link #units} and passes through
 * (nothing is shown on a Surface under Robolectric). The tests and the start call register().
 */
public final class AvcDecoder {
    /** The access units queued into the decoder, in order. */
    public static final List<byte[]> units = new CopyOnWriteArrayList<>();

    public static void register() {
        units.clear();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] unit = new byte[in.remaining()];
                        in.get(unit);
                        units.add(unit);
                        out.put(unit);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        if (format.containsKey("csd-0")) {
                            int[] size = pictureSize(format.getByteBuffer("csd-0").duplicate());
                            format.setInteger(MediaFormat.KEY_WIDTH, size[0]);
                            format.setInteger(MediaFormat.KEY_HEIGHT, size[1]);
                        }
                    }
                }));
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.device.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
    }

    /**
     * Width and height from an SPS behind its start code (ITU-T H.264 7.3.2.1.1), for the profiles
     * without chroma_format_idc (Baseline, Main, Extended); frame cropping left out.
     */
    static int[] pictureSize(ByteBuffer sps) {
        while (sps.get() == 0) {
            // start code
        }
        sps.get(); // NAL header
        Rbsp r = new Rbsp(sps);
        r.u(24); // profile_idc, constraint flags, level_idc
        r.ue(); // seq_parameter_set_id
        r.ue(); // log2_max_frame_num_minus4
        int pocType = r.ue();
        if (pocType == 0) {
            r.ue();
        } else if (pocType == 1) {
            r.u(1);
            r.ue(); // offset_for_non_ref_pic (se: same length)
            r.ue(); // offset_for_top_to_bottom_field
            for (int n = r.ue(); n > 0; n--) {
                r.ue();
            }
        }
        r.ue(); // max_num_ref_frames
        r.u(1); // gaps_in_frame_num_value_allowed_flag
        int width = (r.ue() + 1) * 16;
        int mapUnits = r.ue() + 1;
        return new int[]{width, mapUnits * 16 * (2 - r.u(1))};
    }

    /** Reads bits of the payload, emulation prevention bytes (00 00 03) skipped. */
    private static final class Rbsp {
        private final ByteBuffer in;
        private int current, bitsLeft, zeros;

        Rbsp(ByteBuffer in) {
            this.in = in;
        }

        int u(int bits) {
            int v = 0;
            for (int i = 0; i < bits; i++) {
                if (bitsLeft == 0) {
                    current = in.get() & 0xff;
                    if (zeros >= 2 && current == 3) {
                        current = in.get() & 0xff;
                    }
                    zeros = current == 0 ? zeros + 1 : 0;
                    bitsLeft = 8;
                }
                v = v << 1 | (current >> --bitsLeft & 1);
            }
            return v;
        }

        int ue() {
            int leadingZeros = 0;
            while (u(1) == 0) {
                leadingZeros++;
            }
            return (1 << leadingZeros) - 1 + u(leadingZeros);
        }
    }
}
