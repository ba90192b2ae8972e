/*
 * Asks the camera whether its state has changed since a given fingerprint. It wraps the
 * fingerprint in a request model and queues the call, and the reply goes back to the caller
 * through the callback.
 */
package com.gallanex.app.ricotheta.thetacheckforupdate;

import com.gallanex.app.ricotheta.core.network.ThetaAPIConnect;
import com.gallanex.app.ricotheta.core.network.ThetaAPIResponseCallback;
import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;
import com.gallanex.app.ricotheta.thetacheckforupdate.model.ThetaCheckForUpdate;

public class ThetaCheckForUpdateInteractor {

    public void onCheckForUpdates(String fingerprint, final OnThetaResponseCallback<ThetaCheckForUpdate> callback){
        ThetaCheckForUpdate thetaCheckForUpdate = new ThetaCheckForUpdate();
        thetaCheckForUpdate.setStateFingerprint(fingerprint);

        // The call is queued asynchronously, so this method returns before any reply. The wrapping
        // callback decides which of success, failure or error the listener receives.
        ThetaAPIConnect.getInstance().getThetaAPIInterface().check_for_updates(thetaCheckForUpdate)
                .enqueue(new ThetaAPIResponseCallback<ThetaCheckForUpdate>(callback));
    }
}
