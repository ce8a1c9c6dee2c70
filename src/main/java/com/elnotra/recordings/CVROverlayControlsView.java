/*
 * Horizontal overlay with rewind, a loading spinner, a play/pause button and forward. Touches on
 * the whole view, not on the individual buttons, drive a CVRPlayerView: the left, middle and right
 * thirds map to jump back, toggle and jump forward. setVisibility fades the three buttons and sets
 * animating until the forward fade ends. showProgress and showControls calls made during that fade
 * are stored in pendingState and replayed afterwards. updateEdges dims rewind or forward near the
 * retention limits, and the same flags block the matching jumps.
 */
package com.elnotra.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class CVROverlayControlsView extends LinearLayout {
	/**
	 * False while faded out; touches are then not consumed, and the play/pause button that
	 * showControls reveals stays INVISIBLE.
	 */
	private boolean controlsEnabled = true;
	private CVRPlayerView listener;
    private boolean animating = false;
    
    /**
     * Set by updateEdges; a true value blocks the matching edge jump in the touch handler.
     */
    private boolean atStart = false, atEnd = false;
    /**
     * Target opacities for rewind and forward when shown: 0.5 at a limit, otherwise 1.
     */
    private float rewindAlpha = 1.0f, forwardAlpha = 1.0f;
    /**
     * 'S' replays showProgress and 'H' replays showControls; any other value does nothing, and the
     * value is cleared after each replay.
     */
    private char pendingState;
    
	private ImageView rewindButton, playPauseButton, forwardButton;
	private ProgressBar progressBar;
	
	private Drawable playDrawable, pauseDrawable;
	
	public CVROverlayControlsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		
		playDrawable = loadDrawable(ResourceHelper.getResourceId("drawable", "ic_icon_play"));
		pauseDrawable = loadDrawable(ResourceHelper.getResourceId("drawable", "ic_icon_pause"));
		
		rewindButton = createButton(context, loadDrawable(ResourceHelper.getResourceId("drawable", "ic_icon_rewind")), 44, 44);
		
		progressBar = new ProgressBar(context);
		LayoutParams progressLp = new LayoutParams((int)(40 * getResources().getDisplayMetrics().density), (int)(40 * getResources().getDisplayMetrics().density));
		progressLp.gravity = Gravity.CENTER_VERTICAL;
		progressLp.setMargins((int)(22 * getResources().getDisplayMetrics().density), 0, (int)(22 * getResources().getDisplayMetrics().density), 0);
		addView(progressBar, progressLp);
		
		// Added after the spinner so it fills the same middle slot; showProgress and showControls
		// keep only one of the two visible.
		playPauseButton = createButton(context, pauseDrawable, 56, 56);
		
		forwardButton = createButton(context, loadDrawable(ResourceHelper.getResourceId("drawable", "ic_icon_forward")), 44, 44);
		
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				// Width 900 gives x < 300 to jump back, x > 600 to jump forward, and 300..600 to
				// toggle play; edge jumps are ignored at the limits. setListener must run before
				// the first touch.
				if (controlsEnabled && e.getAction() == MotionEvent.ACTION_DOWN) {
					float touchX = e.getX();
					if (touchX < getWidth() / 3 && !atStart) { 
						listener.jump(false);
					} else if (getWidth() * 2 / 3 < touchX && !atEnd) {
						listener.jump(true);
					} else if (getWidth() / 3 <= touchX  && touchX <= getWidth() * 2 / 3) {
						listener.togglePlayPause();
					}
				}
				// While enabled, returns true for every action, not only ACTION_DOWN, so this
				// listener receives the rest of the gesture.
				return controlsEnabled;
			}
		});

		// Starts in the loading state until showControls is called.
		showProgress();
	}
	
	public void updateEdges(long time) {
	    long buffer = 60000L;
	    long bufferedNow = System.currentTimeMillis() - buffer;
        // The buffer cancels out. atStart means time is within 15 s of now minus
        // TimeFormatter.retentionPeriod. atEnd means time is later than 75 s before now, so a time
        // 40 s ago counts as the end.
        atStart = time < bufferedNow - TimeFormatter.retentionPeriod + buffer + 15000L;
        atEnd = bufferedNow - 15000L < time;
	    rewindAlpha = atStart ? 0.5f : 1f; 
	    forwardAlpha = atEnd ? 0.5f : 1f;
        // While a fade runs, only the targets are stored and the next fade-in uses them; buttons
        // at alpha 0 are left hidden.
        if (!animating) {
            if (rewindButton.getAlpha() > 0f) animateAlpha(rewindButton, rewindAlpha, 300, false);
            if (forwardButton.getAlpha() > 0f) animateAlpha(forwardButton, forwardAlpha, 300, false);
        }
	}
	
	public void showProgress() {
		if (animating) {
			pendingState = 'S';
		} else {
			progressBar.setVisibility(View.VISIBLE);
			playPauseButton.setVisibility(View.GONE);
		}
	}
	
	public void showControls() {
		if (animating) {
			pendingState  = 'H';
		} else {
			progressBar.setVisibility(View.GONE);
			// Restores play/pause opacity once forward has reached its shown target and play/pause
			// is still at 0, because setVisibility skips it while the spinner shows.
			if (forwardButton.getAlpha() == forwardAlpha && playPauseButton.getAlpha() == 0f) {
				playPauseButton.setAlpha(1f);
			}
			playPauseButton.setVisibility(controlsEnabled ? View.VISIBLE : View.INVISIBLE);
			// Resets the icon to the pause drawable.
			setPlayPause(false);
		}
	}
	
	public boolean isProgressVisible() {
		return progressBar.getVisibility() == View.VISIBLE;
	}
	
	public void setListener(CVRPlayerView listener) {
		this.listener = listener;
	}
	
	public void setPlayPause(boolean isPlaying) {
		playPauseButton.setImageDrawable(isPlaying ? playDrawable : pauseDrawable);
	}
	
	/**
	 * Overload taking a boolean; it fades the buttons instead of changing this view's own
	 * visibility. Only the forward fade passes finishAnimation, so only its end action clears
	 * animating and replays pendingState. All three fades share the same 300 ms duration.
	 */
	public void setVisibility(boolean visible) {
		this.controlsEnabled = visible;
        animating = true;
		animateAlpha(rewindButton, visible ? rewindAlpha : 0f, 300, false);
		if (!isProgressVisible()) animateAlpha(playPauseButton, visible ? 1f : 0f, 300, false);
		animateAlpha(forwardButton, visible ? forwardAlpha : 0f, 300, true);
	}
	
	private void animateAlpha(final View v, final float alpha, int duration, final boolean finishAnimation) {
		// Made visible before fading in so the fade can be seen; a fade to 0 becomes INVISIBLE
		// only in the end action.
		if (alpha > 0.0f) v.setVisibility(View.VISIBLE);
		v.animate()
			.setDuration(duration)
			.alpha(alpha)
			.withEndAction(new Runnable() { public void run() {
				v.setVisibility(alpha > 0.0f ? View.VISIBLE : View.INVISIBLE);
                if (finishAnimation) {
                    animating = false;
                    applyPendingState();
                }
			}})
			;
	}
	
	private void applyPendingState() {
		if (pendingState == 'S') {
			showProgress();
		} else if (pendingState == 'H') {
			showControls();
		}
		pendingState = ' ';
	}
	
	private Drawable loadDrawable(int id) {
		Resources res = getResources();
		return DrawableCompat.wrap(VectorDrawableCompat.create(res, id, null));
	}
	
	/**
	 * The vertical margin centers each button in a 56 dp tall slot: a 44 dp button gets (56-44)/2
	 * = 6 dp above and below, and a 56 dp button gets none. Horizontal margins are 14 dp on each
	 * side. The integer division happens before the multiply by density.
	 */
	private ImageView createButton(final Context context, final Drawable drawable, int width, int height) {
		final int buttonWidth = 56;
		final int BUTTON_MARGIN = 14;
		float density = getResources().getDisplayMetrics().density;

		int margin = (int)(BUTTON_MARGIN * getResources().getDisplayMetrics().density);
		int buttonMargin = (int)((buttonWidth - height) / 2 * density);
		ImageView button = new ImageView(context);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setImageDrawable(drawable);
		LayoutParams lp = new LayoutParams((int)(width * density), (int)(height * density));
		lp.setMargins(margin, buttonMargin, margin, buttonMargin);
		addView(button, lp);
		return button;
	}
}
