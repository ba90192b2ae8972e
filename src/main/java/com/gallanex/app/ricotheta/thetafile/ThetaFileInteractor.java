/*
 * Builds a camera.getImage command that asks for a file's thumbnail and queues it on the shared
 * API client, with the reply going to the given callback. A separate helper streams a response
 * body into a fixed file on external storage.
 */
package com.gallanex.app.ricotheta.thetafile;

import android.os.Environment;

import com.gallanex.app.ricotheta.core.network.ThetaAPIConnect;
import com.gallanex.app.ricotheta.core.network.ThetaAPIResponseCallback;
import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;
import com.gallanex.app.ricotheta.thetafile.model.ThetaFileParameter;
import com.gallanex.app.ricotheta.thetafile.model.ThetaFileRequest;
import com.squareup.okhttp.ResponseBody;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThetaFileInteractor {

    /**
     * The command name sent in the request's name field.
     */
    private static final String camera_getImage = "camera.getImage";
    /**
     * Each save writes to this same name, so a new save replaces the file left by the one before.
     */
    private static String defaultFileName = "fileImage_temp.jpeg";

    public void onGetFileImageThumbnail(String fileUri, final OnThetaResponseCallback<ResponseBody> callback){

        ThetaFileParameter parameter = new ThetaFileParameter();
        parameter.setFileUri(fileUri);
        // The "thumb" type asks for the thumbnail, not the full image.
        parameter.set_type("thumb");

        ThetaFileRequest thetaFileRequest = new ThetaFileRequest();
        thetaFileRequest.setName(camera_getImage);
        thetaFileRequest.setParameters(parameter);

        // Asynchronous. The raw response body goes to the callback without being parsed.
        ThetaAPIConnect.getInstance().getThetaAPIInterface().get_file(thetaFileRequest)
                .enqueue(new ThetaAPIResponseCallback<ResponseBody>(callback));
    }

    /**
     * Copies the whole body to external storage in 1024-byte chunks.
     */
    public File saveBinaryDataToFile(ResponseBody response){
        File rootFolder = Environment.getExternalStorageDirectory();
        File fileImagePath = new File(rootFolder, defaultFileName);

        // Try-with-resources closes both the response body and the output stream, even when the
        // copy fails.
        try (ResponseBody body = response;
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fileImagePath))) {

            long size = 0;
            byte[] buff = new byte[1024];
            int readlen = 0;
            while ((readlen = response.byteStream().read(buff)) != -1) {
                size += readlen;
                bufferedOutputStream.write(buff, 0, readlen);
            }
            bufferedOutputStream.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileImagePath;
    }
}
