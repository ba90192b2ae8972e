/*
 * Builds the camera's two session commands and sends them through the shared API interface. A
 * start request carries only the command name. An end request also carries a parameter object
 * holding the session id. Both go through start_end_session with a ThetaAPIResponseCallback
 * wrapping the caller's listener, so the result comes back later through that listener and is not
 * returned.
 */
package com.gallanex.app.ricotheta.thetasession;

import com.gallanex.app.ricotheta.core.network.ThetaAPIConnect;
import com.gallanex.app.ricotheta.core.network.ThetaAPIResponseCallback;
import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;
import com.gallanex.app.ricotheta.thetasession.model.ThetaSessionParameter;
import com.gallanex.app.ricotheta.thetasession.model.ThetaSessionRequest;
import com.gallanex.app.ricotheta.thetasession.model.ThetaSessionResponse;

public class ThetaSessionInteractor {

    /**
     * Both requests use the same start_end_session call, so only this name string tells them
     * apart.
     */
    private static final String camera_startSession = "camera.startSession";
    private static final String camera_closeSession = "camera.closeSession";

    public void onStartSession(OnThetaResponseCallback<ThetaSessionResponse> thetaResponseCallback) {

        // No parameters are set here, so getParameters on a start request stays null.
        ThetaSessionRequest thetaRequest = new ThetaSessionRequest();
        thetaRequest.setName(camera_startSession);

        ThetaAPIConnect.getInstance().getThetaAPIInterface().start_end_session(thetaRequest)
                .enqueue(new ThetaAPIResponseCallback<ThetaSessionResponse>(thetaResponseCallback));

    }

    public void onEndSession(String sessionId, OnThetaResponseCallback<ThetaSessionResponse> thetaResponseCallback) {

        ThetaSessionRequest thetaRequest = new ThetaSessionRequest();
        thetaRequest.setName(camera_closeSession);

        ThetaSessionParameter parameter = new ThetaSessionParameter();
        parameter.setSessionId(sessionId);

        thetaRequest.setParameters(parameter);


        ThetaAPIConnect.getInstance().getThetaAPIInterface().start_end_session(thetaRequest)
                .enqueue(new ThetaAPIResponseCallback<ThetaSessionResponse>(thetaResponseCallback));
    }
}
