/*
 * Presenter that passes user actions on a captured preview to its view and hands image saving to
 * an interactor, registering itself as the save listener. Each action first checks that a view was
 * supplied, so a null view makes every call do nothing.
 */
package com.gallanex.app.ricotheta.capture;

public class PreviewCapturePresenterImpl
        implements PreviewCapturePresenter, PreviewCaptureInteractor.OnSaveImageListener {

    private PreviewCaptureView previewCaptureView;
    private PreviewCaptureInteractor previewCaptureInteractor;

    /**
     * Constructor.
     * @param previewCaptureView {@link PreviewCaptureView}
     */
    public PreviewCapturePresenterImpl(PreviewCaptureView previewCaptureView) {
        this.previewCaptureView = previewCaptureView;
        // The interactor is created here rather than passed in, so saving always goes through
        // SavePreviewImageInteractor.
        previewCaptureInteractor = new SavePreviewImageInteractor();
    }

    @Override
    public void loadBitmap() {
        if (previewCaptureView != null) {
            previewCaptureView.displayBitmap();
        }
    }

    @Override
    public void onCreate() {
        if (previewCaptureView != null) {
            // Creation leads straight to displaying the preview bitmap.
            loadBitmap();
        }
    }

    @Override
    public void usePreviewImage() {
        if (previewCaptureView != null) {
            previewCaptureView.onPreviewImageUse();
        }
    }

    @Override
    public void cancelPreviewImage() {
        if (previewCaptureView != null) {
            previewCaptureView.onPreviewImageCancel();
        }
    }

    @Override
    public void doImageSave() {
        if (previewCaptureView != null) {
            // Passes this presenter as the listener, so any save result is reported through the
            // two callbacks below.
            previewCaptureInteractor.saveImage(this);
        }
    }

    @Override
    public void onSaveImageSuccess() {
    }

    @Override
    public void onSaveImageFailed() {
    }
}
