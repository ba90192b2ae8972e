/*
 * Presenter steps for naming a panorama, opening the hardware list and going on to capture.
 */
package com.gallanex.app.ricotheta.panorama;

public interface CreatePanoramaPresenter {
    void createPanorama(String name);
    void launchHardwareListActivity();
    void onCreatePanoramaSuccessful();
}
