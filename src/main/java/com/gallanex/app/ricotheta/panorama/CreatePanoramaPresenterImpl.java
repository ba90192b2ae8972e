/*
 * Passes the activity's clicks back to it: a panorama name is stored, then the camera screen is
 * opened with it and the current screen closed. Each step does nothing if the view is null.
 */
package com.gallanex.app.ricotheta.panorama;

public class CreatePanoramaPresenterImpl implements CreatePanoramaPresenter{
    private CreatePanoramaView createPanoramaView;
    private String panoramaName;

    public CreatePanoramaPresenterImpl(CreatePanoramaView pCreatePanoramaView){
        this.createPanoramaView = pCreatePanoramaView;
    }


    @Override
    public void createPanorama(String panoramaName) {
        if(createPanoramaView != null){
            //TODO check field and request actions
            this.panoramaName = panoramaName;

            // Relies on panoramaName being stored just above, since the success step reads the
            // field.
            onCreatePanoramaSuccessful();
        }
    }

    @Override
    public void onCreatePanoramaSuccessful() {
        if(createPanoramaView != null){
            createPanoramaView.launchThetaCamera(panoramaName);
            createPanoramaView.destroyActivity();
        }
    }

    @Override
    public void launchHardwareListActivity() {
        if(createPanoramaView != null){
            createPanoramaView.onHardwareListActivityLaunch();
        }
    }
}
