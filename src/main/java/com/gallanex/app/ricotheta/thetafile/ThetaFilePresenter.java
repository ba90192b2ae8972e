/*
 * Starts a background thumbnail download for one file. Results reach the view given at
 * construction through the task's callbacks.
 */
package com.gallanex.app.ricotheta.thetafile;

import com.gallanex.app.ricotheta.core.ThetaPresenter;
import com.gallanex.app.ricotheta.core.ThetaView;
import com.gallanex.app.ricotheta.thetalivepreview.ThetaFileThumbnailTask;

public class ThetaFilePresenter extends ThetaPresenter {

    /**
     * Fallback camera address, used when the theta.ip system property is not set.
     */
    private static final String ipAddress = "192.168.1.1";

    private ThetaFileInteractor thetaFileInteractor;

    private ThetaFileThumbnailTask thetaFileThumbnailTask;

    public ThetaFilePresenter(ThetaView view){

        this.thetaView = view;
        this.thetaFileInteractor = new ThetaFileInteractor();

    }

    public void onGetFileImage(String fileUri){

        this.thetaFileThumbnailTask = new ThetaFileThumbnailTask(fileUri, this.thetaView);
        // A new task is made for each call, because an AsyncTask runs only once. The address
        // arrives as strings[0] in doInBackground.
        this.thetaFileThumbnailTask.execute(System.getProperty("theta.ip", ipAddress));
    }
}
