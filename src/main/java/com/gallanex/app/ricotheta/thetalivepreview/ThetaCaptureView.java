/*
 * Receives the progress and result of a capture: the in-progress mark, the image bytes with their
 * file URI, a failure message, and the finish mark.
 */
package com.gallanex.app.ricotheta.thetalivepreview;

public interface ThetaCaptureView {
    public void OnCaptureResponse(String fileUri, byte[] imageBytes);
    public void OnCaptureFinish();
    public void OnCaptureInProgess();
    public void OnCaptureFailed(String failedMessage);
}
