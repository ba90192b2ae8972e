package com.gallanex.app.ricotheta.thetashoot.model;

/**
 * Parameters of the shoot commands: the session they run in.
 */
public class ThetaShootParameter {

    /**
     * The id returned in results.sessionId by camera.startSession.
     */
    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
