package com.gallanex.app.ricotheta.capture;

/**
 * Contract between the capture presenter and whatever saves the preview image; results come back
 * through a listener.
 */
public interface PreviewCaptureInteractor {

    interface OnSaveImageListener {

        /**
         * Callback invoked when succeeds to save an image.
         */
        void onSaveImageSuccess();

        /**
         * Callback invoked when fails to save an image.
         */
        void onSaveImageFailed();
    }

    void saveImage(OnSaveImageListener listener);

}
