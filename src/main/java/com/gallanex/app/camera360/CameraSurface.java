/*
 * Shows the live camera preview in a surface sized to a 3:4 portrait shape, and drives the camera
 * through the surface's lifecycle. initCamera registers this view as the holder callback, so it
 * must run before the surface appears. surfaceCreated then opens the camera, surfaceChanged picks
 * picture and preview sizes and starts the preview, and surfaceDestroyed stops and releases the
 * camera. onMeasure computes centering offsets that onLayout applies, and the chosen picture ratio
 * is kept so the preview size can match it.
 */
package com.gallanex.app.camera360;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.List;

class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "Preview";

	public Camera camera;
	boolean cameraAvailable;

	/**
	 * Centering offsets computed in onMeasure; they are negative when the 3:4 shape is larger than
	 * the space given.
	 */
	int cameraDX;
	int cameraDY;
	/**
	 * Width over height of the chosen picture size, set in initPreview before the preview size is
	 * chosen.
	 */
	float defaultCameraRatio;

	int equiWidth = 0;
	int equiHeight = 0;

	int fullViewWidth = 0;
	int fullViewHeight = 0;
	private boolean cameraConfigured = false;

	// used caching when refreshing
	Point2D[] cacheCoords;
	Point2D[] cacheFullViewCoords;

	int currentOrientation;
	/**
	 * Per-device values that initCameraKit presets for known models.
	 */
	double px = 0;
	double py = 0;
	double ps = 100;

	double decx = 0;
	double decy = 0;
	int minShot;
	int screenWidth;
	int screenHeight;

	SurfaceHolder mHolder;
	List<Size> mSupportedPreviewSizes;
	Size mPreviewSize;
	CameraManager parent;

	int speed = 2;
	boolean shouldCache = true;

	boolean cacheFilled = false;
	boolean cacheFullViewFilled = false;

	// transform mode properties
	int transformMode;
	FProject project;
	Bitmap surfaceBmp;

	CameraSurface(Context context) {
		super(context);
		initCameraKit();
	}

	public void initCameraKit() {
		project = new FProject();

		// Known models get fixed values; other models keep the field defaults.
		if (Build.MODEL.equals("Nexus One")) {
			ps = 110;
		} else if (Build.MODEL.equals("GT-P1000")) {
			px = 0;
			py = 0;
			ps = 100;
			decx = -5.663;
			decy = 2.5;
		} else { // generic procedure
			String model = "Debug-infos:";
			model += "\n OS Version: " + System.getProperty("os.version")
					+ "(" + Build.VERSION.INCREMENTAL + ")";
			model += "\n OS API Level: " + Build.VERSION.SDK;
			model += "\n Device: " + Build.DEVICE;
			model += "\n Model (and Product): " + Build.MODEL + " ("
					+ Build.PRODUCT + ")";
		}
	}

	/**
	 * Set in place initial global properties.
	 */
	public void initCamera(int nbS, int transformSide, int width, int height) {
		screenWidth = width;
		screenHeight = height;
		minShot = nbS;

		transformMode = 0;

		mHolder = getHolder();
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHolder.addCallback(this);
	}

	public void switchTransform() {
		if (minShot != 1) {

		}
	}

	/**
	 * Opens the camera, retrying up to five times, and attaches the preview
	 * to the holder.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open throws while the camera is held elsewhere, so up to five tries are made 500
		// ms apart. If all of them fail, camera stays null, the next call throws, and the outer
		// catch marks the camera unavailable.
		int n = 0;
		try {
			while (n < 5) {
				try {
					camera = Camera.open();
					cameraAvailable = true;
					break;
				} catch (RuntimeException e) {
					Thread.sleep(500);
					n++;
				}
			}

			// force portrait
			camera.setDisplayOrientation(90);

			camera.setPreviewDisplay(holder);

		} catch (Exception e) {
			cameraAvailable = false;
		}

		if (!cameraAvailable) {
			String infoMessage;
			infoMessage = "camera is not available.\nrestart your phone and try again";
			Toast t = Toast.makeText(getContext(), infoMessage, Toast.LENGTH_LONG);
			t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
			t.show();
		}
	}

	public void stopCamera() {
		if (camera != null)
			camera.stopPreview();
	}

	/**
	 * Releasing and clearing camera lets the next surfaceCreated open it again, and makes
	 * stopCamera do nothing in the meantime.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public Size getBestPictureSize(Camera.Parameters param) {
		Size ps = null;
		List<Size> sizes = param.getSupportedPictureSizes();

		// Keeps the size with the largest area, and because of >= a later entry with equal area
		// replaces an earlier one. For 640x480 (307200) and 2048x1536 (3145728) it returns
		// 2048x1536; an empty list returns null.
		for (Camera.Size s : sizes) {
			if (ps == null) {
				ps = s;
			} else {
				int aps = ps.width * ps.height;
				int as = s.width * s.height;
				if (as >= aps) {
					ps = s;
				}
			}
		}
		return ps;
	}

	/**
	 * Returns the first supported size with the same ratio as the picture and
	 * a height of at most 1048, or null if there is none.
	 */
	private Size getBestPreviewSize() {
		Size res = null;
		float ratio;

		List<Camera.Size> sizes = camera.getParameters()
				.getSupportedPreviewSizes();
		// Ratios are compared as exact floats, so 640x480 matches a 2048x1536 picture because both
		// divide to the same 4/3 float, but a nearly equal ratio does not match; list order
		// decides among matches.
		for (Camera.Size s : sizes) {
			ratio = (float) s.width / (float) s.height;
			if (ratio == defaultCameraRatio && s.height <= 1048) {
				res = s;
				break;
			}
		}

		return res;
	}

	private void initPreview(int width, int height) {
		if (camera != null && mHolder.getSurface() != null) {

			// Notify the camera that the preview surface has changed
			try {

				camera.setPreviewDisplay(mHolder);

				// Get the camera parameters and update them
				Camera.Parameters parameters = camera.getParameters();

				// The picture size is chosen again on every surface change, which also refreshes
				// the ratio used below.
				Camera.Size picS = getBestPictureSize(parameters);

				defaultCameraRatio = (float) picS.width / (float) picS.height;
				parameters.setPictureSize(picS.width, picS.height);

				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

				// The preview size is chosen until the camera accepts it; later surface changes keep it.
				if (!cameraConfigured) {

					mPreviewSize = getBestPreviewSize();

					if (mPreviewSize != null) {
						parameters.setPreviewSize(mPreviewSize.width,
								mPreviewSize.height);
						parameters.setPictureFormat(ImageFormat.JPEG);
						cameraConfigured = true;
					}

				}

				// Commit the camera parameters
				camera.setParameters(parameters);
			} catch (Throwable ex) {
				// Refused settings or no picture size: no preview starts, and the user is told.
				cameraConfigured = false;
				Toast.makeText(getContext(), "camera is not available.\nrestart your phone and try again", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void startPreview() {
		// Without a committed preview size nothing starts, so after a failed initPreview the
		// preview stays stopped.
		if (cameraConfigured && camera != null) {
			camera.startPreview();
			this.inPreview = true;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		initPreview(w, h);
		startPreview();
	}

	private boolean inPreview = false;

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int sizeX = MeasureSpec.getSize(widthMeasureSpec);
		int sizeY = MeasureSpec.getSize(heightMeasureSpec);

		// Fills the height with a 3:4 width or, when the space is wider than tall, fills the width
		// with a 4:3 height. For 480x800 this gives 600x800 and cameraDX -60; for 800x480 it gives
		// 800x1066 and cameraDY -293.
		int measuredHeight = sizeY;
		int measuredWidth = (measuredHeight * 3) / 4;
		if (sizeY < sizeX) {
			measuredWidth = sizeX;
			measuredHeight = (measuredWidth * 4) / 3;
		}

		cameraDX = (sizeX - measuredWidth) / 2;
		cameraDY = (sizeY - measuredHeight) / 2;
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Moves the left edge by the horizontal offset so the oversized view is centered; the
		// vertical offset is not applied here.
		if (changed) {
			setLeft(cameraDX);
		}
		super.onLayout(false, l, t, r, b);
	}
}
