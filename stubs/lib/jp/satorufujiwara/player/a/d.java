/*
 * Stand-in for the stream source of the jp.satorufujiwara.player library (served by no registry),
 * written from the callers in com.elnotra.recordings: the playlist uri and the User-Agent it is
 * fetched with, built as d.a(uri, userAgent).a(bufferSize).b(bufferCount).a().
 */
package jp.satorufujiwara.player.a;

import android.net.Uri;

public class d {
    public final Uri uri;
    public final String userAgent;

    private d(Uri uri, String userAgent) {
        this.uri = uri;
        this.userAgent = userAgent;
    }

    public static Builder a(Uri uri, String userAgent) {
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

        public Builder a(int bufferSegmentSize) {
            this.bufferSegmentSize = bufferSegmentSize;
            return this;
        }

        public Builder b(int bufferSegmentCount) {
            this.bufferSegmentCount = bufferSegmentCount;
            return this;
        }

        public d a() {
            return new d(uri, userAgent);
        }
    }
}
