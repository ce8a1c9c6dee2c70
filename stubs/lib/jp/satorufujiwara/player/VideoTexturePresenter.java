/*
 * Stand-in for the player of the jp.satorufujiwara.player library (served by no registry), written
 * from the callers in com.elnotra.recordings. prepare() fetches the source's HLS playlist with its
 * User-Agent off the main thread; the duration is the sum of the playlist's #EXTINF durations.
 * While playing, the position advances with the clock (SystemClock). State changes go to the
 * listeners on the main thread: 2 loading, 4 ready, 5 ended, 1 error.
 */
package jp.satorufujiwara.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.satorufujiwara.player.hls.HlsVideoSource;

public class VideoTexturePresenter {
    public interface OnStateChangedListener {
        void onStateChanged(boolean playWhenReady, int playbackState);
    }

    private final VideoTextureView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnStateChangedListener> listeners = new ArrayList<>();
    private HlsVideoSource source;
    private int state = 1;
    private int generation;
    private boolean playWhenReady;
    private long duration = -1;
    private long position;
    private long playingSince;

    private final Runnable endCheck = new Runnable() {
        public void run() {
            if (state == 4 && playWhenReady && getCurrentPosition() >= duration) {
                position = duration;
                playWhenReady = false;
                report(5);
            }
        }
    };

    public VideoTexturePresenter(VideoTextureView view) {
        this.view = view;
    }

    public void onCreate() {
    }

    public void addOnStateChangedListener(OnStateChangedListener listener) {
        listeners.add(listener);
    }

    public void setSource(HlsVideoSource source) {
        this.source = source;
    }

    /** Prepare: loads the source's playlist. */
    public void prepare() {
        final int load = ++generation;
        final HlsVideoSource src = source;
        duration = -1;
        position = 0;
        handler.removeCallbacks(endCheck);
        report(2);
        new Thread(new Runnable() {
            public void run() {
                final long total = fetchDuration(src);
                handler.post(new Runnable() {
                    public void run() {
                        if (load != generation) {
                            return;
                        }
                        if (total < 0) {
                            report(1);
                        } else {
                            duration = total;
                            playingSince = SystemClock.uptimeMillis();
                            report(4);
                            scheduleEnd();
                        }
                    }
                });
            }
        }, "player-load").start();
    }

    /** The playlist's total duration in ms, or -1 if it can't be had. */
    private static long fetchDuration(HlsVideoSource src) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(src.uri.toString()).openConnection();
            c.setRequestProperty("User-Agent", src.userAgent);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                if (c.getResponseCode() != 200 || !"#EXTM3U".equals(in.readLine())) {
                    return -1;
                }
                double seconds = 0;
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("#EXTINF:")) {
                        seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                    }
                }
                return (long) (seconds * 1000);
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /** Play. */
    public void play() {
        if (!playWhenReady) {
            playWhenReady = true;
            playingSince = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    /** Pause. */
    public void pause() {
        position = getCurrentPosition();
        playWhenReady = false;
        handler.removeCallbacks(endCheck);
    }

    /** Seek to ms. */
    public void seekTo(long ms) {
        position = ms;
        playingSince = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    public boolean isPlaying() {
        return playWhenReady;
    }

    /** Position in ms. */
    public long getCurrentPosition() {
        if (state != 4 || !playWhenReady) {
            return position;
        }
        return Math.min(duration, position + SystemClock.uptimeMillis() - playingSince);
    }

    /** Duration in ms, -1 while unknown. */
    public long getDuration() {
        return state == 4 || state == 5 ? duration : -1;
    }

    /** Release: stops playback; nothing more is reported. */
    public void release() {
        pause();
        generation++;
        listeners.clear();
    }

    public void onDestroy() {
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (state == 4 && playWhenReady) {
            handler.postDelayed(endCheck, Math.max(0, duration - getCurrentPosition()));
        }
    }

    private void report(int newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        for (OnStateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(playWhenReady, newState);
        }
    }
}
