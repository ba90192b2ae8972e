package com.gallanex.app.ricotheta.thetasession.model;

/**
 * Reply to camera.startSession and camera.closeSession; results (with the new session's id and
 * timeout in seconds) come only with a started session.
 */
public class ThetaSessionResponse {

    private String name;
    private String state;
    /**
     * Null in a camera.closeSession reply; check it before reading the session id.
     */
    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {
        private String sessionId;
        /**
         * In seconds; no getter reads it.
         */
        private int timeout;

        public String getSessionId() {
            return sessionId;
        }
    }
}
