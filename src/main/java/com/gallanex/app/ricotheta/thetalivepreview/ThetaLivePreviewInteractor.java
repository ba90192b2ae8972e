/*
 * Drives live preview and spots new shots. startLivePreview opens the stream in a background task.
 * Once it connects, the current state fingerprint is requested and a Handler polls
 * check-for-update once a second. A reply whose fingerprint differs from the stored one stops
 * polling and starts the after-capture flow. onCapture takes a picture with the preview task's
 * session id and restarts polling. The fingerprint field, the handler and its runnable are the
 * state shared by these paths.
 */
package com.gallanex.app.ricotheta.thetalivepreview;

import android.os.AsyncTask;
import android.os.Handler;

import com.gallanex.app.camera360.utils.MLog;
import com.gallanex.app.ricotheta.connect.view.MJpegInputStream;
import com.gallanex.app.ricotheta.core.ThetaAction;
import com.gallanex.app.ricotheta.core.ThetaView;
import com.gallanex.app.ricotheta.thetacheckforupdate.ThetaCheckForUpdatePresenter;
import com.gallanex.app.ricotheta.thetacheckforupdate.model.ThetaCheckForUpdate;
import com.gallanex.app.ricotheta.thetafile.ThetaLivePreviewAsyncTask;
import com.gallanex.app.ricotheta.thetashoot.ThetaShootPresenter;
import com.gallanex.app.ricotheta.thetastate.ThetaStatePresenter;
import com.gallanex.app.ricotheta.thetastate.model.ThetaStatusResponse;

public class ThetaLivePreviewInteractor implements ThetaView {

    private ThetaLivePreviewView thetaLivePreviewView;

    private ThetaAfterCaptureInteractor thetaAfterCaptureInteractor;

    /**
     * Stays null until startLivePreview, so stopLivePreview and onCapture depend on
     * startLivePreview having been called first.
     */
    private ThetaLivePreviewAsyncTask thetaLivePreviewAsyncTask;

    private ThetaStatePresenter thetaStatePresenter;
    private ThetaShootPresenter thetaShootPresenter;
    private ThetaCheckForUpdatePresenter thetaCheckForUpdatePresenter;

    /**
     * The fingerprint the poll replies are compared against. It is set by GET_STATE replies, by
     * the first poll reply while it is still null, and by each change that is detected.
     */
    private String fingerprint;

    public ThetaLivePreviewInteractor(ThetaLivePreviewView view, ThetaCaptureView thetaCaptureView) {
        this.thetaLivePreviewView = view;
        this.thetaStatePresenter = new ThetaStatePresenter(this);
        this.thetaShootPresenter = new ThetaShootPresenter();
        this.thetaCheckForUpdatePresenter = new ThetaCheckForUpdatePresenter(this);

        this.thetaAfterCaptureInteractor = new ThetaAfterCaptureInteractor(thetaCaptureView);
    }

    public void startLivePreview(String ipAddress){

        // Create live preview
        this.thetaLivePreviewAsyncTask = new ThetaLivePreviewAsyncTask(this);
        this.thetaLivePreviewAsyncTask.execute(ipAddress);

    }

    public void stopLivePreview(){

        // Only a running or pending task is cancelled. A finished task is left as it is.
        if(this.thetaLivePreviewAsyncTask.getStatus() == AsyncTask.Status.RUNNING){

            this.thetaLivePreviewAsyncTask.cancel(true);

        }

        if(this.thetaLivePreviewAsyncTask.getStatus() == AsyncTask.Status.PENDING){

            this.thetaLivePreviewAsyncTask.cancel(true);

        }
    }

    public void onCapture(){

        // Memanggil API camera takPicture
        this.thetaShootPresenter.onTakePicture(this.thetaLivePreviewAsyncTask.getSessionId(), this);

        // Polling stops after each detected shot, so it is started again for this one.
        stopCheckForUpdate();
        onCheckForUpdate();

    }

    /**
     * Handler() binds to the Looper of the thread that builds this object. The runnable therefore
     * runs on that thread, and this interactor has to be constructed on a thread that has a
     * Looper.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            thetaCheckForUpdatePresenter.onCheckForUpdate(fingerprint);

            // The next run is posted straight after the request is sent, before its reply arrives.
            // That is why stopCheckForUpdate in the reply handler still finds a pending run to
            // remove.
            onCheckForUpdate();
        }
    };

    public void stopCheckForUpdate(){
        // Removes every pending run of the runnable. A request that has already been sent will
        // still reply.
        this.handler.removeCallbacks(runnable);
    }

    public void onCheckForUpdate(){

        // Each call queues another run. Calling this twice without stopping first would start two
        // chains of polling, which is why onCapture stops before it starts again.
        this.handler.postDelayed(runnable, 1000);

    }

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

            case LIVE_PREVIEW:

                // Memanggil state terbaru (Untuk mengambil state finger Print terbaru)
                this.thetaStatePresenter.onGetState();

                // Memanggil update state terbaru
                onCheckForUpdate();

                // The preview task delivers the opened stream as the response object.
                MJpegInputStream mJpegInputStream = (MJpegInputStream) object;

                this.thetaLivePreviewView.OnLivePreviewResponse(mJpegInputStream);

                break;

            case GET_STATE:

                ThetaStatusResponse thetaStatusResponse = (ThetaStatusResponse) object;

                // This can replace a fingerprint taken from an earlier poll reply, which resets
                // the baseline to the camera's current state.
                this.fingerprint = thetaStatusResponse.getFingerprint();

                break;

            case CHECK_FOR_UPDATE:

                // On the first reply while the fingerprint is null, the value is copied below, and
                // the comparison then finds the two equal. So that reply never starts the
                // after-capture flow.
                ThetaCheckForUpdate thetaCheckForUpdate = (ThetaCheckForUpdate) object;

                // Until a GET_STATE reply arrives, the first update reply gives the fingerprint to
                // compare with.
                if(this.fingerprint == null){
                    this.fingerprint = thetaCheckForUpdate.getStateFingerprint();
                }

                // A changed fingerprint means the camera state has changed after the shot. It
                // becomes the one to compare with, and polling stops before the after-capture flow
                // starts, so that flow runs only once per shot.
                if(!this.fingerprint.equals(thetaCheckForUpdate.getStateFingerprint())){

                    this.fingerprint = thetaCheckForUpdate.getStateFingerprint();
                    stopCheckForUpdate();

                    // The picture's bytes reach the capture view through that flow, not through
                    // this class.
                    this.thetaAfterCaptureInteractor.onCapture();
                }

                break;

        }

    }

    @Override
    public void onRicoThetaFailed(ThetaAction action, String failedMessage) {
        MLog.e("onRicoThetaFailed :" + action.name() + "; " + failedMessage);

        switch (action) {

            // Only a live-preview failure reaches the preview view. Failures of state, shoot or
            // polling requests are only logged.
            case LIVE_PREVIEW:
                this.thetaLivePreviewView.OnLivewPreviewFailed();
                break;
        }

    }

    @Override
    public void onRicoThetaError(ThetaAction action, Throwable t) {
        // Errors from any action are only logged here, and polling goes on.
        MLog.e("onRicoThetaError :" + action.name() + "; " + t.getMessage());

    }

}
