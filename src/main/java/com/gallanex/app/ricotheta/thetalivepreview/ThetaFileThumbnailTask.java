/*
 * Downloads one file's thumbnail as a bitmap on a background thread and re-encodes it as JPEG
 * bytes. The view receives the bytes as a GET_FILE response, or a GET_FILE failure when no bitmap
 * came back. Progress starts before the download and ends after either outcome.
 */
package com.gallanex.app.ricotheta.thetalivepreview;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.gallanex.app.ricotheta.connect.network.HttpConnector;
import com.gallanex.app.ricotheta.core.ThetaAction;
import com.gallanex.app.ricotheta.core.ThetaView;

import java.io.ByteArrayOutputStream;

public class ThetaFileThumbnailTask extends AsyncTask<String, String, byte[]> {

    ThetaView thetaView;
    String fileUri;

    public ThetaFileThumbnailTask(String fileUri, ThetaView thetaView)
    {
        this.thetaView = thetaView;
        this.fileUri = fileUri;
    }

    @Override
    protected byte[] doInBackground(String... strings) {

        // The camera address comes in as the single execute argument.
        HttpConnector camera = new HttpConnector(strings[0]);
        Bitmap bmp = camera.getThumb(fileUri);

        byte[] byteArray = null;

        // If no bitmap came back, byteArray stays null, and onPostExecute reports that as a
        // failure.
        if(bmp != null) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 keeps the re-encode as close to the bitmap as JPEG allows.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byteArray = stream.toByteArray();

        }

        return byteArray;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.thetaView.onRicoThetaStartProgess();
    }

    @Override
    protected void onPostExecute(byte[] imageBytes) {
        super.onPostExecute(imageBytes);

        if(imageBytes == null){

            this.thetaView.onRicoThetaFailed(ThetaAction.GET_FILE, "failed to get file");

        }else{

            this.thetaView.onRicoThetaResponse(ThetaAction.GET_FILE, imageBytes);

        }

        // Runs on both outcomes, so each start of progress is matched by an end.
        this.thetaView.onRicoThetaEndProgress();
    }
}
