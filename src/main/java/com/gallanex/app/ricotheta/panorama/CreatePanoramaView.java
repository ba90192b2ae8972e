/*
 * Screen actions the panorama presenter drives: open the camera with a name, close, show hardware.
 */
package com.gallanex.app.ricotheta.panorama;

public interface CreatePanoramaView {
    void launchThetaCamera(String name);
    void destroyActivity();
    void onHardwareListActivityLaunch();
}
