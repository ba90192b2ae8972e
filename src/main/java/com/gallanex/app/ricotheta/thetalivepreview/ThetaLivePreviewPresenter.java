/*
 * Gives the screen start, stop and capture actions for the live preview, and forwards each one to
 * a single interactor.
 */
package com.gallanex.app.ricotheta.thetalivepreview;

public class ThetaLivePreviewPresenter {

    /**
     * Fallback camera address, used when the theta.ip system property is not set.
     */
    private static String ipAddress = "192.168.1.1";

    private ThetaLivePreviewInteractor thetaLivePreviewInteractor;

    public ThetaLivePreviewPresenter(ThetaLivePreviewView view, ThetaCaptureView thetaCaptureView) {

        this.thetaLivePreviewInteractor = new ThetaLivePreviewInteractor(view, thetaCaptureView);

    }

    public void startLivePreview(){
        this.thetaLivePreviewInteractor.startLivePreview(System.getProperty("theta.ip", ipAddress));
    }

    public void stopLivePreview(){

        this.thetaLivePreviewInteractor.stopLivePreview();
        // Stopping also removes the pending poll, so no check-for-update request is sent after the
        // preview stops.
        this.thetaLivePreviewInteractor.stopCheckForUpdate();
    }

    public void onCapture(){
        this.thetaLivePreviewInteractor.onCapture();
    }

}
