package com.gallanex.app.ricotheta.thetashoot.model;

/**
 * Reply to camera.takePicture, camera._startCapture and camera._stopCapture: state "done" with
 * the shot's file URI in results, or "inProgress" with the command id and its progress.
 */
public class ThetaShootResponse {

    private String name;
    private String state;
    private String id;
    private Results results;
    private ThetaProgress progress;

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getId() {
        return id;
    }

    public Results getResults() {
        return results;
    }

    public ThetaProgress getProgress() {
        return progress;
    }

    public static class Results {
        private String fileUri;

        public String getFileUri() {
            return fileUri;
        }
    }
}
