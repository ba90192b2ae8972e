/*
 * Asks the camera for its status through the shared get_status call, which takes no arguments. The
 * reply goes to the given listener, wrapped in a ThetaAPIResponseCallback.
 */
package com.gallanex.app.ricotheta.thetastate;

import com.gallanex.app.ricotheta.core.network.ThetaAPIConnect;
import com.gallanex.app.ricotheta.core.network.ThetaAPIResponseCallback;
import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;
import com.gallanex.app.ricotheta.thetastate.model.ThetaStatusResponse;

public class ThetaStateInteractor {

    public void onGetState(OnThetaResponseCallback<ThetaStatusResponse> onCallback) {
        ThetaAPIConnect.getInstance().getThetaAPIInterface().get_status()
                .enqueue(new ThetaAPIResponseCallback<ThetaStatusResponse>(onCallback));
    }

}
