/*
 * Sends three shooting commands to the camera: take picture, start capture and stop capture. Each
 * public method builds its request through getShootRequest, which pairs the command name with a
 * new parameter object holding the session id. It then sends that request to the shared shoot
 * endpoint with a ThetaAPIResponseCallback wrapping the caller's listener, so the result comes
 * back later through that listener.
 */
package com.gallanex.app.ricotheta.thetashoot;

import com.gallanex.app.ricotheta.core.network.ThetaAPIConnect;
import com.gallanex.app.ricotheta.core.network.ThetaAPIResponseCallback;
import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;
import com.gallanex.app.ricotheta.thetashoot.model.ThetaShootParameter;
import com.gallanex.app.ricotheta.thetashoot.model.ThetaShootRequest;
import com.gallanex.app.ricotheta.thetashoot.model.ThetaShootResponse;

public class ThetaShootInteractor {

    private static final String camera_takePicture = "camera.takePicture";

    private ThetaShootParameter getShootParameter(String sessionId) {
        ThetaShootParameter param = new ThetaShootParameter();
        param.setSessionId(sessionId);
        return param;
    }

    /**
     * Makes a new request and parameter on every call, so commands never share a request object. A
     * null sessionId is passed through unchanged.
     */
    private ThetaShootRequest getShootRequest(String sessionId, String commandName) {
        ThetaShootRequest request = new ThetaShootRequest();
        request.setName(commandName);
        request.setParameters(getShootParameter(sessionId));
        return request;
    }


    public void onTakePicture(String sessionId, OnThetaResponseCallback<ThetaShootResponse> responseCallback) {
        ThetaAPIConnect.getInstance().getThetaAPIInterface().shoot(getShootRequest(sessionId, camera_takePicture))
                .enqueue(new ThetaAPIResponseCallback<ThetaShootResponse>(responseCallback));
    }

    /**
     * Like the other command names, it only chooses which command the shared shoot call carries.
     */
    private static final String camera_startCapture = "camera._startCapture";

    public void onStartCapture(String sessionId, OnThetaResponseCallback<ThetaShootResponse> responseCallback) {
        ThetaAPIConnect.getInstance().getThetaAPIInterface().shoot(getShootRequest(sessionId, camera_startCapture))
                .enqueue(new ThetaAPIResponseCallback<ThetaShootResponse>(responseCallback));
    }

    private static final String camera_stopCapture = "camera._stopCapture";

    public void onStopCapture(String sessionId, OnThetaResponseCallback<ThetaShootResponse> responseCallback) {
        ThetaAPIConnect.getInstance().getThetaAPIInterface().shoot(getShootRequest(sessionId, camera_stopCapture))
                .enqueue(new ThetaAPIResponseCallback<ThetaShootResponse>(responseCallback));
    }

}
