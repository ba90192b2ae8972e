/*
 * Drives a session start or end for a view and passes the outcome back to it. Each entry point
 * stores the view and the action in fields inherited from ThetaPresenter, shows progress, and
 * hands itself to the interactor as the listener. Whichever of the three callbacks fires reports
 * the stored action with the result, ends progress and calls destroy.
 */
package com.gallanex.app.ricotheta.thetasession;

import com.gallanex.app.ricotheta.core.ThetaAction;
import com.gallanex.app.ricotheta.core.ThetaPresenter;
import com.gallanex.app.ricotheta.core.ThetaView;
import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;
import com.gallanex.app.ricotheta.thetasession.model.ThetaSessionResponse;

public class ThetaSessionPresenter extends ThetaPresenter implements OnThetaResponseCallback<ThetaSessionResponse> {

    private ThetaSessionInteractor thetaSessionInteractor = new ThetaSessionInteractor();

    public void onStartSession(ThetaView thetaView) {
        this.thetaView = thetaView;

        // Stored so each callback can tell the view which request the reply belongs to. A second
        // call before the reply arrives replaces this value.
        this.thetaAction = ThetaAction.START_SESSION;

        this.thetaView.onRicoThetaStartProgess();
        thetaSessionInteractor.onStartSession(this);
    }

    public void onEndSession(String sessionId, ThetaView thetaView) {
        this.thetaView = thetaView;

        this.thetaAction = ThetaAction.END_SESSION;

        this.thetaView.onRicoThetaStartProgess();
        thetaSessionInteractor.onEndSession(sessionId, this);
    }

    @Override
    public void onResponseSuccess(ThetaSessionResponse data) {
        thetaView.onRicoThetaResponse(thetaAction, data);

        thetaView.onRicoThetaEndProgress();
        destroy();
    }

    @Override
    public void onResponseFailed(String failedMessage) {
        thetaView.onRicoThetaFailed(thetaAction, failedMessage);
        thetaView.onRicoThetaEndProgress();
        destroy();
    }

    @Override
    public void onResponseError(Throwable throwable) {
        thetaView.onRicoThetaError(thetaAction, throwable);
        thetaView.onRicoThetaEndProgress();
        destroy();
    }
}
