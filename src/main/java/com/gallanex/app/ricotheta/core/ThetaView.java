/*
 * View callbacks for camera requests: a typed result, failure text or throwable per action, plus
 * progress start and end.
 */
package com.gallanex.app.ricotheta.core;

public interface ThetaView<T> {

    void onRicoThetaResponse(ThetaAction pAction,T pObject);
    void onRicoThetaFailed(ThetaAction pAction,String pError);
    void onRicoThetaError(ThetaAction pAction,Throwable error);
    void onRicoThetaStartProgess();
    void onRicoThetaEndProgress();
}
