/*
 * Tracks zoom scale and pan translation for a video surface and animates changes to them.
 * Translation is in view-relative units: half the view height is 1 unit and half the view width is
 * ratio units. setScale is the hub: it clamps the scale, derives the pixel-to-unit factors, and
 * recomputes a strict pair of pan bounds and a looser rubber-band pair. Gestures reach the delta,
 * pinch and zoom methods, which convert pixel input through those factors and may overshoot into
 * the rubber band. Fling, zoom and rubber-band animators then drive translateX and translateY, and
 * the rubber-band pass pulls any overshoot back to the strict bounds. Factors and bounds are zero
 * until setScale first runs, so translations clamp to 0 before that.
 */
package com.elnotra.module.vpm.utils;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class ZoomMath extends AbstractZoomMath {

	private static final String TAG = ZoomMath.class.getSimpleName();

	/**
	 * A double-zoom-out result above 1 but below this value snaps to 1; e.g. 2.1 halves to 1.05
	 * and becomes 1.
	 */
	public static final float MIN_SCALE_ZOOM_LIMIT = 1.1f;
    /**
     * Lowest scale a pinch may reach, under MIN_SCALE; any scale below 1 counts as out of bounds
     * for the rubber-band pass.
     */
    public static final float MIN_PINCHZOOM_SCALE = 0.8f;

	/**
	 * Callbacks fired by the fling and zoom animators; rubber-band animators never call it, and
	 * nothing in this class calls onAnimationProgress.
	 */
	public interface AnimationEventsListener {
		void onAnimationProgress();
		void onAnimationStart();
		void onAnimationStop();
	}

	private AnimationEventsListener animationEventsListener;
	private ValueAnimator horizontalAnimator;
	private ValueAnimator verticalAnimator;
	private ValueAnimator zoomAnimator;
	/**
	 * translate X as given out to consumers, mirrored when inverseX is set
	 */
	private float translateXforOut = 0;
	/**
	 * Translation units per view pixel at the current scale, written only by setScale.
	 */
	private volatile float unitTOpxX = 0;
	private volatile float unitTOpxY = 0;
	/**
	 * Set while a fling runs; while set, startRubberBandAnimation does nothing. Only an
	 * uncancelled fling end or stopRubberBandAnimation clears it.
	 */
	private boolean isFlingAnimationStarted = false;
	/**
	 * When false, translation setters clamp to the strict bounds, doZoom sets the scale directly,
	 * and fling and rubber-band starts do nothing.
	 */
	private boolean isAnimationSupported = false;
	/**
	 * The possible* fields hold the raw bound formulas from setScale; the calculated* fields hold
	 * the bound actually applied, which is 0 on an axis where the scaled image does not exceed the
	 * view.
	 */
	private float possibleOuterRubberBandX = 0;
	private float possibleOuterRubberBandY = 0;
	private float calculatedOuterRubberBandX = 0;
	private float calculatedOuterRubberBandY = 0;
	private float possibleOuterStrictX = 0;
	private float possibleOuterStrictY = 0;
	private float calculatedOuterStrictX = 0;
	private float calculatedOuterStrictY = 0;
	/**
	 * Time in ms of the last out-of-bounds X check in startRubberBandAnimation, recorded even when
	 * a running fling keeps the animation from starting.
	 */
	private long lastStartOfRubberBandAnimation = 0;
	private boolean mIsXAtRubberEnd = false;

	public ZoomMath() {
        isAnimationSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	/**
	 * Clamps the pinch zoom scale and computes the pixel-to-unit factors for x and y axes.
	 *
	 * @param currentScale
	 *            requested scale value.
	 * @return array containing the clamped scale value and the pixel-to-unit
	 *         factors for x and y axes.
	 */
	private float[] calcPinchZoomScale(float currentScale) {
		// Only the array is reused; index 0 and both factors are recomputed below under the pinch
		// lower limit.
		float[] result = calcScale(currentScale);
		// Clamps to [0.8, max]: a requested 0.5 gives 0.8, and a requested 10 with the non-HD
		// default gives 4.
		result[0] = currentScale > getMaxScale() ? getMaxScale() : currentScale;
		result[0] = result[0] < MIN_PINCHZOOM_SCALE ? MIN_PINCHZOOM_SCALE:result[0];
		result[1] = ratio/halfWidth/result[0];
		result[2] = 1/halfHeight/result[0];
		return result;

	}

	/**
     * Clamps the scale and computes the pixel-to-unit factors for x and y axes.
     *
     * @param currentScale requested scale value.
     * @return array containing the clamped scale value and the pixel-to-unit
     *          factors for x and y axes.
     */
    private float[] calcScale(float currentScale) {
        float[] result = new float[3];
        // Clamps to [1, max]. The factors divide by the scale, so a pixel maps to fewer units when
        // zoomed in: 1920 px wide at 16:9 and scale 2 gives 1.777/960/2, about 0.00093 units per
        // pixel.
        result[0] = currentScale > getMaxScale() ? getMaxScale() : currentScale;
        result[0] = result[0] < MIN_SCALE ? MIN_SCALE :result[0];
        result[1] = ratio/halfWidth/result[0];
        result[2] = 1/halfHeight/result[0];
        return result;
    }

	/**
	 * Clamps the value passed as externalLimit into [-internalLimit, internalLimit]. With a bound
	 * of 0.888, a value of 1.0 gives 0.888 and -2 gives -0.888; a bound of 0 forces 0.
	 */
	private float calcValueWithinLimit(float externalLimit, float internalLimit){
		float result;
		result = internalLimit > externalLimit ? externalLimit : internalLimit;
		result = -internalLimit > result ? -internalLimit : result;
		return result;
	};

	private float calculateRubberEndX(float newVal) {
		return calcValueWithinLimit(newVal, calculatedOuterRubberBandX);
	}

	private float calculateRubberEndY(float newVal) {
		return calcValueWithinLimit(newVal, calculatedOuterRubberBandY);
	}

	private float calculateTranslateX(float newVal) {
		return calcValueWithinLimit(newVal, calculatedOuterStrictX);
	}

	private float calculateTranslateY(float newVal) {
		return calcValueWithinLimit(newVal, calculatedOuterStrictY);
	}

	/**
	 * True when the scale is below 1 or x lies past the strict bound; startRubberBandAnimation
	 * uses it to decide whether to pull x back.
	 */
	private boolean isXoutOfBounds(final float newTranslateX) {
		return currentScale < 1 || calculateRubberEndX(newTranslateX) != calculateTranslateX(newTranslateX)
				||	Math.abs(newTranslateX)>Math.abs(calculatedOuterStrictX);
	}

    private boolean isYoutOfBounds(final float newTranslateY) {
        return currentScale < 1  || calculateRubberEndY(newTranslateY) != calculateTranslateY(newTranslateY)
            ||  Math.abs(newTranslateY)>Math.abs(calculatedOuterStrictY);
    }

    /**
     * The target is twice the current scale, clamped in doZoom. touchX and touchY become the end
     * translation of the zoom animation as given.
     */
    public float doDoubleZoomIn(float touchX, float touchY, AnimationEventsListener animationEventsListener) {
        return doZoom(currentScale * 2, touchX, touchY, animationEventsListener);
    }

	/**
	 * Halves the scale and keeps the current translation as the target; the rubber-band pass at
	 * the zoom animation's end then pulls it into the new, smaller bounds.
	 */
	public float doDoubleZoomOut(AnimationEventsListener animationEventsListener) {
		float[] temp = calcScale(currentScale / 2);
		if (temp[0] > 1 && temp[0] < MIN_SCALE_ZOOM_LIMIT) {
			temp[0] = MIN_SCALE;
		}
        return doZoom(temp[0], translateX, translateY, animationEventsListener);
	}

    /**
     * Returns the clamped target right away; with animation, the current scale only reaches it as
     * the animator runs. Without animation, newX and newY are ignored and only the scale changes.
     */
    public float doZoom( float zoomScale, float newX, float newY, AnimationEventsListener animationEventsListener){
        if(isAnimationSupported){
            setAnimationEventsListener(animationEventsListener);
            float[] temp = calcScale(zoomScale);
            startZoomAnimation(currentScale, temp[0], newX, newY);
            return temp[0];
        } else {
            return setScale(zoomScale, false);
        }
    }

    /**
     * Scales around the pinch focus (x, y) in view pixels. The translation is computed first
     * because getCalculatedX and getCalculatedY still use the previous scale's factors, which
     * setScale then replaces. Values are stored unclamped, so a pinch can overshoot; below scale 1
     * only the scale changes.
     */
    public void doZoomPinch(float pinchScale, float x, float y) {

        float previousScale = currentScale;
        float scale = calcPinchZoomScale(currentScale * pinchScale)[0];
        if (scale >= 1) {
            // Shifts by ratio/previousScale, scales that point's distance from the focus by
            // 1/pinchScale, then shifts back by ratio/scale. With the focus at the centre, the
            // correction term equals translateX. The offset -ratio/previousScale then becomes
            // -ratio/(previousScale*pinchScale), and +ratio/scale cancels it when the scale was
            // not clamped, leaving translateX unchanged.
            float newTranslateX =  translateX + (inverseX?1:-1) * ratio/previousScale;
            // Correct translateX around the focus point according to the scale change
            newTranslateX = newTranslateX - getCalculatedX(-(x - halfWidth));
            newTranslateX = newTranslateX / pinchScale + getCalculatedX(-(x - halfWidth));
            newTranslateX +=  (!inverseX?1:-1) * getRatio()/scale;

            // Y takes the same steps with 1 in place of ratio and no mirroring; unlike x, the
            // focus offset is not negated.
            float newTranslateY =  translateY - 1/previousScale;
            // Correct translateY around the focus point according to the scale change
            newTranslateY = newTranslateY - getCalculatedY(y - halfHeight);
            newTranslateY = newTranslateY / pinchScale + getCalculatedY(y - halfHeight);
            newTranslateY += 1/scale;

            setTranslateXAsIs(newTranslateX);
			setTranslateYAsIs(newTranslateY);

        }

        setScale(scale, true);
    }

    /**
     * Adds a pixel delta converted at the current units per pixel; at 0.00093 units per pixel, a
     * 100 px delta adds about 0.093.
     */
    public float getCalculatedX(float delta) {
        return translateX + unitTOpxX * delta;
    }

    public float getCalculatedY(float delta) {
    	return translateY + unitTOpxY * delta;
    }

    public long getLastStartOfRubberBandAnimation(){
        return lastStartOfRubberBandAnimation;
    }

	/**
     * Gives the max scale; if none is set, a default depending on whether the video is HD.
     *
     * @return current value of max scale
     */
    public float getMaxScale() {
        // With no max set, an HD video gives 8 and others give 4; setMaxScale drops values outside
        // [1, 16], so those never reach here.
        return maxScale != NO_MAX_SCALE_VALUE ?
                maxScale : (isHDVideo ? DEFAULT_MAX_HD_SCALE : DEFAULT_MAX_NON_HD_SCALE);
    }

	/**
	 * Returns the value mirrored when inverseX is set; the math here and getTranslateXInternal use
	 * the unmirrored translateX.
	 */
	@Override
	public float getTranslateX() {
		return translateXforOut;
	}

    /**
     * Before setScale first runs the factor is 0, so this division yields an infinite or NaN
     * result.
     */
    public float getTranslateXInPx(){
        return translateX / unitTOpxX;
    }

    public float getTranslateXInternal(){
        return translateX;
    }

    public float getTranslateYInPx(){
        return translateY / unitTOpxY;
    }

	public boolean isAnimationSupported() {
		return isAnimationSupported;
	}


	/**
     * Gives information is the current translateX value is the boundary.
     *
     */
	public boolean isXAtRubberEnd() {
		return mIsXAtRubberEnd;
	}

	/**
	 * Equality counts as not in place, so at scale 1, where the strict bound is 0, every
	 * translation including 0 returns true.
	 */
	public boolean isXNotInPlace(){
		return Math.abs(translateX)>=Math.abs(calculatedOuterStrictX);
	}

	/**
	 * Recalculates the translation of the rendering texture relative to the given sizes.
	 *
	 * @param halfWidth divisor for the current translate by X
	 * @param halfHeight divisor for the current translate by Y
	 */
	public void recalculateCenterPoint(float halfWidth,float halfHeight){
		// Reads the unmirrored X. Re-applying the scale rebuilds the bounds from the current image
		// ratios, and lifts a pinch scale under 1 to 1, before the strict clamps below use them.
		float tempX = getTranslateXInternal();
        float tempY = getTranslateY();
		setScale(getScale());
		if(halfWidth!=0&&halfHeight!=0){
			// Each translation is divided by the given half size, multiplied by the image ratio,
			// then strictly clamped; if either size is 0 the translations stay as they were.
			setTranslateXStrict((tempX/halfWidth) * getImageWRatio());
			setTranslateYStrict((tempY/halfHeight) * getImageHRatio());

		}
	}

	public void setAnimationEventsListener(AnimationEventsListener animationEventsListener) {
		this.animationEventsListener = animationEventsListener;
	}

	public void setIsXAtRubberEnd(boolean isIt) {
		mIsXAtRubberEnd = isIt;
	}

    @Override
    public float setScale(float scale){
        return setScale(scale, false);
    }

    /**
     * Set current value of scale.
     *
     * @param scale
     *            new value of scale
     * @param isPinchZoom
     *            whether the lower pinch zoom limit applies
     */
    public float setScale(float scale, boolean isPinchZoom){
        float[] params = isPinchZoom ? calcPinchZoomScale(scale) :
                calcScale(scale);
        currentScale = params[0];
        unitTOpxX = params[1];
        unitTOpxY = params[2];

        // Strict bound is the scaled image's half extent minus the visible half extent. With
        // imageWRatio equal to ratio 1.777 at scale 2, X is 1.777-0.888=0.888 and Y is 1-0.5=0.5.
        // At scale 1 the image just fills the view, the > test fails, and both bounds are 0.
        possibleOuterStrictX = imageWRatio-ratio/currentScale ;
        calculatedOuterStrictX = (currentScale*imageWRatio) > ratio ?possibleOuterStrictX:0 ;
        possibleOuterStrictY = imageHRatio - 1/currentScale;
        calculatedOuterStrictY = (currentScale*imageHRatio) > 1 ?possibleOuterStrictY:0 ;

        // Rubber-band bounds are looser: at the same scale 2, X gives 1.777-0.444=1.333 and Y
        // gives 1+0.5*0.5/2=1.125.
        possibleOuterRubberBandX = imageWRatio-(imageWRatio/currentScale)*0.5f ;
        calculatedOuterRubberBandX = (currentScale*imageWRatio) > ratio ?possibleOuterRubberBandX:0;
        possibleOuterRubberBandY = imageHRatio + (imageHRatio/currentScale)*0.5f/currentScale;
        calculatedOuterRubberBandY = (currentScale*imageHRatio) > 1 ?possibleOuterRubberBandY:0;

        return currentScale;
    }

	/**
     * Setter the give value to translateX only if the new value won't exceed the bounds of the current mode.
     * Otherwise the value of translate will be changed to the current bound.
     *
	 * @param translateX
	 * 		  new value of translate by X
	 */
	@Override
	public void setTranslateX(float translateX) {
		setTranslateXAsIs(isAnimationSupported ? calculateRubberEndX(translateX) : calculateTranslateX(translateX));
	}

	/**
     * Setter function which set translateX value independent of bounds borders.
     *
     * @param translateX 
     * 				new value of translate by X
     */
	public void setTranslateXAsIs(float translateX) {
		// True only when the same nonzero value is set twice in a row and its magnitude equals the
		// rubber-band bound, i.e. input kept pushing against the rubber end.
		mIsXAtRubberEnd = (this.translateX == translateX && Math.abs(this.translateX) == Math.abs(calculatedOuterRubberBandX) && this.translateX != 0);
		this.translateX = translateX;
		translateXforOut = inverseX?-translateX:translateX;
	}

	/**
	 * Moves by a pixel delta from the current translation, clamped like setTranslateX.
	 */
	public void setTranslateXDelta(float delta) {
		setTranslateXAsIs(isAnimationSupported ? calculateRubberEndX(getCalculatedX(delta))
				: calculateTranslateX(getCalculatedX(delta)));
	}

	public void setTranslateXStrict(float translateX) {
		setTranslateXAsIs(calculateTranslateX(translateX));
	}

	/**
     * Setter the give value to translateY only if the new value won't exceed the bounds of the current mode.
     * Otherwise the value of translate will be changed to the current bound.
     *
     * @param translateY
     * 		  new value of translate by Y
     */
	@Override
	public void setTranslateY(float translateY) {
        setTranslateYAsIs(isAnimationSupported? calculateRubberEndY(translateY):calculateTranslateY(translateY));
	}

	/**
     * Setter function which set translateY value independent of bounds borders.
     *
     * @param translateY
     * 				new value of translate by Y
     */
	public void setTranslateYAsIs(float translateY) {
		// Unlike X, Y keeps no mirrored copy and no rubber-end flag.
		this.translateY = translateY;
	}

	public void setTranslateYDelta(float delta){
        setTranslateYAsIs(isAnimationSupported? calculateRubberEndY(getCalculatedY(delta)):calculateTranslateY(getCalculatedY(delta)));
    }

	public void setTranslateYStrict(float translateY){
		setTranslateYAsIs(calculateTranslateY(translateY));
	}

    /**
     * Fling: animates translateX over 500 ms from its current value to deltaPx pixels away,
     * clamped to the rubber-band bound; an uncancelled end then hands over to the rubber-band
     * pass.
     */
    public void startHorizontalInertinalAnimation(float deltaPx){
        if (!isAnimationSupported){
            return;
        }
        // Set before cancelling, so the cancelled fling's end callback, which returns early,
        // leaves it set. The flag is shared with the vertical fling: whichever fling ends first
        // uncancelled clears it, and its rubber-band pass can cancel the other axis's fling if
        // that axis is out of bounds.
        isFlingAnimationStarted = true;

        if (horizontalAnimator != null && (horizontalAnimator.isRunning() || horizontalAnimator.isStarted())) {
            horizontalAnimator.cancel();
        }
        horizontalAnimator = null;

        float initialValue = translateX;
        float endValue = calculateRubberEndX(getCalculatedX(deltaPx));

        FloatEvaluator floatEvaluator = new FloatEvaluator();

        horizontalAnimator = ValueAnimator.ofObject(
                floatEvaluator,
                initialValue,
                endValue
        );

        horizontalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float) (animation.getAnimatedValue()));
                setTranslateXAsIs(value);
            }
        });
        horizontalAnimator.addListener(new Animator.AnimatorListener() {
            private boolean cancelled = false;
            @Override
            public void onAnimationStart(Animator animator) {

                if (animationEventsListener!=null){
                    animationEventsListener.onAnimationStart();
                }
            }
            @Override
            public void onAnimationEnd(Animator animator) {

                if (animationEventsListener!=null){
                    animationEventsListener.onAnimationStop();
                }
                // A cancel also ends the animation; whoever cancelled it (a new fling or a stop)
                // decides what moves next.
                if (cancelled) return;
                // Must be cleared before startRubberBandAnimation, which does nothing while it is
                // set.
                isFlingAnimationStarted = false;
                startRubberBandAnimation();
            }
            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });




        horizontalAnimator.setDuration(500);
        horizontalAnimator.setInterpolator(new DecelerateInterpolator());
        horizontalAnimator.start();
    }

	public void startRubberBandAnimation() {
        if (isXoutOfBounds(this.translateX) && isAnimationSupported) {
            lastStartOfRubberBandAnimation = System.currentTimeMillis();
            // Returns from the whole method, so the Y check is skipped as well.
            if (isFlingAnimationStarted) {
                return;
            }
            // Detaching the shared listener before cancelling keeps the old animator from writing
            // further values.
            if (horizontalAnimator != null && (horizontalAnimator.isRunning() || horizontalAnimator.isStarted())) {
                horizontalAnimator.removeUpdateListener(horizontalAnimatorListener);
                horizontalAnimator.cancel();
            }
            horizontalAnimator = null;

            float initialValue = this.translateX;
            // The target is the strict clamp, so an overshoot of 1.2 against a strict bound of
            // 0.888 eases back to 0.888.
            float endValue = calculateTranslateX(this.translateX);

            FloatEvaluator floatEvaluator = new FloatEvaluator();

            horizontalAnimator = ValueAnimator.ofObject(
                    floatEvaluator,
                    initialValue,
                    endValue
            );
            horizontalAnimator.addUpdateListener(horizontalAnimatorListener);

            horizontalAnimator.setDuration(200);
            horizontalAnimator.setInterpolator(new AccelerateInterpolator());
            horizontalAnimator.start();
        }

        // Unlike X, Y records no timestamp.
        if (isYoutOfBounds(this.translateY) && isAnimationSupported) {
            if (isFlingAnimationStarted){
                return;
            }
            if (verticalAnimator != null && (verticalAnimator.isRunning() || verticalAnimator.isStarted())) {
                verticalAnimator.removeUpdateListener(verticalAnimatorListener);
                verticalAnimator.cancel();
            }
            verticalAnimator = null;

            float initialValue = this.translateY;
            float endValue = calculateTranslateY(this.translateY);

            FloatEvaluator floatEvaluator = new FloatEvaluator();

            verticalAnimator = ValueAnimator.ofObject(
                    floatEvaluator,
                    initialValue,
                    endValue
            );

            verticalAnimator.addUpdateListener(verticalAnimatorListener);

            verticalAnimator.setDuration(200);
            verticalAnimator.setInterpolator(new AccelerateInterpolator());
            verticalAnimator.start();
        }
	}

	public void startVerticalInertinalAnimation(float deltaPx){
        if (!isAnimationSupported){
            return;
        }
        isFlingAnimationStarted = true;
		if (verticalAnimator != null && (verticalAnimator.isRunning() || verticalAnimator.isStarted())) {
			verticalAnimator.cancel();
		}
		verticalAnimator = null;

		float initialValue = translateY;
		float endValue = calculateRubberEndY(getCalculatedY(deltaPx));

		FloatEvaluator floatEvaluator = new FloatEvaluator();

		verticalAnimator = ValueAnimator.ofObject(
				floatEvaluator,
				initialValue,
				endValue
		);

		verticalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = ((Float) (animation.getAnimatedValue()));
				// Writes the field directly rather than through setTranslateYAsIs.
				translateY = value;
			}
		});

		verticalAnimator.setDuration(500);
		verticalAnimator.setInterpolator(new DecelerateInterpolator());
		verticalAnimator.addListener(new Animator.AnimatorListener() {
			private boolean cancelled = false;
			@Override
			public void onAnimationStart(Animator animator) {

				if (animationEventsListener!=null){
					animationEventsListener.onAnimationStart();
				}
			}
			@Override
			public void onAnimationEnd(Animator animator) {

				if (animationEventsListener!=null){
					animationEventsListener.onAnimationStop();
				}
				if (cancelled) return;
                isFlingAnimationStarted = false;
                startRubberBandAnimation();
			}
			@Override
			public void onAnimationCancel(Animator animator) {
				cancelled = true;
			}
			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		verticalAnimator.start();
	}

	/**
	 * Animates the scale over 200 ms while moving the translation in a straight line from its
	 * current value to (endX, endY). The same animated fraction drives both.
	 */
	public void startZoomAnimation(final float startScale, final float endScale,final float endX, final float endY ) {
		// Cancelling a running zoom only logs, but its onAnimationEnd still runs and starts a
		// rubber-band pass.
		if (zoomAnimator != null && (zoomAnimator.isRunning() || zoomAnimator.isStarted())) {
			zoomAnimator.cancel();
		}
		zoomAnimator = null;
		final FloatEvaluator floatEvaluator = new FloatEvaluator();
		final float startX = translateX;
		final float startY =  translateY;

		zoomAnimator = ValueAnimator.ofObject(
				new FloatEvaluator(),
				startScale,
				endScale
		);

		zoomAnimator.setInterpolator(new DecelerateInterpolator());
		zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				// The scale is set first so setTranslateXAsIs compares against the new scale's
				// rubber-band bound; the non-pinch setScale lifts values under 1 to 1.
				setScale(((Float) (animation.getAnimatedValue())).floatValue(), false);
				setTranslateXAsIs(floatEvaluator.evaluate(
						animation.getAnimatedFraction(),
						startX,
						endX
				));
				translateY = floatEvaluator.evaluate(
						animation.getAnimatedFraction(),
						startY,
						endY
				);
			}
		});

		zoomAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				if (animationEventsListener!=null){
					animationEventsListener.onAnimationStart();
				}
			}
			@Override
			public void onAnimationEnd(Animator animator) {
				if (animationEventsListener!=null){
					animationEventsListener.onAnimationStop();
				}
                // Pulls any translation left outside the final scale's strict bounds back in.
                startRubberBandAnimation();
			}
			@Override
			public void onAnimationCancel(Animator animator) {
				Log.d(TAG, "onAnimationEnd");
			}
			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		zoomAnimator.setDuration(200);
		zoomAnimator.start();

	}

	/**
	 * Cancels both pan animators, fling or rubber band, and clears the fling flag. A cancelled
	 * fling still notifies onAnimationStop but starts no rubber-band pass; the zoom animator keeps
	 * running.
	 */
	public void stopRubberBandAnimation() {
		if (isAnimationSupported && horizontalAnimator!=null && (horizontalAnimator.isRunning() || horizontalAnimator.isStarted())) {
			horizontalAnimator.removeUpdateListener(horizontalAnimatorListener);
			horizontalAnimator.cancel();
		}
		if (isAnimationSupported && verticalAnimator!=null && (verticalAnimator.isRunning() || verticalAnimator.isStarted())) {
			verticalAnimator.removeUpdateListener(verticalAnimatorListener);
			verticalAnimator.cancel();
		}
        isFlingAnimationStarted = false;
	}



	/**
	 * Shared listener for rubber-band animators, held in a field so removeUpdateListener can
	 * detach it; it writes through setTranslateXAsIs to keep the mirrored value and rubber-end
	 * flag current.
	 */
	private ValueAnimator.AnimatorUpdateListener horizontalAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			float value = ((Float) (animation.getAnimatedValue()));
			setTranslateXAsIs(value);
		}
	};

	/**
	 * The vertical counterpart writes translateY directly, since Y has no mirrored copy to update.
	 */
	private ValueAnimator.AnimatorUpdateListener verticalAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			translateY = ((Float) (animation.getAnimatedValue()));
		}
	};

}
