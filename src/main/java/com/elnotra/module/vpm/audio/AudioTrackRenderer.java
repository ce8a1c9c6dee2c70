/*
 * Plays fed audio frames through an Android AudioTrack on a single-thread executor. start() first
 * calls stop(), then queues a task on a new executor. That task builds a mono 16-bit track and
 * moves state through INIT and PREPARED to PLAYING, which starts the track and queues the playback
 * loop on the same thread, so the loop runs only after setup returns. feed() copies each frame's
 * payload past a 16-byte header into pcmBuffer, and the loop expands every payload byte into two
 * output bytes through decodeTable before writing them to the track. stop() sets STOPPED, which
 * ends the loop, then releases the track and shuts the executor down.
 */
package com.elnotra.module.vpm.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioTrackRenderer implements AudioRenderer {

    private static final String TAG = AudioTrackRenderer.class.getName();
    /**
     * Default payload length in bytes, and the starting value of frameSize.
     */
    private static final int MAX_WRITE_COUNT = 1000;
    /**
     * Bytes skipped at the start of each fed buffer before the payload begins.
     */
    private static final int HEADER_SIZE = 16;
    private boolean loggingEnabled = true;
    /**
     * The lifecycle used here runs STOPPED, INIT, PREPARED, PLAYING; only STOPPED ends the
     * playback loop, and only PLAYING lets feed() accept data.
     */
    enum PlaybackState {
        STOPPED,
        INIT,
        PREPARED,
        STARTED,
        PLAYING
    }
    private ExecutorService executor;
    private AudioTrack audioTrack;
    private int sampleRate = 8000;
    private int channelCount = 4;
    /**
     * Volatile because callers write it while the playback thread reads it on every pass.
     */
    private volatile PlaybackState state = PlaybackState.STOPPED;
    /**
     * Holds the latest undecoded payload; feed() reallocates it when the frame length changes, and
     * stop() clears it, which the loop treats as nothing to play.
     */
    private byte[] pcmBuffer;
    /**
     * Static, so a new frame length seen by any instance changes it for all of them; it also sizes
     * pcmBuffer in initTrack().
     */
    private static int frameSize = MAX_WRITE_COUNT;
    /**
     * 256 entries, one per unsigned byte value; each entry fits in 16 bits, and decode() writes
     * its high byte and then its low byte.
     */
    private static final int[] decodeTable = {33922, 33926, 33930, 33934, 33938, 33942, 33946, 33950, 33954, 33958, 33962, 33966, 33970, 33974, 33978, 33982, 33985, 33987, 33989, 33991, 33993, 33995, 33997, 33999, 34001, 34003, 34005, 34007, 34009, 34011, 34013, 34015, 1249, 1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258, 1259, 1260, 1261, 1262, 1263, 1264, 50416, 17649, 50417, 17650, 50418, 17651, 50419, 17652, 50420, 17653, 50421, 17654, 50422, 17655, 50423, 17656, 42232, 58616, 9465, 25849, 42233, 58617, 9466, 25850, 42234, 58618, 9467, 25851, 42235, 58619, 9468, 25852, 38140, 46332, 54524, 62716, 5373, 13565, 21757, 29949, 38141, 46333, 54525, 62717, 5374, 13566, 21758, 29950, 36094, 40190, 44286, 48382, 52478, 56574, 60670, 64766, 3327, 7423, 11519, 15615, 19711, 23807, 27903, 31999, 35071, 37119, 39167, 41215, 43263, 45311, 47359, 49407, 51455, 53503, 55551, 57599, 59647, 61695, 63743, 0, 31869, 31865, 31861, 31857, 31853, 31849, 31845, 31841, 31837, 31833, 31829, 31825, 31821, 31817, 31813, 31809, 31806, 31804, 31802, 31800, 31798, 31796, 31794, 31792, 31790, 31788, 31786, 31784, 31782, 31780, 31778, 31776, 64542, 64541, 64540, 64539, 64538, 64537, 64536, 64535, 64534, 64533, 64532, 64531, 64530, 64529, 64528, 64527, 15375, 48142, 15374, 48141, 15373, 48140, 15372, 48139, 15371, 48138, 15370, 48137, 15369, 48136, 15368, 48135, 23559, 7175, 56326, 39942, 23558, 7174, 56325, 39941, 23557, 7173, 56324, 39940, 23556, 7172, 56323, 39939, 27651, 19459, 11267, 3075, 60418, 52226, 44034, 35842, 27650, 19458, 11266, 3074, 60417, 52225, 44033, 35841, 29697, 25601, 21505, 17409, 13313, 9217, 5121, 1025, 62464, 58368, 54272, 50176, 46080, 41984, 37888, 33792, 30720, 28672, 26624, 24576, 22528, 20480, 18432, 16384, 14336, 12288, 10240, 8192, 6144, 4096, 2048, 0};
    /**
     * Cleared by feed() for each new frame; the loop then decodes that frame once and restarts its
     * repeat count.
     */
    private volatile boolean firstWriteDone;
    private int frameLength;
    /**
     * 200 samples with the initial frameSize of 1000; it is sized once at construction, so later
     * frameSize changes do not resize it. It is written to the track once a frame's repeats run
     * out.
     */
    private short[] toneBuffer = new short[frameSize / 5];

    /**
     * Steps the phase by 2π/length per sample and scales sin by Short.MAX_VALUE, so samples span
     * -32767..32767; with 200 samples the step is about 0.0314 rad.
     */
    private static void fillSineWave(short[]toneBuffer)
    {
        // one full sine period over the whole buffer
        final int size=toneBuffer.length;
        float phase=0,step=(float)(2*Math.PI)/size;
        for(int i=0;i<size;i++,phase=phase+step)
        {
            toneBuffer[i]=(short)((float)Math.sin(phase)*Short.MAX_VALUE);
        }
    }

    // Expands each input byte into two output bytes (high byte first) using decodeTable.
    public static byte[] decode(byte[] src, byte[] dst) {

        int srcLen = src.length;

        if (srcLen == -1) {
            return null;
        } else {
            // The caller's dst is reused only when it is exactly twice the source length;
            // otherwise a new array is returned, so callers must use the return value, as the
            // playback loop does. Example: 160 input bytes give a 320-byte output.
            if (dst.length != srcLen << 1) {
                dst = new byte[srcLen << 1];
            }
            for (int i = 0,  j = 0; i < srcLen; i++) {
                // Masking turns a signed byte such as -1 into index 255, so all 256 table entries
                // are reachable.
                int s = decodeTable[src[i] & 0xff];
                dst[j++] = (byte) ((s >> 8) & 0xff);
                dst[j++] = (byte) (s & 0xff);
            }
        }
        return dst;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initTrack() {
        // Skips setup if stop() has set STOPPED since the setup task was queued.
        if (state != PlaybackState.STOPPED) {
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            // The track buffer is the platform minimum for this rate at mono 16-bit, so sampleRate
            // must be set before start() to take effect.
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            pcmBuffer = new byte[frameSize];

            if (loggingEnabled) {

                Log.d(TAG, TAG + ".start(): min buffer size: " + minBufferSize);
            }
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
            // prepare() and then startPlayback() run on this executor thread, so the playback task
            // they queue waits until this setup task returns.
            prepare();
        }
    }
    /**
     * Applied to the executor thread when the playback loop starts.
     */
    private int threadPriority= Process.THREAD_PRIORITY_AUDIO;

    private void prepare() {
        if (state != PlaybackState.STOPPED) {
            state = PlaybackState.PREPARED;
            startPlayback();
        }
    }
    /**
     * Set by feed() and cleared only by stop(), so after the first frame arrives the loop writes
     * something on every pass.
     */
    private volatile boolean hasPendingFrame=false;

    private Runnable playbackTask=new Runnable() {
        // Counts repeat writes of the current decoded frame.
        short writeCount;
        // 2000 bytes, twice the initial frameSize, so decode() can reuse it while frames keep that
        // length.
        byte[] scratchBuffer=new byte[frameSize << 1];
        // Extra writes of a frame after its first. Example: one fed frame is written once when
        // decoded, then four more times (writeCount 0 to 3), before the loop switches to
        // toneBuffer.
        short primeCount=4;
        
        @Override
        public void run() {
            Process.setThreadPriority(threadPriority);
            try {

                // Each pass rechecks the flags; stop() ends the loop by setting STOPPED.
                while (state != PlaybackState.STOPPED) {
                    if (!hasPendingFrame) continue;
                    if (pcmBuffer==null) continue;
                    if (!firstWriteDone) {
                        // Decodes the newest payload and writes it right away, then resets
                        // writeCount so the repeats below start over.
                        scratchBuffer = decode(pcmBuffer, scratchBuffer);
                        firstWriteDone = true;
                        audioTrack.write(scratchBuffer, 0, scratchBuffer.length);
                        writeCount = 0;
                    } else if (writeCount < primeCount) {
                        audioTrack.write(scratchBuffer, 0, scratchBuffer.length);
                        writeCount++;
                    } else {
                        // Writes the 16-bit samples directly, with no decoding.
                        audioTrack.write(toneBuffer,0,toneBuffer.length);
                  }
                }
            } catch (Exception e) {
                // Any exception from decoding or writing ends the loop and marks the renderer
                // stopped.
                state = PlaybackState.STOPPED;
            }

        }
    };
    
    private void startPlayback() {
        if (state != PlaybackState.STOPPED) {
            state = PlaybackState.PLAYING;
            // A newly built track reports PLAYSTATE_STOPPED, so play() runs once per track.
            if (audioTrack!=null&&audioTrack.getPlayState()==AudioTrack.PLAYSTATE_STOPPED) audioTrack.play();
            if (executor!=null) executor.execute(playbackTask);
        }
    }

    @Override
    public void start() {

        // Tears down any previous track and executor first; stop() leaves state STOPPED, so unless
        // another thread changes it in the meantime, each call builds a new executor and track.
        stop();
        try {
            if (state != PlaybackState.PREPARED && state != PlaybackState.PLAYING) {
                executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Leaves STOPPED here so that initTrack() goes ahead.
                        state = PlaybackState.INIT;
                        initTrack();

                    }
                });
            }
        } catch (Exception e) {
            if (loggingEnabled) {
                Log.w(TAG, "Could not start audio renderer: ", e);
            }
        }
    }

    @Override
    public void setSampleRate(int sampleRate) {

        // Read only when a track is built, so a change takes effect on the next start().
        this.sampleRate = sampleRate;
    }

    @Override
    public void feed(ByteBuffer byteBuffer) {
        // Frames are dropped unless playback is running with a live track and executor.
        if (state == PlaybackState.PLAYING&&audioTrack!=null&&executor!=null&&!executor.isShutdown()) {
            // The payload length is the remaining bytes minus the header. Example: position 0 and
            // limit 176 give 160 payload bytes copied from offsets 16 to 175; fewer than 16
            // remaining bytes drop the frame.
            frameLength=byteBuffer.limit()-byteBuffer.position()-HEADER_SIZE;
            if (frameLength<0) {
                return;
            }
            if (frameLength!=frameSize) {
                frameSize=frameLength;
                pcmBuffer=new byte[frameSize];
            }
            // Reads the backing array directly, so the buffer must be array-backed.
            System.arraycopy(byteBuffer.array(),byteBuffer.position()+HEADER_SIZE,pcmBuffer,0,frameLength);
            hasPendingFrame=true;
            // Makes the loop decode this frame on its next pass and restart its repeats.
            firstWriteDone=false;
        }

    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    @Override
    public void stop() {

        // Set first so the playback loop exits on its next check; the track is released below if it was in use.
        PlaybackState previous = this.state;
        this.state = PlaybackState.STOPPED;

        // Clearing pcmBuffer and the flag keeps the loop from writing stale data if it makes one
        // more pass.
        pcmBuffer=null;
        hasPendingFrame=false;
        try {
            // Only a track that reached PREPARED or PLAYING and is not already stopped is paused,
            // flushed and released; pause and flush drop queued audio before release frees the
            // track.
            if ((previous == PlaybackState.PREPARED
                    || previous == PlaybackState.PLAYING)
                    && audioTrack != null
                    && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.release();
                audioTrack=null;
            }
            if (executor!=null) {
                // shutdownNow also interrupts the executor thread, while the loop itself ends
                // through the STOPPED check.
                executor.shutdownNow();
                executor=null;
            }
        } catch (Exception e) {
            if (loggingEnabled) {

                Log.w(TAG, "Could not close audio renderer properly: " + e);
            }
        }
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }
}
