package com.gallanex.app.ricotheta.connect.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP client of the camera's command API at the given address (host[:port]).
 */
public class HttpConnector {
    private String mIpAddress;
    private String mSessionId;

    public HttpConnector(String cameraIpAddress) {
        this.mIpAddress = cameraIpAddress;
    }

    public String getmSessionId() {
        return mSessionId;
    }

    /**
     * Starts a session and opens the camera's live preview in it: a multipart stream of JPEG frames.
     */
    public InputStream getLivePreview() throws IOException, JSONException {
        // Start a session; the preview runs in it
        JSONObject reply = new JSONObject(readText(execute(new JSONObject()
                .put("name", "camera.startSession")
                .put("parameters", new JSONObject()))));
        // Every call starts a new session and overwrites the id kept here.
        mSessionId = reply.getJSONObject("results").getString("sessionId");

        // The connection's stream is handed over unread; closing it is up to the caller.
        return execute(new JSONObject()
                .put("name", "camera._getLivePreview")
                .put("parameters", new JSONObject().put("sessionId", mSessionId))).getInputStream();
    }

    /**
     * The file's thumbnail, or null when the camera doesn't send one.
     */
    public Bitmap getThumb(String fileUri) {
        // Any failure gives null, the same as a reply that does not decode, so callers cannot tell
        // the two apart.
        try {
            HttpURLConnection connection = execute(new JSONObject()
                    .put("name", "camera.getImage")
                    .put("parameters", new JSONObject().put("fileUri", fileUri).put("_type", "thumb")));
            InputStream is = connection.getInputStream();
            Bitmap thumbnail = BitmapFactory.decodeStream(is);
            is.close();
            return thumbnail;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The whole file: its size goes to the listener first, then each chunk's size as it arrives.
     */
    public ImageData getImage(String fileUri, HttpDownloadListener listener) throws IOException, JSONException {
        HttpURLConnection connection = execute(new JSONObject()
                .put("name", "camera.getImage")
                .put("parameters", new JSONObject().put("fileUri", fileUri).put("_type", "full")));
        InputStream is = connection.getInputStream();
        // getContentLength is -1 when the reply has no length, and the listener then gets -1.
        listener.onTotalSize(connection.getContentLength());

        // The whole file is held in memory.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        // Each call reports the bytes of this chunk, at most 8192, not a running total.
        while ((length = is.read(buffer)) != -1) {
            data.write(buffer, 0, length);
            listener.onDataReceived(length);
        }
        is.close();
        return new ImageData(data.toByteArray());
    }

    /**
     * Posts one command to the camera; an error reply throws when its body is read.
     */
    private HttpURLConnection execute(JSONObject command) throws IOException {
        // Every command goes to the same endpoint; mIpAddress may carry a port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + mIpAddress + "/osc/commands/execute").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        // The request goes out when the reply is first read; a status of 400 or more makes
        // getInputStream throw IOException.
        OutputStream os = connection.getOutputStream();
        os.write(command.toString().getBytes("UTF-8"));
        os.close();
        return connection;
    }

    private String readText(HttpURLConnection connection) throws IOException {
        InputStream is = connection.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            text.write(buffer, 0, length);
        }
        is.close();
        // Decoded only after all bytes are in, so a multibyte character split between two reads
        // stays whole.
        return text.toString("UTF-8");
    }
}
