/*
 * Carries the camera's state fingerprint, both in the check-for-update request and in its reply.
 */
package com.gallanex.app.ricotheta.thetacheckforupdate.model;

public class ThetaCheckForUpdate {
    private String stateFingerprint;

    public String getStateFingerprint() {
        return stateFingerprint;
    }

    public void setStateFingerprint(String stateFingerprint) {
        this.stateFingerprint = stateFingerprint;
    }
}
