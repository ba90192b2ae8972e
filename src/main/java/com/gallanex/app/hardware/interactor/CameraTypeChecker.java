/*
 * Keeps two boolean flags, IS_VIEWEET_LENS_USED and IS_THETA_LENS_USED, in the private "app360"
 * preferences file. Both flags read false until they are first written.
 */
package com.gallanex.app.hardware.interactor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class CameraTypeChecker implements CameraTypeInteractor {

    /**
     * Reassigned on every call, so it carries no state between calls; each method fetches the
     * preferences file again from the given context.
     */
    SharedPreferences prefs;

    @Override
    public boolean isVieweetLensUsed(Context context) {
        prefs = context.getSharedPreferences("app360", Activity.MODE_PRIVATE);
        return prefs.getBoolean("IS_VIEWEET_LENS_USED", false);
    }

    @Override
    public boolean isThetaLensUsed(Context context) {
        prefs = context.getSharedPreferences("app360", Activity.MODE_PRIVATE);
        return prefs.getBoolean("IS_THETA_LENS_USED", false);
    }

    @Override
    public void updateVieweetSharedPrefValue(Context context, boolean value) {
        prefs = context.getSharedPreferences("app360", Activity.MODE_PRIVATE);
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs.edit().putBoolean("IS_VIEWEET_LENS_USED", value).apply();
    }

    @Override
    public void updateThetaSharedPrefValue(Context context, boolean value) {
        prefs = context.getSharedPreferences("app360", Activity.MODE_PRIVATE);
        prefs.edit().putBoolean("IS_THETA_LENS_USED", value).apply();
    }
}
