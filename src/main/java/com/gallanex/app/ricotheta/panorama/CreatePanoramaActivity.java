/*
 * Screen where the user names a new panorama before capture. It reads an optional album string
 * from the intent and generates a fresh picture GUID. Its clicks go through
 * CreatePanoramaPresenterImpl, which calls back into launchThetaCamera, destroyActivity or
 * onHardwareListActivityLaunch. Validating opens LivePreviewActivity with the album, GUID and
 * name, then closes this screen.
 */
package com.gallanex.app.ricotheta.panorama;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gallanex.app.camera360.R;
import com.gallanex.app.hardware.HardwareListActivity;

import java.util.UUID;

public class CreatePanoramaActivity extends Activity implements CreatePanoramaView, View.OnClickListener {

    private CreatePanoramaPresenter createPanoramaPresenter;
    private EditText editTextPanoramaName;
    private Button btnValidate;
    private TextView textBack,textHardware;

    /**
     * Replaced in every onCreate by a new upper-case random UUID, so each visit to this screen
     * gets its own picture id.
     */
    String pictureGuid = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    String  albumData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_panorama_creation_theta);

        // Without the ALBUM extra the album keeps its initial value and is still forwarded.
        if(getIntent().hasExtra("ALBUM")){
            albumData = getIntent().getStringExtra("ALBUM");
        }

        pictureGuid = UUID.randomUUID().toString().toUpperCase();

        initViews();
        // Created after initViews; the presenter keeps this activity as its view.
        createPanoramaPresenter = new CreatePanoramaPresenterImpl(this);
    }

    @Override
    public void launchThetaCamera(String panoramaName) {
        Intent thetaCamera = new Intent(this,LivePreviewActivity.class);
        // These are the three extras LivePreviewActivity reads. No connect extra is sent, so that
        // screen defaults to joining the camera's Wi-Fi.
        thetaCamera.putExtra("ALBUM",albumData);
        thetaCamera.putExtra("PICTURE_GUID",pictureGuid );
        thetaCamera.putExtra("PANORAMA_NAME", panoramaName );
        startActivity(thetaCamera);
    }

    @Override
    public void destroyActivity() {
        finish();
    }

    @Override
    public void onHardwareListActivityLaunch() {
        Intent i = new Intent(CreatePanoramaActivity.this, HardwareListActivity.class);
        startActivity(i);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.textHardwareBack:
                destroyActivity();
                break;
            case R.id.textHardwareLabel:
                createPanoramaPresenter.launchHardwareListActivity();
                break;
            case R.id.btnValidate:
                // The text is forwarded exactly as typed; nothing is checked here.
                String panoramaName = editTextPanoramaName.getText().toString();
                createPanoramaPresenter.createPanorama(panoramaName);
                break;
            default: break;
        }
    }

    private void initViews(){
        editTextPanoramaName = (EditText) findViewById(R.id.editPanoramaName);
        btnValidate = (Button) findViewById(R.id.btnValidate);
        textBack = (TextView) findViewById(R.id.textHardwareBack);
        textHardware = (TextView) findViewById(R.id.textHardwareLabel);

        btnValidate.setOnClickListener(this);
        textHardware.setOnClickListener(this);
        textBack.setOnClickListener(this);

    }
}
