/*
 * Zoom math whose translation setters always store zero, so the view never pans.
 */
package com.elnotra.module.vpm.utils;

public class DummyZoomMath extends AbstractZoomMath {

	private static final String TAG = DummyZoomMath.class.getSimpleName();

	@Override
	public void setTranslateX(float translateX) {
		this.translateX = 0f;
	}

	@Override
	public void setTranslateY(float translateY) {
		this.translateY = 0f;	
	}
}
