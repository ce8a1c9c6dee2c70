/*
 * Stand-in for the stream source of the jp.satorufujiwara.player library (served by no registry),
 * written from the callers in com.elnotra.recordings: the playlist uri and the User-Agent it is
 * fetched with, built as HlsVideoSource.newBuilder(uri, userAgent).bufferSegmentSize(bufferSize)
 * .bufferSegmentCount(bufferCount).build().
 */
package jp.satorufujiwara.player.hls;

import android.net.Uri;

public class HlsVideoSource {
    public final Uri uri;
    public final String userAgent;

    private HlsVideoSource(Uri uri, String userAgent) {
        this.uri = uri;
        this.userAgent = userAgent;
    }

    public static Builder newBuilder(Uri uri, String userAgent) {
        return new Builder(uri, userAgent);
    }

    public static class Builder {
        private final Uri uri;
        private final String userAgent;
        /** The buffer settings; kept, no effect here. */
        int bufferSegmentSize, bufferSegmentCount;

        Builder(Uri uri, String userAgent) {
            this.uri = uri;
            this.userAgent = userAgent;
        }

        public Builder bufferSegmentSize(int bufferSegmentSize) {
            this.bufferSegmentSize = bufferSegmentSize;
            return this;
        }

        public Builder bufferSegmentCount(int bufferSegmentCount) {
            this.bufferSegmentCount = bufferSegmentCount;
            return this;
        }

        public HlsVideoSource build() {
            return new HlsVideoSource(uri, userAgent);
        }
    }
}
