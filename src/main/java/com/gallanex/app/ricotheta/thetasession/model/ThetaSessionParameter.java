package com.gallanex.app.ricotheta.thetasession.model;

/**
 * Parameters of camera.closeSession: the session to close.
 */
public class ThetaSessionParameter {

    /**
     * The id returned in results.sessionId by camera.startSession.
     */
    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
