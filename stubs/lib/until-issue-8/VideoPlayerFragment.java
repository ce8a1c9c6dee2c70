package com.elnotra.module.vpm.player;

/**
 * Build placeholder for the RTSP player until the RTSP/bridge path (issue 8) builds. The real
 * src/main/java/.../player/VideoPlayerFragment.java needs the bridge and the com.normetro RTSP
 * stack; javac would compile it through VideoPlayerModule's reference in spite of its exclude
 * line (implicit compilation from the source path). This file lies outside its package folder, so
 * that exclude line keeps the real file out and this one in. An rtsp:// address fails here, and
 * playLiveVideo drops the exception. Delete this file (and its folder) when the RTSP path builds.
 */
public class VideoPlayerFragment extends BaseVideoFragment {

    public static VideoPlayerFragment newInstance(String... params) {
        throw new UnsupportedOperationException("RTSP player not built yet (issue 8)");
    }

    @Override
    public void startPlayback() {
    }
}
