/*
 * Opens the camera's live preview stream in the background, retrying on failure. It then tells the
 * view that the stream is ready or has failed, and drops the view afterwards. The session id from
 * a successful connection is kept so it can be used later.
 */
package com.gallanex.app.ricotheta.thetafile;

import android.os.AsyncTask;

import com.gallanex.app.camera360.utils.MLog;
import com.gallanex.app.ricotheta.connect.network.HttpConnector;
import com.gallanex.app.ricotheta.connect.view.MJpegInputStream;
import com.gallanex.app.ricotheta.core.ThetaAction;
import com.gallanex.app.ricotheta.core.ThetaView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class ThetaLivePreviewAsyncTask extends AsyncTask<String, String, MJpegInputStream> {

    /**
     * Written on the background thread by a successful connection. It stays null until then.
     */
    private String sessionId;
    private ThetaView thetaView;

    public ThetaLivePreviewAsyncTask(ThetaView thetaView) {
        this.thetaView = thetaView;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    protected MJpegInputStream doInBackground(String... strings) {

        MJpegInputStream mjis = null;

        // Makes up to 20 attempts, 500 ms apart, so the task gives up after roughly 10 seconds,
        // or when it is cancelled. Setting i to 20 ends the loop after the first success.
        for(int i=0; i<20 && !isCancelled(); i++) {
            try {
                HttpConnector camera = new HttpConnector(strings[0]);
                InputStream is = camera.getLivePreview();
                // Read just after the stream opens, so the session id belongs to the connection
                // that succeeded.
                this.sessionId = camera.getmSessionId();

                mjis = new MJpegInputStream(is);

                i = 20;

            } catch (IOException io) {

                try {

                    Thread.sleep(500);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {

                try {

                    Thread.sleep(500);

                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

            }
        }

        // Null when all 20 attempts fail or when the task is cancelled before any attempt
        // succeeds.
        return mjis;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.thetaView.onRicoThetaStartProgess();
    }

    @Override
    protected void onPostExecute(MJpegInputStream result) {

        // A null result means no connection was made, and it is reported as a LIVE_PREVIEW
        // failure.
        if(result != null){

            MLog.d("onPostExecute success");

            this.thetaView.onRicoThetaResponse(ThetaAction.LIVE_PREVIEW, result);
            this.thetaView.onRicoThetaEndProgress();

        }else{

            this.thetaView.onRicoThetaFailed(ThetaAction.LIVE_PREVIEW, "Failed to connect to Theta 360 Camera.");
            this.thetaView.onRicoThetaEndProgress();

            MLog.d("onPostExecute failed");

        }
        // The task stops holding the view once it has reported. It runs only once, so the
        // reference is not needed again.
        this.thetaView = null;
    }
}
