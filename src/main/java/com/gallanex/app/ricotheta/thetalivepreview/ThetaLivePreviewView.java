/*
 * Receives the opened live-preview stream, or a signal that connecting failed.
 */
package com.gallanex.app.ricotheta.thetalivepreview;

import com.gallanex.app.ricotheta.connect.view.MJpegInputStream;

public interface ThetaLivePreviewView {
    public void OnLivePreviewResponse(MJpegInputStream mJpegInputStream);
    public void OnLivewPreviewFailed();
}
