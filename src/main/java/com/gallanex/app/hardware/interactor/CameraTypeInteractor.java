/*
 * Reads and writes two separate boolean lens flags, Vieweet and Theta, each through a Context
 * passed in per call.
 */
package com.gallanex.app.hardware.interactor;

import android.content.Context;

public interface CameraTypeInteractor {

    boolean isVieweetLensUsed(Context context);

    boolean isThetaLensUsed(Context context);

    void updateVieweetSharedPrefValue(Context context, boolean value);

    void updateThetaSharedPrefValue(Context context, boolean value);
}
