/*
 * Shows a 360 photo from the camera and lets the user keep it or discard it. When displayBitmap is
 * called, processPhoto reads the intent extras, shows the small preview bytes at once, and starts
 * LoadPhotoTask. That task downloads the full image over HTTP from the camera's address, then
 * swaps it in and shows the Use and Cancel buttons. Use writes the full JPEG and a thumbnail to
 * external storage and inserts a database row, with coordinates if a location fix exists. It then
 * restores Wi-Fi and opens the album's pictures screen. Location updates from Google Play services
 * run between onResume and onPause.
 */
package com.gallanex.app.ricotheta.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallanex.app.camera360.Album;
import com.gallanex.app.camera360.MainActivity;
import com.gallanex.app.camera360.MyDB;
import com.gallanex.app.camera360.PicturesActivity;
import com.gallanex.app.camera360.R;
import com.gallanex.app.ricotheta.connect.glview.GLPhotoView;
import com.gallanex.app.ricotheta.connect.model.Photo;
import com.gallanex.app.ricotheta.connect.model.RotateInertia;
import com.gallanex.app.ricotheta.connect.network.HttpConnector;
import com.gallanex.app.ricotheta.connect.network.HttpDownloadListener;
import com.gallanex.app.ricotheta.connect.network.ImageData;
import com.gallanex.app.ricotheta.panorama.LivePreviewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PreviewCaptureActivity extends Activity implements PreviewCaptureView, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Intent extra key for the small preview image bytes read in processPhoto.
     */
    private static final String IMAGE = "IMAGE";
    /**
     * Decoded only once, for the first texture shown before the download ends.
     */
    private byte[] byteArrayImage;
    /**
     * Raw bytes of the downloaded full image, written unchanged as the full-size file on Use; null
     * until a download returns data.
     */
    private byte[] fullImageData;

    private PreviewCapturePresenter previewCapturePresenter;
    private Button btnUse;
    private Button btnCancel;
    /**
     * Overwritten in processPhoto from the PICTURE_GUID extra. It prefixes both saved file names,
     * keys the database row, and is passed back on Cancel.
     */
    private String pictureGuid = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    /**
     * Overwritten from the PANORAMA_NAME extra; when it is empty, the database row is named New
     * panorama.
     */
    private String panoramaName = "";

    /**
     * Camera-side id of the image to download, taken from the fileUri extra.
     */
    private String fileUri = "";

    public static final String TAG = PreviewCaptureActivity.class.getSimpleName();
    private GLPhotoView imagePreview;
    private RotateInertia mRotateInertia = RotateInertia.INERTIA_0;
    private Photo mTexture = null;
    private ProgressBar progressBar;
    private LinearLayout linearLayoutButtonsPreview;
    /**
     * Built from the ALBUM extra; its GUID and name go into the database row and the pictures
     * screen extras.
     */
    private Album album;

    /**
     * Full decoded image, set in onPostExecute and recycled on Use once the thumbnail has been
     * drawn from it.
     */
    Bitmap bitmap;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest fix from onConnected or onLocationChanged; while it is null, the row is saved without
     * coordinates.
     */
    private Location mLocation;

    /**
     * Request code for Play services error resolution.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private LocationRequest mLocationRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_preview_capture_theta);
        initViews();
        // Connected in onResume and disconnected in onPause, so location callbacks come only while
        // the activity is in the foreground.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Used in onConnected only when there is no last known location; updates then continue
        // until onPause removes them.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000)        // 10 seconds, in milliseconds
                .setFastestInterval(1 * 1000); // 1 second, in milliseconds

        // Created after initViews, so any call it makes back into this view finds the widgets set.
        previewCapturePresenter = new PreviewCapturePresenterImpl(this);
        previewCapturePresenter.onCreate();


    }

    @Override
    protected void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop location updates and disconnect from location services.
        if (mGoogleApiClient.isConnected()) {
            // Updates are requested only from onConnected, so an unconnected client has none
            // registered to remove.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void displayBitmap() {

        processPhoto();

    }

    @Override
    public void destroyActivity() {
        this.finish();
    }

    @Override
    public void onPreviewImageUse() {
        // The presenter save runs before the files are written; a failure below is told to the
        // user, and the activity stays open.
        previewCapturePresenter.doImageSave();
        try {

            //Save full sized image
            String fileName = String.format("%s.orig%d.jpg", pictureGuid, 1);
            FileOutputStream outStream = new FileOutputStream(getFilePath(fileName));
            try {
                // The downloaded bytes are written as they are, not re-encoded from the bitmap.
                outStream.write(fullImageData);
            } finally {
                outStream.close();
            }

            //Save thumbnail sized image
            Bitmap thumbBitmap = resizeBitmap(bitmap, 300, 150);
            bitmap.recycle();
            String fileThumb = String.format("%s.thumb21.jpg", pictureGuid);
            saveImageFile(thumbBitmap, fileThumb);
            thumbBitmap.recycle();

            //Save picture in DB
            MyDB dba = new MyDB(this);
            dba.open(true);
            try {
                // Both insertPicture calls pass the same name, album and remaining values; the
                // second one adds the latitude and longitude from the stored fix.
                if (mLocation == null) {
                    dba.insertPicture("PICTURE",
                            pictureGuid, album.getAlbumGuid(), (panoramaName.length() > 0 ? panoramaName : "New panorama"),
                            "", 360.0, 180.0, 1, 0,
                            true);
                } else {
                    dba.insertPicture("PICTURE",
                            pictureGuid, album.getAlbumGuid(), (panoramaName.length() > 0 ? panoramaName : "New panorama"),
                            "", mLocation.getLatitude(), mLocation.getLongitude(), 360.0, 180.0, 1, 0,
                            true);
                }
            } finally {
                dba.close();
            }
            // Runs after the row is written and the database is closed.
            MainActivity.getMyActivity().refreshLists();

            // Restore the Wi-Fi network
            disconnectTheta();


            Intent launcher = new Intent(this, PicturesActivity.class);
            // NEW_TASK with CLEAR_TOP removes any activities above an existing pictures screen in
            // the task before showing it.
            launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


            launcher.putExtra("id", album.getAlbumGuid());
            launcher.putExtra("name", album.getName());
            startActivity(launcher);

            //Close current activity (preview of image)
            destroyActivity();

            Toast.makeText(this,"Successfully saved!", Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            // Any exception from the steps above lands here, including the RuntimeException from
            // saveImageFile. Steps already done, such as files already written, are not undone,
            // and the activity stays open.
            e.printStackTrace();
            Toast.makeText(this, "Failed to save the theta 360 photo. Try again.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Drops the current Wi-Fi link and re-enables every saved network without disabling the
     * others. It deletes saved networks whose SSID starts with THETAXS, saves the list and
     * reconnects. The check includes a leading quote because Android stores named SSIDs inside
     * quotes.
     */
    public void disconnectTheta() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiManager.disconnect();

        for (WifiConfiguration w : wifiManager.getConfiguredNetworks()) {
            wifiManager.enableNetwork(w.networkId, false);
            if (w.SSID.startsWith("\"THETAXS")) {
                wifiManager.removeNetwork(w.networkId);
            }
        }
        wifiManager.saveConfiguration();

        wifiManager.reconnect();
    }

    /**
     * Writes bmp as a JPEG at quality 90. The stream is closed even if compressing or flushing
     * fails.
     */
    public void saveImageFile(Bitmap bmp, String filename) {
        try {
            File file = new File(getFilePath(filename));
            FileOutputStream out = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // the save that called it stops and says so
            throw new RuntimeException(e);
        }
    }

    /**
     * Scales the source to the target width while keeping its aspect ratio, or to the target
     * height when the source is taller than it is wide. Example: 5376 by 2688 at 300 by 150 gives
     * 300 by 150. A 1000 by 2000 source gives 75 by 150.
     */
    public Bitmap resizeBitmap(Bitmap source, int new_w, int new_h) {

        int original_w = source.getWidth();
        int original_h = source.getHeight();

        Paint paint = new Paint();
        // Filtering smooths the downscaled pixels instead of taking the nearest one.
        paint.setFilterBitmap(true);

        int w = new_w;
        // Integer division truncates: a 1000 by 333 source at width 300 gives h = 99900 / 1000 =
        // 99.
        int h = (original_h * new_w) / original_w;

        if (original_w < original_h) {
            w = (original_w * new_h) / original_h;
            h = new_h;
        }

        Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);

        // The whole source is drawn into the whole destination, so w and h alone set the scale.
        Rect rectSrc = new Rect(0, 0, original_w, original_h);
        Rect rectDst = new Rect(0, 0, w, h);

        canvas.drawBitmap(source, rectSrc, rectDst, paint);

        return dest;
    }

    private String getFilePath(String fileName) {
        // FileOutputStream does not create directories, so this folder must already exist for the
        // writes to succeed.
        String directory = Environment.getExternalStorageDirectory() + "/Vieweet/";
        return String.format("%s/%s", directory, fileName);
    }

    @Override
    public void onPreviewImageCancel() {
        Intent launcher = new Intent(this, LivePreviewActivity.class);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Album, GUID and name go back unchanged, so the next shot reuses them.
        launcher.putExtra("ALBUM", getIntent().getStringExtra("ALBUM"));
        launcher.putExtra("PICTURE_GUID", pictureGuid);
        launcher.putExtra("PANORAMA_NAME", panoramaName);
        launcher.putExtra("connect",false);//Don't connect to theta,we are already connected
        startActivity(launcher);
        destroyActivity();
    }

    @Override
    public void onClick(View v) {
        // Both buttons are handled by the presenter, not acted on here.
        switch (v.getId()) {
            case R.id.btnUsePreview:
                previewCapturePresenter.usePreviewImage();
                break;
            case R.id.btnCancelPreview:
                previewCapturePresenter.cancelPreviewImage();
                break;
        }
    }

    private void initViews() {
        btnUse = (Button) findViewById(R.id.btnUsePreview);
        btnCancel = (Button) findViewById(R.id.btnCancelPreview);
        imagePreview = (GLPhotoView) findViewById(R.id.thetaCapturePreview);
        progressBar = (ProgressBar) findViewById(R.id.loading_photo_progress_bar);
        linearLayoutButtonsPreview= (LinearLayout) findViewById(R.id.linearLayoutButtonsPreview);
        btnUse.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private void processPhoto() {

        // The preview bytes must decode to a bitmap, because the cast below needs a
        // BitmapDrawable.
        byteArrayImage = getIntent().getByteArrayExtra(IMAGE);

        fileUri = getIntent().getStringExtra("fileUri");
        pictureGuid = getIntent().getStringExtra("PICTURE_GUID");
        panoramaName = getIntent().getStringExtra("PANORAMA_NAME");
        album = new Album(getIntent().getStringExtra("ALBUM"));

        Drawable drawable = BitmapDrawable.createFromStream(new ByteArrayInputStream(byteArrayImage), null);

        // The small preview shows right away, and onPostExecute later replaces it with the full
        // image.
        imagePreview.setTexture(new Photo(((BitmapDrawable) drawable).getBitmap()));
        imagePreview.setmRotateInertia(mRotateInertia);

        // A theta.ip system property overrides the camera address; otherwise the string resource
        // is used.
        new LoadPhotoTask(System.getProperty("theta.ip", getString(R.string.theta_ip_address)), fileUri).execute();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Location services connected.");

        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        // With no cached fix, updates are requested and later arrive in onLocationChanged; an
        // existing fix is only logged here.
        if (location == null) {

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
        else {
            handleNewLocation(location);
        }
        // Stays null when no last location exists until onLocationChanged stores an update.
        mLocation = location;
    }


    /**
     * Only logs the fix; callers store it in mLocation themselves.
     */
    private void handleNewLocation(Location location) {
        Log.d(TAG, location.toString());
    }


    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Location services suspended. Please reconnect.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, try sending an Intent to start a Google Play services activity that can resolve error.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);

            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        handleNewLocation(location);
        // Each update replaces the stored fix, so Use saves the latest one received.
        mLocation = location;
    }


    /**
     * Downloads the full image from the camera on a background thread and reports percent progress
     * to the bar. It then shows the image, or leaves only Cancel usable.
     */
    private class LoadPhotoTask extends AsyncTask<Void, Object, ImageData> {

        private String cameraIpAddress;
        private String fileId;

        /**
         * Both are written from the download listener; while fileSize is zero, no percentage is
         * published.
         */
        private long fileSize;
        private long receivedDataSize = 0;

        public LoadPhotoTask(String cameraIpAddress, String fileId) {
            this.cameraIpAddress = cameraIpAddress;
            this.fileId = fileId;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ImageData doInBackground(Void... params) {
            try {
                // Progress values are either Integer percentages or String messages, and
                // onProgressUpdate acts only on the Integers.
                publishProgress("start to download image" + fileId);

                HttpConnector camera = new HttpConnector(cameraIpAddress);
                ImageData image = camera.getImage(fileId,
                        new HttpDownloadListener() {

                            @Override
                            public void onTotalSize(long totalSize) {
                                fileSize = totalSize;
                            }

                            @Override
                            public void onDataReceived(int size) {
                                receivedDataSize += size;
                                if (fileSize != 0) {
                                    // Example: 1,500,000 of 6,000,000 bytes gives 150,000,000 /
                                    // 6,000,000 = 25. The product is computed in long, so large
                                    // files do not overflow int.
                                    int progressPercentage = (int) (receivedDataSize * 100 / fileSize);
                                    publishProgress(progressPercentage);
                                }
                            }
                        });

                publishProgress("finish to download");
                return image;
            } catch (Throwable throwable) {
                // Any Throwable, including an Error, ends with null. Its stack trace is published
                // as a String that onProgressUpdate ignores.
                String errorLog = Log.getStackTraceString(throwable);
                publishProgress(errorLog);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            for (Object param : values) {
                if (param instanceof Integer) {
                    progressBar.setProgress((int) param);
                } else if (param instanceof String) {
                }
            }
        }

        @Override
        protected void onPostExecute(ImageData imageData) {
            if (imageData != null) {
                fullImageData = imageData.getRawData();
                // If the raw data is null, the bar stays visible and the buttons stay hidden.
                if (fullImageData != null) {
                    // decode the image here
                    bitmap = BitmapFactory.decodeByteArray(fullImageData, 0, fullImageData.length);
                    progressBar.setVisibility(View.GONE);
                    linearLayoutButtonsPreview.setVisibility(View.VISIBLE);
                    // decodeByteArray returns null when it cannot decode the data; the preview
                    // texture then stays as it was.
                    if (bitmap == null) {
                        Toast.makeText(PreviewCaptureActivity.this, "WARNING: You don't have enough storage space.", Toast.LENGTH_LONG).show();
                    } else {
                        // Yaw, pitch and roll from the downloaded data go with the bitmap into the
                        // texture.
                        Double yaw = imageData.getYaw();
                        Double pitch = imageData.getPitch();
                        Double roll = imageData.getRoll();

                        mTexture = new Photo(bitmap, yaw, pitch, roll);

                        if (imagePreview != null) {
                            imagePreview.setTexture(mTexture);
                        }
                    }
                }
            } else {
                // The download failed: only Cancel is left, to go back to the camera and shoot again.
                progressBar.setVisibility(View.GONE);
                btnUse.setEnabled(false);
                linearLayoutButtonsPreview.setVisibility(View.VISIBLE);
                Toast.makeText(PreviewCaptureActivity.this, "Failed to download the theta 360 photo. Try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
