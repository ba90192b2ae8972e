/*
 * Fetches camera status for one view, fixed when the presenter is built, and passes each reply
 * back to it. onGetState marks the action, shows progress and asks the interactor, passing itself
 * as the listener. The callbacks report the result and end progress. It never calls destroy, so
 * the same instance can be asked for state again.
 */
package com.gallanex.app.ricotheta.thetastate;

import com.gallanex.app.ricotheta.core.ThetaAction;
import com.gallanex.app.ricotheta.core.ThetaPresenter;
import com.gallanex.app.ricotheta.core.ThetaView;
import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;
import com.gallanex.app.ricotheta.thetastate.model.ThetaStatusResponse;

public class ThetaStatePresenter extends ThetaPresenter implements OnThetaResponseCallback<ThetaStatusResponse> {

    private ThetaStateInteractor thetaStateInteractor;

    public ThetaStatePresenter(ThetaView thetaView) {
        this.thetaView = thetaView;
        this.thetaStateInteractor = new ThetaStateInteractor();
    }

    public void onGetState() {
        this.thetaAction = ThetaAction.GET_STATE;
        this.thetaView.onRicoThetaStartProgess();
        thetaStateInteractor.onGetState(this);
    }

    @Override
    public void onResponseSuccess(ThetaStatusResponse data) {
        thetaView.onRicoThetaResponse(this.thetaAction, data);
        thetaView.onRicoThetaEndProgress();
    }

    @Override
    public void onResponseFailed(String failedMessage) {
        thetaView.onRicoThetaFailed(this.thetaAction, failedMessage);
        thetaView.onRicoThetaEndProgress();
    }

    @Override
    public void onResponseError(Throwable throwable) {
        // Writes the stack trace to standard error before passing the throwable on to the view.
        throwable.printStackTrace();
        thetaView.onRicoThetaError(this.thetaAction, throwable);
        thetaView.onRicoThetaEndProgress();
    }
}
