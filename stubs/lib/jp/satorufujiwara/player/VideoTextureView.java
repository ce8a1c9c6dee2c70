/*
 * Stand-in for the video view of the jp.satorufujiwara.player library (served by no registry),
 * written from the callers in com.elnotra.recordings: the view that cvr_video_player inflates and
 * hands to the player. It draws no frames; it is a plain View, as the callers use nothing of
 * TextureView (whose software drawing would paint it white over the black video area).
 */
package jp.satorufujiwara.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VideoTextureView extends View {
    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
