/*
 * Runs a shooting command for a view and passes the reply back to it. Each of the three entry
 * points stores the action and the view in inherited fields, shows progress, and hands itself to
 * the interactor as the listener. The callbacks then report the stored action with the outcome,
 * end progress and call the superclass destroy.
 */
package com.gallanex.app.ricotheta.thetashoot;

import com.gallanex.app.ricotheta.core.ThetaAction;
import com.gallanex.app.ricotheta.core.ThetaPresenter;
import com.gallanex.app.ricotheta.core.ThetaView;
import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;
import com.gallanex.app.ricotheta.thetashoot.model.ThetaShootResponse;

public class ThetaShootPresenter extends ThetaPresenter implements OnThetaResponseCallback<ThetaShootResponse> {

    private ThetaShootInteractor thetaShootInteractor = new ThetaShootInteractor();

    public void onTakePicture(String sessionId, ThetaView thetaView) {
        // Both fields must be set before the request goes out, because the callbacks read them
        // when the reply arrives.
        this.thetaAction = ThetaAction.TAKE_PICTURE;
        this.thetaView = thetaView;
        this.thetaView.onRicoThetaStartProgess();
        thetaShootInteractor.onTakePicture(sessionId, this);
    }


    public void onStartCapture(String sessionId, ThetaView thetaView) {
        this.thetaAction = ThetaAction.START_CAPTURE;
        this.thetaView = thetaView;
        this.thetaView.onRicoThetaStartProgess();
        thetaShootInteractor.onStartCapture(sessionId, this);
    }


    public void onStopCapture(String sessionId, ThetaView thetaView) {
        this.thetaAction = ThetaAction.STOP_CAPTURE;
        this.thetaView = thetaView;
        this.thetaView.onRicoThetaStartProgess();
        thetaShootInteractor.onStopCapture(sessionId, this);
    }

    @Override
    public void onResponseSuccess(ThetaShootResponse data) {
        thetaView.onRicoThetaResponse(this.thetaAction, data);
        thetaView.onRicoThetaEndProgress();

        // Runs after the view has received the result and the end of progress.
        super.destroy();
    }

    @Override
    public void onResponseFailed(String failedMessage) {
        thetaView.onRicoThetaFailed(this.thetaAction, failedMessage);
        thetaView.onRicoThetaEndProgress();

        super.destroy();
    }

    @Override
    public void onResponseError(Throwable throwable) {
        thetaView.onRicoThetaError(this.thetaAction, throwable);
        thetaView.onRicoThetaEndProgress();
        super.destroy();
    }
}
