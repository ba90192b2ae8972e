/*
 * Pairs a bitmap with the camera pose angles that GLPhotoView uses to level it. The one-argument
 * constructor gives a zero pose; the four-argument one also accepts null angles, which the
 * renderer treats as 0.
 */
package com.gallanex.app.ricotheta.connect.model;

import android.graphics.Bitmap;

/**
 * An equirectangular photo and the camera's pose (degrees) when it was shot.
 */
public class Photo {
    private Bitmap mBitmap;
    private Double mYaw;
    private Double mPitch;
    private Double mRoll;

    public Photo(Bitmap bitmap) {
        this(bitmap, 0.0, 0.0, 0.0);
    }

    public Photo(Bitmap bitmap, Double yaw, Double pitch, Double roll) {
        mBitmap = bitmap;
        mYaw = yaw;
        mPitch = pitch;
        mRoll = roll;
    }

    public Bitmap getPhoto() {
        return mBitmap;
    }

    public Double getYaw() {
        return mYaw;
    }

    public Double getPitch() {
        return mPitch;
    }

    public Double getRoll() {
        return mRoll;
    }
}
