/*
 * Wraps a status reply: a fingerprint string and the nested ThetaState, both null until set.
 * ThetaStatePresenter hands this whole object to its view.
 */
package com.gallanex.app.ricotheta.thetastate.model;

public class ThetaStatusResponse {

    private String fingerprint;
    private ThetaState state;

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public ThetaState getState() {
        return state;
    }

    public void setState(ThetaState state) {
        this.state = state;
    }

}
