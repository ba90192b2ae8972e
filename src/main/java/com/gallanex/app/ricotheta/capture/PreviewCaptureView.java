package com.gallanex.app.ricotheta.capture;

/**
 * Screen side of preview capture, driven by the presenter.
 */
public interface PreviewCaptureView {

    /**
     * Display preview bitmap image.
     */
    void displayBitmap();

    /**
     * Indicate that preview image was used.
     */
    void onPreviewImageUse();

    /**
     * Indicate that preview image was canceled.
     */
    void onPreviewImageCancel();

    /**
     * Destroy Activity.
     */
    void destroyActivity();
}
