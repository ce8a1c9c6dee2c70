package com.elnotra.module.vpm.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The live stream's sound as RtspClient hands it on: PCMU after a 16-byte header, to the speaker. */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackRendererTest {
    private final List<byte[]> speaker = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> speaker.add(data);

    @Test
    public void frameIsPlayedThenRepeatedWhileNoneFollows() throws Exception {
        ShadowAudioTrack.addAudioDataListener(listener);
        AudioTrackRenderer renderer = new AudioTrackRenderer();
        renderer.start();
        // 20 ms of PCMU, each byte 0x00: the sample 0x8482 (high byte first)
        byte[] frame = new byte[16 + 160];
        byte[] sound = new byte[320];
        for (int i = 0; i < sound.length; i += 2) {
            sound[i] = (byte) 0x84;
            sound[i + 1] = (byte) 0x82;
        }
        // the track opens on the renderer's own thread, which drops frames until then
        for (int t = 0; speaker.isEmpty() && t < 3000; t += 10) {
            renderer.feed(ByteBuffer.wrap(frame));
            Thread.sleep(10);
        }
        // written once, then up to four times more while no frame follows
        for (int t = 0; speaker.size() < 5 && t < 3000; t += 10) {
            Thread.sleep(10);
        }
        renderer.stop();
        ShadowAudioTrack.removeAudioDataListener(listener);
        assertTrue(speaker.size() >= 5);
        for (byte[] written : speaker) {
            assertArrayEquals(sound, written);
        }
    }
}
