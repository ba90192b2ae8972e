package com.gallanex.app.ricotheta.capture;

/**
 * Saving is a no-op that returns without calling either callback.
 */
public class SavePreviewImageInteractor implements PreviewCaptureInteractor {

    @Override
    public void saveImage(OnSaveImageListener listener) {
        // Does nothing; the listener is never notified.
    }
}
