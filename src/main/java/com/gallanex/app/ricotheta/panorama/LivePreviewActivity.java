/*
 * Joins the camera's Wi-Fi network, shows its live MJPEG preview and hands a captured image on to
 * the preview screen. onCreate optionally calls connectTheta, which rewrites the saved Wi-Fi
 * networks so only the camera's is enabled. It then reads the album, picture GUID and panorama
 * name extras and starts the preview through ThetaLivePreviewPresenter. In the callbacks, a
 * preview stream enables the capture button, and the first capture result starts
 * PreviewCaptureActivity with the image and the three extras. Cancelling stops the preview, runs
 * disconnectTheta and closes the screen.
 */
package com.gallanex.app.ricotheta.panorama;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gallanex.app.camera360.R;
import com.gallanex.app.camera360.utils.MLog;
import com.gallanex.app.ricotheta.capture.PreviewCaptureActivity;
import com.gallanex.app.ricotheta.connect.view.MJpegInputStream;
import com.gallanex.app.ricotheta.connect.view.MJpegView;
import com.gallanex.app.ricotheta.thetalivepreview.ThetaCaptureView;
import com.gallanex.app.ricotheta.thetalivepreview.ThetaLivePreviewPresenter;
import com.gallanex.app.ricotheta.thetalivepreview.ThetaLivePreviewView;

import java.util.List;

public class LivePreviewActivity extends Activity implements View.OnClickListener,ThetaLivePreviewView,ThetaCaptureView {
    ImageButton buttonCapture;
    Button buttonCancel, buttonImport;
    TextView txtCameraStatus;
    ProgressBar progressBar;
    MJpegView mJpegView;
    ThetaLivePreviewPresenter thetaLivePreviewPresenter;
    /**
     * Kept only when the intent lacks PICTURE_GUID; CreatePanoramaActivity always sends one, and
     * it is forwarded unchanged to PreviewCaptureActivity.
     */
    String pictureGuid = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    String  albumData = "";
    /**
     * Stays null when the intent has no PANORAMA_NAME extra.
     */
    String panoramaName;

    /**
     * Set by the first OnCaptureResponse, so later responses cannot start a second preview screen
     * or call finish again.
     */
    boolean hasCaptured = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera_ricotheta);

        // Callers that have already joined the camera can pass connect=false; without the extra,
        // as from CreatePanoramaActivity, the Wi-Fi switch always runs.
        boolean shouldConnect = getIntent().getBooleanExtra("connect", true);
        if (shouldConnect) {
            connectTheta();
        }

        // Built after connectTheta has requested the camera network; the activity serves as both
        // the preview view and the capture view.
        thetaLivePreviewPresenter = new ThetaLivePreviewPresenter(this, this);

        if(getIntent().hasExtra("ALBUM")){
            albumData = getIntent().getStringExtra("ALBUM");
        }

        if(getIntent().hasExtra("PICTURE_GUID")){
            pictureGuid = getIntent().getStringExtra("PICTURE_GUID");
        }

        if(getIntent().hasExtra("PANORAMA_NAME")){
            panoramaName = getIntent().getStringExtra("PANORAMA_NAME");
        }

        buttonCapture = (ImageButton) findViewById(R.id.btn_capture);
        buttonCancel = (Button) findViewById(R.id.btn_cancel_capture);
        buttonImport = (Button) findViewById(R.id.button_import_capture);

        mJpegView = (MJpegView) findViewById(R.id.surfaceView);
        txtCameraStatus = (TextView) findViewById(R.id.txtCameraStatus);
        // This id comes from the Google Play services R class, not the app's own resources.
        progressBar = (ProgressBar) findViewById(com.google.android.gms.R.id.progressBar);

        buttonCapture.setOnClickListener(this);
        // Stays disabled until OnLivePreviewResponse receives a stream, so no capture can be
        // requested before the camera answers.
        buttonCapture.setEnabled(false);
        buttonCancel.setOnClickListener(this);
        buttonImport.setOnClickListener(this);
        txtCameraStatus.setText(getString(R.string.feed_connecting));

        // Runs last, so every view the presenter's callbacks touch is already bound.
        thetaLivePreviewPresenter.startLivePreview();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel_capture:
                // The stream is stopped before disconnectTheta removes the camera network it runs
                // over.
                thetaLivePreviewPresenter.stopLivePreview();
                disconnectTheta();
                finish();
                break;
            case R.id.btn_capture:
                thetaLivePreviewPresenter.onCapture();
                // The status text gives way to the progress bar; OnCaptureInProgess applies the
                // same state when the presenter reports progress.
                txtCameraStatus.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case R.id.button_import_capture:
                Toast.makeText(this, "No found import integration", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Acts only with Wi-Fi on; otherwise it turns the adapter on and may retry. Saved camera
     * entries are removed first. Then the scan results are searched for a THETAXS network whose
     * password is taken from its SSID. If one is found, it becomes the only enabled network and
     * the device reconnects to it.
     */
    public void connectTheta() {
        // open wifi for theta connection
        WifiManager wfm = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wfm.isWifiEnabled()) {
            // These values survive only when no scan result matches; the test on idPass below
            // relies on that to tell whether a camera was seen.
            String  idSSID = "test";
            String idPass = "pass";

            List<WifiConfiguration> mWifiConfigList = wfm.getConfiguredNetworks();

            for (WifiConfiguration w : mWifiConfigList) {
                // remove any ricoh cameras to prevent prevent duplicate and outdated network adapter
                if (w.SSID.startsWith("\"THETAXS")) {
                    wfm.removeNetwork(w.networkId);
                }
            }
            /*force commit*/
            wfm.saveConfiguration();

            /* start scanning*/
            wfm.startScan();
            // make wifi scan
            List<ScanResult> scanResults = wfm.getScanResults();

            // scanResults contains nearby router list
            for (ScanResult r : scanResults) {
                // When several cameras are in range, the last match wins. The password is the
                // eight characters after the seven-letter THETAXS prefix, so the SSID needs at
                // least fifteen characters: THETAXS12345678ABC gives 12345678.
                if (r.SSID.startsWith("THETAXS")) {
                    idSSID = r.SSID;
                    idPass = r.SSID.substring(7, 15);
                }
            }

            // Still equal to its initial value means no camera network was found, so the device's
            // networks are left untouched.
            if (idPass.equalsIgnoreCase("pass")) {
                // currently not connecting to ricoh camera
            } else {
                // found connection
                WifiConfiguration wfc = new WifiConfiguration();
                // Quotes mark the SSID and key as plain text rather than hex.
                wfc.SSID = "\"" + idSSID + "\"";
                wfc.status = WifiConfiguration.Status.DISABLED;
                // A high priority favours this entry when the system chooses among saved networks.
                wfc.priority = 4000;

                // Both WPA versions and both ciphers are allowed, so the entry matches whichever
                // the camera offers.
                wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wfc.preSharedKey = "\"".concat(idPass).concat("\"");

                // addNetwork returns the new entry's id, or -1 if the system rejects the
                // configuration.
                int netId = wfm.addNetwork(wfc);
                wfm.disconnect();

                // Every saved network is disabled, the new one included, so the device cannot fall
                // back to another access point; enableNetwork with true then re-enables only the
                // camera's.
                for (WifiConfiguration mConfiguration : wfm.getConfiguredNetworks()) {
                    wfm.disableNetwork(mConfiguration.networkId);
                }

                wfm.enableNetwork(netId, true);
                wfm.saveConfiguration();
                wfm.reconnect();
            }

        } else { // Wi-Fi adapter is OFF

            // Turn the Wi-Fi adapter on for reconnect
            wfm.setWifiEnabled(true);

            // switching WIFI state require permission change wifi state (See:AndroidManifest.xml)
            int checkSelfPermissionResult = ContextCompat.checkSelfPermission(this, "android.permission.CHANGE_WIFI_STATE");
            // Enabling is asynchronous: this recurses only once the adapter reports on, else the
            // camera is not joined this time.
            if (PackageManager.PERMISSION_GRANTED == checkSelfPermissionResult && wfm.isWifiEnabled()) {
                //already granted
                connectTheta();
            }
        }
    }

    /**
     * Undoes connectTheta: drops the current link, re-enables every saved network, removes the
     * camera entries, saves, and reconnects to whatever the system then picks.
     */
    public void disconnectTheta() {

        WifiManager wfm = (WifiManager) getSystemService(WIFI_SERVICE);
        wfm.disconnect();

        List<WifiConfiguration> wifiConfigList = wfm.getConfiguredNetworks();

        for (WifiConfiguration w : wifiConfigList) {

            // With false, the other networks stay enabled, so all saved entries become candidates
            // again; camera entries are enabled here and then removed just below.
            wfm.enableNetwork(w.networkId, false);

            if (w.SSID.startsWith("\"THETAXS")) {
                wfm.removeNetwork(w.networkId);
            }

        }
        wfm.saveConfiguration();
        wfm.reconnect();
    }

    @Override
    public void OnLivePreviewResponse(MJpegInputStream inputStream) {
        txtCameraStatus.setText(getString(R.string.feed_connected));
        buttonCapture.setEnabled(true);
        MLog.e("OnLivePreviewResponse :"+inputStream.toString());

        mJpegView.setSource(inputStream);
    }

    @Override
    public void OnLivewPreviewFailed() {
        // Only the status text changes; capture stays disabled unless a stream arrived earlier.
        txtCameraStatus.setText(getString(R.string.not_connected));
    }

    @Override
    public void OnCaptureInProgess() {
        txtCameraStatus.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        MLog.e("OnCaptureInProgess");
    }

    @Override
    public void OnCaptureFinish() {
        MLog.e("OnCaptureFinis");
    }

    @Override
    public void OnCaptureResponse(String fileUri,byte[] imageBytes) {
        if(!hasCaptured) {
            hasCaptured = true;
            // toString on a byte array logs its type and identity hash, not the image contents.
            MLog.e("OnCaptureResponse :" + imageBytes.toString());
            Intent intent = new Intent(LivePreviewActivity.this, PreviewCaptureActivity.class);
            // The whole image travels as an intent extra, together with the album, GUID and
            // panorama name received from CreatePanoramaActivity.
            intent.putExtra("IMAGE", imageBytes);
            intent.putExtra("fileUri", fileUri);
            intent.putExtra("ALBUM",albumData);
            intent.putExtra("PICTURE_GUID", pictureGuid);
            intent.putExtra("PANORAMA_NAME", panoramaName);
            startActivity(intent);
            // Finishing takes this screen off the back stack, so going back from the preview skips
            // the live view.
            finish();
        }
    }

    @Override
    public void OnCaptureFailed(String failedMessage) {
        MLog.e("OnCaptureFailed :"+failedMessage);
        Toast.makeText(this,"Failed to capture theta 360 photo. Try again.",Toast.LENGTH_LONG).show();
    }
}
