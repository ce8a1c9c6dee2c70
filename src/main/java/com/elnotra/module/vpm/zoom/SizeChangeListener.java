/*
 * Callback interface that receives a new width and height pair.
 */
package com.elnotra.module.vpm.zoom;

public interface SizeChangeListener {

    void onSizeChanged(int width, int height);
}
