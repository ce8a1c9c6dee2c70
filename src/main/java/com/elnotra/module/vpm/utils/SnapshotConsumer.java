/*
 * Callback interface that receives a new Bitmap through updateSnapshot.
 */
package com.elnotra.module.vpm.utils;

import android.graphics.Bitmap;

public interface SnapshotConsumer {

    void updateSnapshot(final Bitmap newSnapShot);
}
