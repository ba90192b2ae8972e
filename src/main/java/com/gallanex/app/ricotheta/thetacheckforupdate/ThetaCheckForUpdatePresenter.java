/*
 * Connects a view to the check-for-update request. Each call tags the action as CHECK_FOR_UPDATE
 * and starts progress. The interactor's reply comes back to this presenter, which passes the
 * result or failure on to the view together with that action tag.
 */
package com.gallanex.app.ricotheta.thetacheckforupdate;

import com.gallanex.app.ricotheta.core.ThetaAction;
import com.gallanex.app.ricotheta.core.ThetaPresenter;
import com.gallanex.app.ricotheta.core.ThetaView;
import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;
import com.gallanex.app.ricotheta.thetacheckforupdate.model.ThetaCheckForUpdate;

public class ThetaCheckForUpdatePresenter extends ThetaPresenter implements OnThetaResponseCallback<ThetaCheckForUpdate> {

    private ThetaCheckForUpdateInteractor thetaCheckForUpdateInteractor;

    public ThetaCheckForUpdatePresenter(ThetaView view) {
        this.thetaView = view;
        this.thetaCheckForUpdateInteractor = new ThetaCheckForUpdateInteractor();
    }

    public void onCheckForUpdate(String fingerprint){
        // The action is stored before the request is sent, so every reply handler below reports it
        // to the view. A later call overwrites it.
        this.thetaAction = ThetaAction.CHECK_FOR_UPDATE;
        this.thetaView.onRicoThetaStartProgess();
        this.thetaCheckForUpdateInteractor.onCheckForUpdates(fingerprint, this);
    }

    @Override
    public void onResponseSuccess(ThetaCheckForUpdate response) {
        // Success only passes the response on. Progress is ended here only on the failure and
        // error paths.
        this.thetaView.onRicoThetaResponse(this.thetaAction, response);
    }

    @Override
    public void onResponseFailed(String failedMessage) {
        this.thetaView.onRicoThetaFailed(this.thetaAction, failedMessage);
        this.thetaView.onRicoThetaEndProgress();
    }

    @Override
    public void onResponseError(Throwable t) {
        this.thetaView.onRicoThetaError(this.thetaAction, t);
        this.thetaView.onRicoThetaEndProgress();
    }
}
