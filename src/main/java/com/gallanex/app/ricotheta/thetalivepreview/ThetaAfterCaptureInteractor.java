/*
 * Runs the steps after a shot as a chain of replies. onCapture marks the capture as in progress
 * and asks for the camera state. The GET_STATE reply gives the latest file URI, which is handed to
 * the file presenter. The GET_FILE reply brings the JPEG bytes to the capture view, and the
 * capture then finishes. A failure or error on either step reports that message and finishes the
 * capture. Other actions are only logged.
 */
package com.gallanex.app.ricotheta.thetalivepreview;

import com.gallanex.app.camera360.utils.MLog;
import com.gallanex.app.ricotheta.core.ThetaAction;
import com.gallanex.app.ricotheta.core.ThetaView;
import com.gallanex.app.ricotheta.thetafile.ThetaFilePresenter;
import com.gallanex.app.ricotheta.thetasession.ThetaSessionPresenter;
import com.gallanex.app.ricotheta.thetastate.ThetaStatePresenter;
import com.gallanex.app.ricotheta.thetastate.model.ThetaStatusResponse;

public class ThetaAfterCaptureInteractor implements ThetaView{

    private ThetaCaptureView thetaCaptureView;

    private ThetaStatePresenter thetaStatePresenter;

    private ThetaFilePresenter thetaFilePresenter;

    private ThetaSessionPresenter thetaSessionPresenter;

    /**
     * Set from the GET_STATE reply and read again when GET_FILE replies, so the image bytes are
     * paired with the URI that was requested.
     */
    private String fileUri;

    public ThetaAfterCaptureInteractor(ThetaCaptureView thetaCaptureView) {
        this.thetaCaptureView = thetaCaptureView;
        this.thetaSessionPresenter = new ThetaSessionPresenter();
        this.thetaStatePresenter = new ThetaStatePresenter(this);
        this.thetaFilePresenter = new ThetaFilePresenter(this);
    }

    public void onCapture(){

        this.thetaCaptureView.OnCaptureInProgess();

        // Memanggil state yg terbaru sebelum pengambilan gambar file
        this.thetaStatePresenter.onGetState();

    }

    /**
     * Progress callbacks from the presenters are ignored. The capture view's own in-progress and
     * finish calls mark the capture instead.
     */
    @Override
    public void onRicoThetaStartProgess() {

    }

    @Override
    public void onRicoThetaEndProgress() {

    }

    @Override
    public void onRicoThetaResponse(ThetaAction action, Object object) {
        MLog.e("onRicoThetaResponse :" + action.name() + "; " + object.toString());

        switch (action){

            // A START_SESSION reply continues the same chain as onCapture.
            case START_SESSION:

                // Memanggil state yg terbaru sebelum pengambilan gambar file
                this.thetaStatePresenter.onGetState();

                break;

            case GET_STATE:

                ThetaStatusResponse thetaStatusResponse = (ThetaStatusResponse) object;

                // The most recently written file is assumed to be the picture that was just taken.
                this.fileUri = thetaStatusResponse.getState().get_latestFileUri();

                // Memanggil API camera get image
                this.thetaFilePresenter.onGetFileImage(this.fileUri);

                break;

            case GET_FILE:

                // The thumbnail task delivers the JPEG-encoded bytes as the response object.
                this.thetaCaptureView.OnCaptureResponse(this.fileUri, (byte[])object);
                this.thetaCaptureView.OnCaptureFinish();

                break;
        }
    }

    @Override
    public void onRicoThetaFailed(ThetaAction action, String failedMessage) {
        MLog.e("onRicoThetaFailed :" + action.name() + "; " + failedMessage);

        // A failure to get the state or the file ends the capture.
        switch (action){
            case GET_STATE:
            case GET_FILE:
                this.thetaCaptureView.OnCaptureFailed(failedMessage);
                this.thetaCaptureView.OnCaptureFinish();
                break;
        }

    }

    @Override
    public void onRicoThetaError(ThetaAction action, Throwable t) {
        // Errors end the capture in the same way as failures, using the throwable's message.
        MLog.e("onRicoThetaError :" + action.name() + "; " + t.getMessage());

        switch (action){
            case GET_STATE:
            case GET_FILE:
                this.thetaCaptureView.OnCaptureFailed(t.getMessage());
                this.thetaCaptureView.OnCaptureFinish();
                break;
        }

    }
}
