package com.gallanex.app.ricotheta.capture;

/**
 * Actions the preview capture screen forwards to its presenter; each implementation decides how to
 * reach the view.
 */
public interface PreviewCapturePresenter {

    /**
     * Load preview image bitmap.
     */
    void loadBitmap();

    /**
     * Use the preview image to something.
     */
    void usePreviewImage();

    /**
     * Cancel the preview image.
     */
    void cancelPreviewImage();

    /**
     * Save the preview image.
     */
    void doImageSave();

    void onCreate();


}
