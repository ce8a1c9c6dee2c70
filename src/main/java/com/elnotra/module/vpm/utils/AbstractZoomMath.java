package com.elnotra.module.vpm.utils;

/**
 * Shared pinch-zoom state: scale, translation and view aspect ratio. Subclasses decide how the
 * translation setters bound their input.
 */
public abstract class AbstractZoomMath {
	private static final String TAG = AbstractZoomMath.class.getSimpleName();

	public static final float MIN_SCALE = 1f;
	public static final float MAX_SCALE_THRESHOLD = 16f;

    public static final int HD_MIN_HEIGHT = 720;

	/** Default max scale for non hd videos */
	public static final float DEFAULT_MAX_NON_HD_SCALE = 4.0f;

	/** Default max scale for hd videos */
	public static final float DEFAULT_MAX_HD_SCALE = 8.0f;

	/** No max scale, value for the zoom-related calculations.*/
	protected static final float NO_MAX_SCALE_VALUE = 0.0f;

	protected float halfHeight;
	protected float halfWidth;
	protected float viewHeight = 0;
	protected float viewWidth = 0;

	protected float ratio = 1;
	protected float imageWRatio = 0;
	protected float imageHRatio = 0;

	protected volatile float translateX = 0;
	/** current scale value of pinch zoom*/
	protected volatile float currentScale = MIN_SCALE;


	/**
	 * Zero means no explicit max, so getMaxScale falls back to the HD or non-HD default.
	 */
	protected float maxScale = NO_MAX_SCALE_VALUE;

	/** flag identifying if current video has HD width*/
	protected boolean isHDVideo = false;

	protected boolean inverseX = false;

	protected volatile float translateY = 0;


	/**
	 * Euclidean distance between (x0, y0) and (x1, y1). Both x values come first, e.g. distance(0,
	 * 3, 0, 4) = 5.
	 */
	public static double distance(float x0, float x1, float y0, float y1){
		float x = x0-x1;
		float y = y0-y1;
		return Math.sqrt(x*x+y*y);
	};

	/**
	 * Returns the first highest power of two for the given integer value.
	 *
     * @param n integer value to calculate power of two
     * @return the next power of two not less than n
     */
    public static int getNextHighestPO2( int n ) {
        // Subtracting one first keeps exact powers of two unchanged: 8 gives 8 and 5 gives 8. For
        // 0 the result is 0, because -1 stays all ones and wraps back on the final +1.
        n -= 1;
        n = n | (n >> 1);
        n = n | (n >> 2);
        n = n | (n >> 4);
        n = n | (n >> 8);
        n = n | (n >> 16);
        n = n | (n >> 32);
        return n + 1;
    }
    public float getImageHRatio() {
		return imageHRatio;
	}
    public float getImageWRatio() {
		return imageWRatio;
	}

	public float getRatio() {
		return ratio;
	}
    /**
     * @return current scale value
     */
    public float getScale(){
    	return currentScale;
    }
    public float getTranslateX() {
		return translateX;
	}
    public float getTranslateY() {
		return translateY;
	}

    public float getViewHeight() {
		return viewHeight;
	}

    public float getViewWidth() {
		return viewWidth;
	}
    /**
     * set if current video has HD width;
     */
    public void setHDVideo(boolean isHDVideo){
    	this.isHDVideo = isHDVideo;
    }

    public void setImageHRatio(float imageHRatio) {
		this.imageHRatio = imageHRatio;
	}
    public void setImageWRatio(float imageWRatio) {
		this.imageWRatio = imageWRatio;
	}
    public void setInverseX(boolean inverseX) {
		this.inverseX = inverseX;
	}

    /**
     * sets max available scale value, ignored outside of [MIN_SCALE, MAX_SCALE_THRESHOLD]
     * @param maxScale new max scale
     */
    public void setMaxScale(float maxScale) {

    	// Values outside the range leave the previous max in place, so this setter cannot restore
    	// NO_MAX_SCALE_VALUE.
    	if(MIN_SCALE <= maxScale && maxScale <= MAX_SCALE_THRESHOLD){
    		this.maxScale = maxScale;
    	}
	}

    /**
     * Stores the value unclamped. ZoomMath overrides this to clamp and recompute its bounds.
     */
    public float setScale(float scale){
    	currentScale = scale;
    	return currentScale;
    }

    public abstract void setTranslateX(float translateX);
    public abstract void setTranslateY(float translateY);

    /**
     * Call this before any zoom math, since halfWidth and halfHeight act as divisors. A zero
     * height makes ratio infinite or NaN. Example: 1920x1080 gives halfWidth 960, halfHeight 540
     * and ratio about 1.778.
     */
    public void setViewSizes(float viewWidth, float viewHeight) {
    	this.viewWidth  = viewWidth;
    	halfWidth = this.viewWidth/2;
		this.viewHeight = viewHeight;
		halfHeight = this.viewHeight / 2;
		ratio = viewWidth/viewHeight;
		// Resets the image ratios to the view's own shape, overwriting any earlier setImageWRatio
		// or setImageHRatio.
		imageWRatio = ratio;
		imageHRatio = 1f;
	}

}
