/*
 * Keeps the zoom scale and pan translation of an image shown in a view, turning pinch and drag
 * input into clamped values. applyScale is the hub: it limits the scale to the range 1 to
 * getEffectiveMaxScale and stores the factors that convert screen distances into translation
 * units. It also recomputes the clamp bounds that every later pan and set call uses.
 * scaleAroundFocus moves the translation using the old factors and only then applies the new
 * scale, so callers that pan afterwards are clamped against bounds that match the new scale.
 */
package com.elnotra.vpp;

import android.animation.ValueAnimator;

import com.elnotra.module.vpm.utils.AbstractZoomMath;

public class ImageZoomMath extends AbstractZoomMath {

    private static final String TAG = ImageZoomMath.class.getSimpleName();

    private float displayTranslateX = 0;
    /**
     * Translation units per screen pixel along x at the current scale, written by applyScale; zero
     * until the first scale is applied.
     */
    private volatile float xFactor = 0;
    private volatile float yFactor = 0;
    private boolean pendingUpdate = false;
    /**
     * Chooses between the min and max clamp bounds in the pan and set methods; it is false from
     * the constructor, so the max bounds are the ones used.
     */
    private boolean useStrictBounds = false;

    private float minOffsetX = 0;
    private float minOffsetY = 0;

    private float clampMinX = 0;
    private float clampMinY = 0;

    private float maxOffsetX = 0;
    private float maxOffsetY = 0;

    private float clampMaxX = 0;
    private float clampMaxY = 0;

    private long time = 0;

    private boolean atBoundary = false;

    public ImageZoomMath(){
        useStrictBounds = false;
    }

    /**
     * Returns scale, x factor and y factor. Example: with maxScale 0 and a non-HD video the cap is
     * 4, so an input of 10 becomes 4 and 0.5 becomes 1, and the x factor becomes ratio / halfWidth
     * / 4.
     */
    private float[] computeZoomValues(float scale) {
        float[] values = new float[3];

        // if the scale is greater than the max, we set
        // it clamped at the max value
        values[0] = scale > getEffectiveMaxScale() ?
                getEffectiveMaxScale() : scale;

        // if the scale is less than one we set scale to be the
        // default of 1
        values[0] = values[0] < 1.0f ? 1.0f : values[0];

        // x factor is ratio divided by half the view width divided by scale
        values[1] = ratio / halfWidth / values[0];
        values[2] = 1.0f / halfHeight / values[0];

        return values;
    }

    private float[] computeZoomValuesClamped(float scale) {
        float[] values = computeZoomValues(scale);
        values[0] = scale > getEffectiveMaxScale() ? getEffectiveMaxScale() : scale;
        // if the scale is less than one we set scale to be the
        // default of 1
        values[0] = values[0] < 1.0f ? 1.0f : values[0];

        values[1] = ratio / halfWidth / values[0];
        values[2] = 1.0f / halfHeight / values[0];

        return values;
    }

    // clamps the value to the range [-bound, bound]
    private float clampOffset(float value, float bound) {
        float val = bound > value ? value :
                bound;
        return -bound > val ? -bound : val;
    }

    private float clampWithMinX (float val) {
        return clampOffset(val, clampMinX);
    }

    private float clampWithMaxX (float val) {
        return clampOffset(val, clampMaxX);
    }

    private float clampWithMinY (float val) {
        return clampOffset(val, clampMinY);
    }

    private float clampWithMaxY (float val) {
        return clampOffset(val, clampMaxY);
    }

    public void scaleAroundFocus(float scale, float normfocusX, float normfocusY) {

        // The gesture factor is relative, so it is multiplied by the current scale; currentScale 2
        // with a pinch factor of 1.5 asks for 3, capped at the effective maximum.
        float realNewScale = computeZoomValuesClamped(scale * currentScale)[0];

        // the clamped scale is never below 1, so the new translation is valid
        if (realNewScale >= 1) {

            float focusX = ((inverseX) ? 1 : -1) *
                    ratio / currentScale + translateX;
            float focusY = translateY -
                    1.0f/currentScale;

            // -(normfocusX - halfWidth) and normfocusY - halfHeight is the translation to
            // which point we would like to zoom into
            float startXTranslate = toTranslateX(-(normfocusX - halfWidth));
            float startYTranslate = toTranslateY(normfocusY - halfHeight);

            // Moves from the translation under the finger toward the current focus by 1/scale of
            // the gap, so the point under the finger stays put; start 0.4, focus 0 and scale 2
            // give 0.2.
            float endXTranslate = startXTranslate + ((focusX - startXTranslate) / scale);
            float endYTranslate = startYTranslate + ((focusY - startYTranslate) / scale);

            float newTranslateX = endXTranslate + (((inverseX) ? -1 : 1) * getRatio() / realNewScale);
            float newTranslateY = endYTranslate + 1.0f /realNewScale;

            // These use the old scale's factors and are not clamped here; the pinch handler pans
            // by zero afterwards to clamp them.
            updateTranslateX(newTranslateX);
            updateTranslateY(newTranslateY);

        }

        applyScale(realNewScale, true);

    }

    @Override
    public float setScale(float scale) {
        return applyScale(scale, false);
    }

    public float applyScale(float scale, boolean clamped) {

        float[] values;
        if (clamped)
            values = computeZoomValuesClamped(scale);
        else
            values = computeZoomValues(scale);

        currentScale = values[0];

        xFactor = values[1];
        yFactor = values[2];

        // Each bound falls to 0 unless the zoomed image is larger than the view along that axis;
        // for example, clampMaxY is 0 while currentScale * imageHRatio is 1 or less.
        maxOffsetX = imageWRatio - ratio / currentScale;
        clampMaxX = currentScale * imageWRatio >
                ratio ? maxOffsetX: 0;

        maxOffsetY = imageHRatio - 1.0f / currentScale;
        clampMaxY = currentScale * imageHRatio > 1 ?
                maxOffsetY : 0;

        minOffsetX = imageWRatio - (imageWRatio / currentScale) * 0.5f;
        clampMinX = currentScale * imageWRatio > ratio ?
                minOffsetX: 0;

        minOffsetY = imageHRatio + ((imageHRatio /
                currentScale) * 0.5f) / currentScale;
        clampMinY = currentScale * imageHRatio > 1 ?
                minOffsetY: 0;

        return currentScale;
    }

    public float toTranslateX(float screenX) {
        return translateX + xFactor * screenX;
    }

    public float toTranslateY(float screenY) {
        return translateY + yFactor * screenY;
    }

    public void updateTranslateX(float newTranslateX) {
        // atBoundary is set only when the value is unchanged, nonzero and equal in magnitude to
        // clampMinX, as when a clamped pan leaves it at that bound.
        if(translateX == newTranslateX && Math.abs(translateX) == Math.abs(clampMinX) && translateX != 0)
        {
            atBoundary =true;
        }
        else
        {
            atBoundary = false;
        }
        translateX = newTranslateX;
        // getTranslateX returns this sign-adjusted copy, while getNormalizedX reads the raw
        // translateX.
        displayTranslateX = inverseX ? -translateX : translateX;
    }

    public void updateTranslateY(float newTranslateY) {
        translateY = newTranslateY;
    }

    public void panX(float screenX) {
        // toTranslateX adds the screen distance times xFactor to the current translation before
        // clamping, so panX(0) only re-clamps the current value.
        updateTranslateX(this.useStrictBounds ? clampWithMinX(toTranslateX(screenX)) : clampWithMaxX(toTranslateX(screenX)));
    }

    public void panY(float screenY) {
        updateTranslateY(this.useStrictBounds ? clampWithMinY(toTranslateY(screenY)) : clampWithMaxY(toTranslateY(screenY)));
    }


    @Override
    public void setTranslateX(float translateX) {
        updateTranslateX(this.useStrictBounds ?
                clampWithMinX(translateX) :
                clampWithMaxX(translateX));
    }

    @Override
    public void setTranslateY(float translateY) {
        updateTranslateY(this.useStrictBounds ?
                clampWithMinY(translateY) :
                clampWithMaxY(translateY));
    }

    // configured max scale, or a default depending on the video quality
    public float getEffectiveMaxScale() {
        return maxScale != 0 ? maxScale :
                isHDVideo ? 8.0f : 4.0f;
    }

    @Override
    public float getTranslateX() {
        return displayTranslateX;
    }

    public float getNormalizedX(){
        // Converts the translation back to screen units for ZoomState; while xFactor is still 0,
        // float division gives infinity or NaN rather than an exception.
        return translateX/xFactor;
    }

    public float getNormalizedY(){
        return translateY/yFactor;
    }

    public void resetZoom() {
        // The scale goes first so the translations are clamped against the bounds for scale 1.
        setScale(1.0f);
        setTranslateX(0.0f);
        setTranslateY(0.0f);
    }

    private ValueAnimator.AnimatorUpdateListener translateXListener =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    updateTranslateX(((Float)animation.getAnimatedValue()).floatValue());
                }
            };

    private ValueAnimator.AnimatorUpdateListener translateYListener =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    translateY = ((Float)animation.getAnimatedValue()).floatValue();
                }
            };
}
