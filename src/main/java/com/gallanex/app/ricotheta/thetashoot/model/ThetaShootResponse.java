package com.gallanex.app.ricotheta.thetashoot.model;

/**
 * Reply to camera.takePicture, camera._startCapture and camera._stopCapture: state "done" with
 * the shot's file URI in results, or "inProgress" with the command id and its progress.
 */
public class ThetaShootResponse {

    private String name;
    private String state;
    private String id;
    /**
     * Filled only when state is "done"; while "inProgress", read id and progress instead.
     */
    private Results results;
    private ThetaProgress progress;

    public String getState() {
        return state;
    }

    public Results getResults() {
        return results;
    }

    public static class Results {
        private String fileUri;

        public String getFileUri() {
            return fileUri;
        }
    }
}
