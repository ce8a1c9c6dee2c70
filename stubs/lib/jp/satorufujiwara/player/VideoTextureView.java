/*
 * Stand-in for the video view of the jp.satorufujiwara.player library (served by no registry),
 * written from the callers in com.elnotra.recordings: the TextureView that cvr_video_player inflates
 * and hands to the player. It draws no frames.
 */
package jp.satorufujiwara.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoTextureView extends TextureView {
    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
