/*
 * Runs a guided capture of a set of photos. The user first types a name, then the accelerometer
 * moves level guides over the camera preview and triggers a shot once the device is held level for
 * several seconds. Each JPEG is saved with a preview and a thumbnail and shown for accept or
 * cancel. Accepted shots count toward minShot, after which one database record is inserted.
 * switchLayout moves between the name, capture, validate and help panels and records the mode in
 * layoutMode. The sensor and camera callbacks read that mode together with the shared fields
 * countShot, pictureGuid, lockShoot and isAutoFocusStarted. The rotation vector sensor measures
 * the heading from the previous shot, and the fused location, when known at connection time, is
 * stored with the record.
 */
package com.gallanex.app.camera360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallanex.app.hardware.HardwareListActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The activity itself is the listener registered for touches, both sensors, the location client
 * callbacks and location updates, so every callback runs on this one instance and shares its
 * fields.
 */
public class CameraManager extends Activity implements OnTouchListener, SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    int transformMode;
    public static final String TAG1 = CameraManager.class.getSimpleName();
    /**
     * Read from the default display in onCreate and used for the guide offsets, the decode
     * sampling in createImages and the preview canvas size.
     */
    int screenHeight, screenWidth;
    CameraSurface preview;
    RelativeLayout topBar;
    RelativeLayout bottomBar;
    RelativeLayout captureBar;
    RelativeLayout layoutName;
    ImageButton btnCapture;
    Button btnCancel, btnValidate, btnValidateName, btnInfoNav, btnSize;
    ImageView lastImage, guideH, guideV, captureCenter, captureCount, rotateHelpImage;
    Bitmap[] bufferFrame;
    EditText txtName;
    TextView lblTitle;
    TextView lblSize;
    RelativeLayout.LayoutParams guideVParams, guideHParams;
    Album album;
    // GESTION DU NIVEAU
    private static final String TAG = "CameraDemo";
    /**
     * Low-pass weight: each accelerometer axis becomes half the new reading plus half the previous
     * smoothed value, so a previous 2.0 and a new reading of 0.0 give 1.0.
     */
    private final float kFilteringFactor = .5f;
    /**
     * Smoothed accelerometer values per axis, kept between events by the filter in
     * onSensorChanged.
     */
    float[] accel = new float[]{0, 0, 0};
    private SensorManager mSensorManager;
    private SensorEventListener acceleratorEventListener;
    private SensorEventListener gyroscopeEventListener;
    /**
     * Written by getRotationMatrixFromVector on each rotation vector event and then remapped into
     * remappedRotationMatrix before the orientation angles are read.
     */
    private final float[] mRotationMatrix = new float[16];
    private final float[] remappedRotationMatrix = new float[16];

    /**
     * Azimuth, pitch and roll in radians as filled by SensorManager.getOrientation, converted to
     * degrees in onSensorChanged.
     */
    private float[] orientationVals = new float[3];

    int numCaptures;
    /**
     * Millisecond timestamps where 0 means not started: lastFixPosition marks when the device
     * first became level, and lastBip marks the last countdown beep.
     */
    long lastFixPosition, lastBip;
    /**
     * Plays a system sound effect at the moment the shutter fires.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
        }
    };
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };
    /**
     * Receives the JPEG from takePicture. It writes the bytes unchanged, then builds the preview
     * and thumbnail, then advances to validation. Any exception or OutOfMemoryError goes to
     * onImageFailed, which leaves countShot unchanged, so the retry reuses and overwrites the same
     * file number.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data == null) {
                onImageFailed();
            } else {
                try {
                    // écrire l'image originale telle que reçue de la caméra
                    String fileName = String.format("%s.orig%d.jpg", pictureGuid, countShot + 1);
                    try (FileOutputStream outStream = new FileOutputStream(getFilePath(fileName))) {
                        outStream.write(data);
                    }
                    createImages(data);
                    onImageCaptured();
                } catch (OutOfMemoryError | Exception ex) {
                    onImageFailed();
                }
            }
        }
    };
    ProgressBar barProgression;
    TextView lblProgression;
    Bitmap imgLastCapture;
    String panoramaName;
    /**
     * The current panel, set last in switchLayout; onSensorChanged does nothing unless it equals
     * MODE_CAPTURE.
     */
    int layoutMode;
    private static final int MODE_CAPTURE = 1;
    private static final int MODE_NAME = 2;
    private static final int MODE_VALIDATE = 3;
    private static final int MODE_HELP = 4;
    /**
     * Number of shots taken, including one awaiting accept or cancel; incremented in
     * onImageCaptured, decremented and clamped at 0 in onImageCanceled, and reset after a
     * completed set.
     */
    int countShot = 0;
    /**
     * Required shot count, taken from the intent with 4 as the default; it also picks portrait (4)
     * or landscape (any other value) and bounds deleteCaptures.
     */
    int minShot = 4;

    // Gyroscope sensor related values
    float gyroRotX, gyroRotY, gyroRotZ;
    /**
     * Heading in degrees recorded at the last capture. The value 0 means there is no reference
     * yet, which makes the heading check pass and stops the title from showing degrees.
     */
    float gyroRotDecalX = 0;
    /**
     * Heading relative to gyroRotDecalX, rounded and wrapped into the range -180..180.
     */
    int gyroDegree;
    /**
     * lockShoot is true while the camera panel is hidden or a picture is in flight; it blocks
     * takePicture and all sensor handling.
     */
    boolean lockShoot, disableGyroscope = false, disableAccelerometer = false;
    /**
     * Prefix for every file of the current set; onCreate replaces it with a random uppercase UUID
     * before any capture, and onImagesCompleted replaces it again.
     */
    String pictureGuid = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    /**
     * True from a submitted focus request until AutoFocusCallBackImpl clears it; meanwhile no new
     * focus is submitted and the automatic countdown cannot run.
     */
    boolean isAutoFocusStarted = false;
    boolean isCameraPreviewAdjusted = false;
    /**
     * Toggled by the title button; while false, rotation vector events are ignored and gyroDegree
     * keeps its last value.
     */
    boolean isGyroscopeEnabled = false;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once and applied to the text buttons and labels below.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/gillsans.ttf");
        Intent intent = getIntent();
        minShot = intent.getIntExtra("minShot", 4);
        album = new Album(intent.getStringExtra("album"));
        // Built here but connected only in onResume and disconnected in onPause, so location work
        // follows the visible lifetime.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000)        // 10 seconds, in milliseconds
                .setFastestInterval(1 * 1000); // 1 second, in milliseconds
        // With the default of 4 shots the screen is locked to portrait, and with any other count
        // to landscape; onSensorChanged picks accelerometer axes from the resulting orientation.
        if (minShot == 4) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Must precede setContentView, otherwise the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);
        pictureGuid = UUID.randomUUID().toString().toUpperCase();
        topBar = (RelativeLayout) findViewById(R.id.top_bar);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        // Panels start hidden; switchLayout at the end of onCreate shows the one for the starting
        // mode.
        bottomBar.setVisibility(View.GONE);
        layoutName = (RelativeLayout) findViewById(R.id.layout_name);
        layoutName.setVisibility(View.GONE);
        txtName = (EditText) findViewById(R.id.txt_name);
        btnValidateName = (Button) findViewById(R.id.btn_validate_pano);
        btnValidateName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                validateName();
            }
        });
        captureBar = (RelativeLayout) findViewById(R.id.capture_bar);
        btnCapture = (ImageButton) findViewById(R.id.btn_capture);
        btnCapture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });
        captureBar.setVisibility(View.GONE);
        lastImage = (ImageView) findViewById(R.id.last_image);
        lastImage.setScaleType(ScaleType.FIT_XY);
        rotateHelpImage = (ImageView) findViewById(R.id.rotate_image);
        rotateHelpImage.setScaleType(ScaleType.CENTER);
        rotateHelpImage.setImageBitmap(null);
        rotateHelpImage.setVisibility(View.GONE);
        lblTitle = (TextView) findViewById(R.id.lbl_title);
        lblTitle.setText("");
        Button btnTitle = (Button) findViewById(R.id.btn_title);
        btnTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only flips the flag and tells the user; onSensorChanged reads it on the next
                // rotation vector event.
                isGyroscopeEnabled = !isGyroscopeEnabled;
                showMessage(getString(isGyroscopeEnabled ? R.string.General_GyroscopeOn : R.string.General_GyroscopeOff));
            }
        });
        barProgression = (ProgressBar) findViewById(R.id.bar_progression);
        lblProgression = (TextView) findViewById(R.id.lbl_progression);
        hideProgression();
        btnCancel = (Button) findViewById(R.id.btn_cancel_capture);
        btnCancel.setTypeface(tf);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCapture();
            }
        });
        btnValidate = (Button) findViewById(R.id.btn_validate_capture);
        btnValidate.setTypeface(tf);
        btnValidate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                validateCapture();
            }
        });
        btnInfoNav = (Button) findViewById(R.id.btn_info_nav);
        btnInfoNav.setTypeface(tf);
        btnInfoNav.setText("");
        FrameLayout layMain = (FrameLayout) findViewById(R.id.preview);
        // The frame's own handler (onTouch below) consumes every touch so none reach views behind
        // it.
        layMain.setOnTouchListener(this);
        bufferFrame = new Bitmap[minShot];
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        TextView lbl_back = (TextView) findViewById(R.id.lbl_back);
        Button btn_back = (Button) findViewById(R.id.btn_back);
        lbl_back.setTypeface(tf);
        btn_back.setTypeface(tf);
        btn_back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                closeScreen();
            }
        });
        Display display = this.getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Converts 69 dp to pixels; that height is subtracted from the screen height passed to
        // initCamera.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 69, getResources().getDisplayMetrics());
        preview = new CameraSurface(this);
        preview.parent = this;
        preview.initCamera(minShot, 0, screenWidth, screenHeight-px);
        preview.setFocusable(true);
        preview.setFocusableInTouchMode(true);
        preview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift requests focus, so a drag produces one focus request at its
                // end point.
                if ( event.getAction() == MotionEvent.ACTION_UP)
                {
                    float x = event.getX();
                    float y = event.getY();

                    float touchMajor = event.getTouchMajor();
                    float touchMinor = event.getTouchMinor();

                    // The contact ellipse becomes a rectangle centred on the touch, touchMajor
                    // wide and touchMinor tall.
                    Rect touchRect = new Rect(
                            (int)(x - touchMajor/2),
                            (int)(y - touchMinor/2),
                            (int)(x + touchMajor/2),
                            (int)(y + touchMinor/2));

                    // Zone de focus = -1000 à 1000
                    Rect focusRect = new Rect(
                            touchRect.left * 2000 / preview.getWidth() - 1000,
                            touchRect.top * 2000 / preview.getHeight() - 1000,
                            touchRect.right * 2000 / preview.getWidth() - 1000,
                            touchRect.bottom * 2000 / preview.getHeight() - 1000);
                    // a touch near an edge reaches past the zone: keep the part inside it
                    focusRect.intersect(-1000, -1000, 1000, 1000);

                    // Maps view pixels to the camera's -1000..1000 focus space: with a 1000 px
                    // wide preview, a touch at x=500 with touchMajor 40 spans 480..520 px, giving
                    // -40..40.
                    submitFocusAreaRect(focusRect);
                }
                // Returning true keeps the rest of the gesture on this listener.
                return true;
            }
        });
        ((FrameLayout) findViewById(R.id.preview)).addView(preview);
        guideV = (ImageView) findViewById(R.id.guide_v);
        guideH = (ImageView) findViewById(R.id.guide_h);
        // Kept so onSensorChanged can move the guides by changing these margins directly.
        guideHParams = (RelativeLayout.LayoutParams) guideH.getLayoutParams();
        guideVParams = (RelativeLayout.LayoutParams) guideV.getLayoutParams();
        captureCenter = (ImageView) findViewById(R.id.capture_center);
        captureCount = (ImageView) findViewById(R.id.capture_count);
        captureCount.setVisibility(View.GONE);

        lblSize = (TextView) findViewById(R.id.lbl_size);
        Button btnSize = (Button) findViewById(R.id.btn_size);
        lblSize.setTypeface(tf);
        btnSize.setTypeface(tf);
        // Opens the hardware list screen on top; this activity is not finished.
        btnSize.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraManager.this, HardwareListActivity.class);
                startActivity(intent);
            }
        });

        setCameraPreviewFullScreen();

        mRotationMatrix[0] = 1;
        mRotationMatrix[4] = 1;
        mRotationMatrix[8] = 1;
        mRotationMatrix[12] = 1;

        // Must be set before startMotion and startAccelerometer, which register against it.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // MOUVEMENT
        startMotion();
        // ACCELEROMETRE
        startAccelerometer();
        // Starts on the name panel; capture begins only after validateName.
        switchLayout(MODE_NAME);
    }

    @Override
    protected void onResume() {
        // Connects on every resume; onConnected then reads or polls the location.
        super.onResume();
        // connexion au service de géolocalisation
        mGoogleApiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // déconnexion du service de géolocalisation
        if (mGoogleApiClient.isConnected()) {
            // Location updates are removed before disconnecting, and only when connected, because
            // the API needs a live client.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        // Hides every panel, stops both sensors and deletes the files of the current, unfinished
        // set before releasing the camera. After a completed set pictureGuid has been regenerated,
        // so the finished files are not touched.
        super.onDestroy();
        hideCamera();
        hideValidateCapture();
        hideEnterName();
        // déconnecter les capteurs
        stopAccelerometer();
        stopMotion();
        deleteCaptures();
        // libérer la caméra
        if (preview.camera != null) {
            preview.stopCamera();
            preview.camera.stopPreview();
            preview.camera.release();
            preview.camera = null;
            // Setting preview to null is what the delayed runnables in showCamera and
            // showHelpAnimation check before touching the camera or layout.
            preview = null;
        }
    }

    /**
     * Each panel is shown for its own mode and hidden otherwise. For MODE_VALIDATE, hideCamera
     * stops the preview and sets lockShoot, showValidateCapture hides the surface, and the name
     * and help panels are hidden. The layoutMode field is written last.
     */
    private void switchLayout(int mode) {
        hideProgression();
        if (mode == MODE_CAPTURE) {
            showCamera();
        } else {
            hideCamera();
        }
        if (mode == MODE_VALIDATE) {
            showValidateCapture();
        } else {
            hideValidateCapture();
        }
        if (mode == MODE_NAME) {
            showEnterName();
        } else {
            hideEnterName();
        }
        if (mode == MODE_HELP) {
            showHelpAnimation();
        } else {
            hideHelpAnimation();
        }
        layoutMode = mode;
    }

    private void onImageCaptured() {
        countShot++;
        lastFixPosition = 0;
        switchLayout(MODE_VALIDATE);
        // Records the heading at this shot so the next shot can be checked for a 90 degree turn
        // from it.
        gyroRotDecalX = gyroRotX;
    }

    private void onImageFailed() {
        showMessage(getString(R.string.General_CameraTryAgain));
        // countShot is unchanged, so the next attempt writes the same shot number.
        switchLayout(MODE_CAPTURE);
    }

    private void onImageCanceled() {
        // countShot already counts the rejected shot, so its files are the ones deleted; the
        // shared thumbnail is deleted too.
        deleteCapture(countShot);
        countShot--;
        if (countShot < 0) countShot = 0;
        // Clearing the reference lets the heading check pass for the retake.
        gyroRotDecalX = 0;
        updateCaptureIndicator();
        switchLayout(MODE_CAPTURE);
    }

    private void onImageValidated() {
        // Completes once the accepted count reaches minShot; otherwise the help panel shows and
        // returns to capture after 3 seconds.
        if (countShot >= minShot) {
            onImagesCompleted();
        } else {
            showMessage(getString(R.string.General_CameraKeepAxis));
            switchLayout(MODE_HELP);
        }
    }

    private void onImagesCompleted() {
        getSharedPreferences("app360", MODE_PRIVATE);
        MyDB dba = new MyDB(this);
        dba.open(true);
        if (mLocation == null) {
            // An empty name is stored as "New panorama"; the latitude and longitude variant is
            // used only when onConnected found a last known location.
            dba.insertPicture("PICTURE", pictureGuid, album.albumGuid, ((panoramaName.length() > 0) ? panoramaName : "New panorama"), "", 360, 180, minShot, 0, false);
        } else {
            dba.insertPicture("PICTURE", pictureGuid, album.albumGuid, ((panoramaName.length() > 0) ? panoramaName : "New panorama"), "", mLocation.getLatitude(), mLocation.getLongitude(), 360, 180, minShot, 0, false);
        }
        dba.close();
        MainActivity mainActivity = MainActivity.getMyActivity();
        // The main screen is reached through its static accessor so its lists include the new
        // record.
        mainActivity.refreshLists();
        countShot = 0;
        gyroRotDecalX = 0;
        // A fresh GUID makes the next set use new file names, so the completed set's files survive
        // deleteCaptures in onDestroy.
        pictureGuid = UUID.randomUUID().toString().toUpperCase();
        panoramaName = "";
        switchLayout(MODE_NAME);
    }

    private void showMessage(String message) {
        Toast toast = Toast.makeText(preview.getContext(), message, Toast.LENGTH_LONG);
        // Shown centred horizontally, 200 px above the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.show();
    }

    private void startMotion() {
        if (!disableGyroscope) {
            // Registered once in onCreate at game rate and unregistered only in onDestroy; events
            // are still dropped outside capture mode.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);

        }
    }

    private void stopMotion() {
        if (!disableGyroscope) {
            mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));

        }
    }

    private void startAccelerometer() {
        // Registered at normal rate; hideCamera and takePicture stop it, and showCamera starts it
        // again.
        if (!disableAccelerometer)
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void stopAccelerometer() {
        if (!disableAccelerometer)
            mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    private void showCamera() {
        guideH.setVisibility(View.VISIBLE);
        guideV.setVisibility(View.VISIBLE);
        captureCenter.setVisibility(View.VISIBLE);
        captureBar.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        lblTitle.setVisibility(View.VISIBLE);
        // Clearing lockShoot re-enables both the capture button and the automatic countdown.
        lockShoot = false;
        try {
            // The last capture bitmap is freed before the preview restarts, since the validate
            // panel no longer shows it.
            releaseMemory();
            preview.camera.startPreview();
            // The handler is created on the UI thread, so the delayed centre focus runs there 300
            // ms after the preview starts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // onDestroy may have released the preview meanwhile
                            if (preview != null) submitCenterFocusArea();
                        }
                    }, 300);
                }
            });
        } catch (Exception ex) {
        }
        // Camera errors above are swallowed so the indicator and accelerometer still start.
        updateCaptureIndicator();
        startAccelerometer();
        // The focus hint is shown only before the first shot of a set.
        if (countShot == 0) {
            showMessage(getString(R.string.General_CameraFocus));
        }
    }

    private void hideCamera() {
        guideH.setVisibility(View.GONE);
        guideV.setVisibility(View.GONE);
        captureCenter.setVisibility(View.GONE);
        captureCount.setVisibility(View.GONE);
        captureBar.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        stopAccelerometer();
        // Set before stopping the preview so a sensor event arriving meanwhile cannot trigger
        // takePicture.
        lockShoot = true;
        try {
            preview.camera.stopPreview();
        } catch (Exception ex) {
        }
    }

    private void validateName() {
        // The text is read before switchLayout, because hideEnterName clears the field; an empty
        // name is accepted here.
        panoramaName = txtName.getText().toString();
        switchLayout(MODE_CAPTURE);
    }

    private void validateCapture() {
        onImageValidated();
    }

    private void cancelCapture() {
        onImageCanceled();
    }

    private void deleteCaptures() {
        // Shot numbers run from 1 to minShot, matching the countShot + 1 numbering used when
        // saving.
        for (int i = 1; i <= minShot; i++) {
            deleteCapture(i);
        }
    }

    /**
     * For shot 2 of set G this removes "G.orig2.jpg", "G.preview2.jpg" and the single
     * "G.thumb21.jpg" that every capture overwrites.
     */
    private void deleteCapture(int shot) {
        String fileName;
        fileName = String.format("%s.orig%d.jpg", pictureGuid, shot);
        deleteImageFile(fileName);
        fileName = String.format("%s.preview%d.jpg", pictureGuid, shot);
        deleteImageFile(fileName);
        // supprimer la miniature
        fileName = String.format("%s.thumb21.jpg", pictureGuid);
        deleteImageFile(fileName);
    }

    private void showHelpAnimation() {
        // Only counts 1 to 3 have an animation; for other counts nothing is shown and no timer is
        // posted.
        if (countShot <= 3 && countShot >= 1) {
            if (countShot == 3) {
                rotateHelpImage.setBackgroundResource(R.anim.animation3);
            } else if (countShot == 2) {
                rotateHelpImage.setBackgroundResource(R.anim.animation2);
            } else if (countShot == 1) {
                rotateHelpImage.setBackgroundResource(R.anim.animation1);
            }

            final AnimationDrawable helpAnimation = (AnimationDrawable) rotateHelpImage.getBackground();
            // Starting is posted to the view's queue so the animation begins after the view is
            // attached and laid out.
            rotateHelpImage.post(new Runnable() {
                @Override
                public void run() {
                    if (helpAnimation != null) {
                        helpAnimation.start();
                    }
                }
            });
            rotateHelpImage.setVisibility(View.VISIBLE);
            final Handler stopHandler = new Handler();
            // After 3 seconds the animation stops and capture resumes, unless onDestroy has
            // already run.
            stopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onDestroy may have released the preview during the help
                    if (preview == null) return;
                    if (helpAnimation != null) {
                        helpAnimation.stop();
                    }
                    hideHelpAnimation();
                    switchLayout(MODE_CAPTURE);
                }
            }, 3000);
        }
    }

    private void hideHelpAnimation() {
        rotateHelpImage.setVisibility(View.GONE);
    }

    private void showValidateCapture() {
        // The surface is hidden while lastImage shows the capture that createImages prepared.
        updateCaptureIndicator();
        preview.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    private void hideValidateCapture() {
        // Clears the shown image and recycles its bitmap when leaving the validate panel.
        releaseMemory();
        preview.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
    }

    private void showEnterName() {
        topBar.setVisibility(View.VISIBLE);
        lblTitle.setText(album.name);
        lblTitle.setTextColor(Color.parseColor("#FFFFFF"));
        layoutName.setVisibility(View.VISIBLE);
    }

    private void hideEnterName() {
        txtName.setText("");
        layoutName.setVisibility(View.GONE);
        closeKeyboards();
    }

    private void updateCaptureIndicator() {
        // The button shows shots taken and the title the next shot number: with countShot 2 and
        // minShot 4 they read "2/4" and "3/4".
        btnInfoNav.setText(countShot + "/" + minShot);
        lblTitle.setText((1 + countShot) + "/" + minShot);
        lblTitle.setVisibility(View.VISIBLE);
    }

    private void closeKeyboards() {
        closeKeyboard(txtName);
    }

    private void closeKeyboard(EditText editText) {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard that the name field may have opened.
        inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Checks the app's private storage, not the external folder used by getFilePath; it returns
     * true only when the file opens and has at least one byte, so an empty or missing file gives
     * false.
     */
    public boolean fileExists(String fileName) {
        boolean result = false;
        try {
            FileInputStream fis;
            fis = openFileInput(fileName);
            if (fis.read() != -1) {
                result = true;
            }
            fis.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return result;
    }

    private void releaseMemory() {
        // The view is cleared before recycling so it never draws a recycled bitmap.
        lastImage.setImageBitmap(null);
        if (imgLastCapture != null) {
            imgLastCapture.recycle();
            imgLastCapture = null;
        }
    }

    private Bitmap saveOriginal(byte[] data) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            bitmap.getHeight();
            bitmap.getWidth();
            String fileName = String.format("%s.orig%d.jpg", pictureGuid, countShot + 1);
            saveImageFile(bitmap, fileName);
        } catch (OutOfMemoryError ex) {
            bitmap = null;
        } catch (Exception ex) {
            bitmap = null;
        }
        return bitmap;
    }

    private String getFilePath(String fileName) {
        // Every image name is resolved under this one folder in external storage; the folder is
        // not created here.
        String directory = Environment.getExternalStorageDirectory() + "/Vieweet/";
        return String.format("%s/%s", directory, fileName);
    }

    private void createImages(byte[] data) {
        // Decoding is done in two passes: first bounds only, then with a sample size that brings
        // the longer side near the screen height.
        int maxSize = screenHeight;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        int srcSize = Math.max(opt.outWidth, opt.outHeight);
        // With a 4000x3000 JPEG and screenHeight 1920, the sample size is 4000/1920 = 2, so a
        // 2000x1500 bitmap is decoded.
        opt.inSampleSize = (maxSize < srcSize) ? (srcSize / maxSize) : 1;
        opt.inJustDecodeBounds = false;
        Bitmap tempBmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        // The scale uses the bitmap width because the 90 degree rotation turns width into height:
        // a view 1600 high and a 2000 wide bitmap give 0.8, so the rotated result is 1200x1600.
        float scale = (float) lastImage.getMeasuredHeight() / (float) tempBmp.getWidth();
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        matrix.postScale(scale, scale);
        if (imgLastCapture != null) imgLastCapture.recycle();
        Bitmap resize = Bitmap.createBitmap(tempBmp, 0, 0, tempBmp.getWidth(), tempBmp.getHeight(), matrix, true);
        // The rotated image is centre-cropped to the view's measured size and becomes
        // imgLastCapture.
        imgLastCapture = cropBitmap(resize, lastImage.getMeasuredWidth(), lastImage.getMeasuredHeight());
        tempBmp.recycle();
        // sauvegarder l'image de prévisualisation
        String filePreview = String.format("%s.preview%d.jpg", pictureGuid, countShot + 1);
        saveImageFile(imgLastCapture, filePreview);
        lastImage.setImageBitmap(imgLastCapture);
        // sauvegarder la miniature
        Bitmap thumbBitmap = resizeBitmap(resize, 300, 150); // miniature de 300x150px
        // resize is recycled only after the thumbnail is drawn from it.
        resize.recycle();
        String fileThumb = String.format("%s.thumb21.jpg", pictureGuid);
        saveImageFile(thumbBitmap, fileThumb);
        thumbBitmap.recycle();
    }

    /**
     * Copies the private file byte by byte into memory and decodes it; a missing file, read error
     * or undecodable data returns null.
     */
    public Bitmap readImage(String fileName) {
        Bitmap bmp = null;
        try {
            FileInputStream fis = openFileInput(fileName);
            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
            DataOutputStream outWriter = new DataOutputStream(bufStream);
            int b;
            do {
                b = fis.read();
                if (b == -1) break;
                outWriter.write(b);
            }
            while (true);
            outWriter.close();
            byte[] data = bufStream.toByteArray();
            bufStream.close();
            fis.close();
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return bmp;
    }

    /**
     * Failures and missing files are ignored, so deleting a shot that was never written does
     * nothing.
     */
    public void deleteImageFile(String fileName) {
        try {
            File file = new File(getFilePath(fileName));
            file.delete();
        } catch (Exception e) {
        }
    }

    public void saveImageFile(Bitmap bmp, String fileName) {
        try {
            File file = new File(getFilePath(fileName));
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG at quality 90; open or write errors are printed, not thrown, so callers carry
            // on.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the full height and a centred strip whose width is fov/180 of the height: height 1000
     * and fov 90 give a 500 px wide strip starting at (srcWidth - 500)/2.
     */
    public Bitmap cropBitmap(Bitmap src, double fov) {
        final int srcWidth = src.getWidth();
        final int srcHeight = src.getHeight();
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        final int targetWidth = (int) ((fov * srcHeight) / 180);
        final int targetHeight = srcHeight;
        final Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(targetBitmap);
        final int left = (srcWidth - targetWidth) / 2;
        canvas.drawBitmap(src, new Rect(left, 0,
                        left + targetWidth, targetHeight), new Rect(0, 0, targetWidth,
                targetHeight), paint
        );
        return targetBitmap;
    }

    /**
     * Copies a centred strip of the given width from the top rows of the source without scaling;
     * the source height is not checked against targetHeight.
     */
    public Bitmap cropBitmap(Bitmap src, int targetWidth, int targetHeight) {
        final int srcWidth = src.getWidth();
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        final Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(targetBitmap);
        final int left = (srcWidth - targetWidth) / 2;
        canvas.drawBitmap(src, new Rect(left, 0,
                        left + targetWidth, targetHeight), new Rect(0, 0, targetWidth,
                targetHeight), paint
        );
        return targetBitmap;
    }

    /**
     * For landscape or square sources the width is set to maxw and the height follows the ratio,
     * so 2000x1000 gives 300x150 but 1000x900 gives 300x270. For portrait sources the height is
     * set to maxh instead.
     */
    public Bitmap resizeBitmap(Bitmap src, int maxw, int maxh) {
        final int srcWidth = src.getWidth();
        final int srcHeight = src.getHeight();
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        int targetWidth = maxw;
        int targetHeight = (maxw * srcHeight) / srcWidth;
        if (srcWidth < srcHeight) {
            targetHeight = maxh;
            targetWidth = (maxh * srcWidth) / srcHeight;
        }
        final Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(targetBitmap);
        canvas.drawBitmap(src, new Rect(0, 0, srcWidth, srcHeight), new Rect(0, 0, targetWidth, targetHeight), paint
        );
        return targetBitmap;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    public void takePicture() {
        if (!lockShoot) {
            if (preview != null && preview.camera != null) {
                // Set before the asynchronous call so the button and the countdown cannot start a
                // second shot; showCamera clears it.
                lockShoot = true;
                // Cleared so that after this shot the level check and focus are not left blocked
                // by a focus request still pending.
                isAutoFocusStarted = false;
                showProgression();
                stopAccelerometer();
                // The preview callback is removed before taking the picture; the JPEG result
                // arrives in jpegCallback.
                preview.camera.setPreviewCallback(null);
                preview.camera.takePicture(shutterCallback, null, jpegCallback);
            }
        }
    }

    public void playBeepSound() {
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Each beep creates its own player and releases it when playback ends.
                mp.release();
            }
        });
        mediaPlayer.start(); // no need to call prepare(); create() does that for you
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor events are ignored while a shot is in progress (lockShoot) or while any other
        // panel is shown.
        if (layoutMode == MODE_CAPTURE && !lockShoot) {
            Sensor sensor = event.sensor;
            // Accelerometer path: smooth, test for level and heading, move the guides, and run the
            // countdown that auto-triggers a shot.
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // acceleromètre
                accel[0] = event.values[0] * kFilteringFactor + accel[0] * (1.0f - kFilteringFactor);
                accel[1] = event.values[1] * kFilteringFactor + accel[1] * (1.0f - kFilteringFactor);
                accel[2] = event.values[2] * kFilteringFactor + accel[2] * (1.0f - kFilteringFactor);
                float posX, posY;
                boolean isCaptureOk, isGyroscopeOk;
                int orientation = this.getResources().getConfiguration().orientation;
                // Landscape uses the device y and z axes for the two guides, any other orientation
                // uses x and z.
                switch (orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        posX = accel[1];
                        posY = accel[2];
                        break;
                    default:
                        posX = accel[0];
                        posY = accel[2];
                        break;
                }
                // Level means both smoothed values are under 1 m/s² in magnitude.
                isCaptureOk = (Math.abs(posY) < 1) && (Math.abs(posX) < 1);
                // With no reference heading any direction is accepted; otherwise the turn from the
                // last shot must be within 5 degrees of 90.
                if (gyroRotDecalX == 0) {
                    isGyroscopeOk = true;
                } else {
                    if (Math.abs(gyroDegree - 90) <= 5) {
                        isGyroscopeOk = true;
                    } else {
                        isGyroscopeOk = false;
                    }
                }
                if (!isAutoFocusStarted) {
                    if (isCaptureOk) {
                        // When level, the guides are drawn exactly centred instead of at the raw
                        // offsets.
                        posX = 0;
                        posY = 0;
                        guideH.setImageResource(R.drawable.guide_h_ok);
                        guideV.setImageResource(R.drawable.guide_v_ok);
                        if (!isAutoFocusStarted) {
                            captureCenter.setImageResource(R.drawable.capture_center_green);
                        }
                    } else {
                        guideV.setImageResource(R.drawable.guide_v);
                        guideH.setImageResource(R.drawable.guide_h);
                        if (!isAutoFocusStarted) {
                            captureCenter.setImageResource(R.drawable.capture_center_white);
                        }
                    }
                }
                // Each unit of acceleration moves a guide by one twentieth of the width or height:
                // with screenWidth 1080 and posX 0.5 the left margin is 540 + 54 × 0.5 = 567.
                guideVParams.leftMargin = (int) (screenWidth / 2 + ((screenWidth / 20) * posX));
                guideV.setLayoutParams(guideVParams);
                guideHParams.topMargin = (int) (preview.getHeight() / 2 + ((preview.getHeight() / 20) * posY));
                guideH.setLayoutParams(guideHParams);
                if (isCaptureOk && isGyroscopeOk && !isAutoFocusStarted) {
                    long now = System.currentTimeMillis();
                    if (lastFixPosition == 0) {
                        lastFixPosition = now;
                    }
                    // Whole seconds since the device became level, by integer division.
                    long diffFixPosition = ((now - lastFixPosition) / 1000);
                    // The left side is also whole seconds, so this holds exactly while less than
                    // one full second has passed.
                    if ((now - lastFixPosition) / 1000 < 0.25) {
                        captureCount.setVisibility(View.GONE);
                    } else if (diffFixPosition > 4) {
                        lastFixPosition = 0;
                        captureCount.setVisibility(View.GONE);
                        takePicture();
                    } else {
                        // Elapsed 1 s gives 3 and image 3, 2 s gives 2 and image 2, and 3 or 4 s
                        // give 1 or 0 and image 1.
                        long remainTime = (4 - diffFixPosition);
                        if (remainTime > 2) {
                            captureCount.setImageResource(R.drawable.capture_3);
                        } else if (remainTime > 1) {
                            captureCount.setImageResource(R.drawable.capture_2);
                        } else {
                            captureCount.setImageResource(R.drawable.capture_1);
                        }
                        captureCount.setVisibility(View.VISIBLE);
                        // Beeps at most once per second during the countdown.
                        if (lastBip == 0 || (now - lastBip) / 1000 >= 1) {
                            playBeepSound();
                            lastBip = now;
                        }
                    }
                } else {
                    captureCount.setVisibility(View.GONE);
                    // Leaving level, losing heading, or a focus in progress resets the countdown
                    // and beep timers.
                    lastFixPosition = 0;
                    lastBip = 0;
                }
            } else if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                if (isGyroscopeEnabled) {
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                    // Remapping X and Z gives angles for a device held upright, as when shooting.
                    SensorManager.remapCoordinateSystem(mRotationMatrix,
                            SensorManager.AXIS_X, SensorManager.AXIS_Z,
                            remappedRotationMatrix);
                    SensorManager.getOrientation(remappedRotationMatrix, orientationVals);

                    // Azimuth in degrees is the heading compared with gyroRotDecalX.
                    gyroRotX = (float) Math.toDegrees(orientationVals[0]);
                    gyroRotY = (float) Math.toDegrees(orientationVals[1]);
                    gyroRotZ = (float) Math.toDegrees(orientationVals[2]);
                    if (gyroRotDecalX != 0) {
                        // Wrapping keeps the difference in -180..180: reference 170 and current
                        // -100 give -270, which becomes 90.
                        gyroDegree = Math.round(gyroRotX - gyroRotDecalX);
                        if (gyroDegree < -180){
                            gyroDegree +=360;
                        } else if (gyroDegree > 180){
                            gyroDegree -= 360;
                        }
                        // Within 5 degrees of 90 the value snaps to 90 and the title turns green;
                        // negative turns show red, others white.
                        if (Math.abs(gyroDegree - 90) < 5) {
                            gyroDegree = 90;
                            lblTitle.setTextColor(getResources().getColor(R.color.color_green_bg));
                        } else {
                            if (gyroDegree < 0) {
                                lblTitle.setTextColor(getResources().getColor(R.color.color_red_bg));
                            } else {
                                lblTitle.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                        lblTitle.setText(gyroDegree + "°");
                    }
                }
            }
        }
    }

    public void showProgression() {
        // Shown from takePicture; any switchLayout hides it again.
        lblProgression.setText("");
        lblProgression.setVisibility(View.VISIBLE);
        barProgression.setVisibility(View.VISIBLE);
    }

    public void hideProgression() {
        lblProgression.setVisibility(View.GONE);
        barProgression.setVisibility(View.GONE);
    }

    private void setCameraPreviewFullScreen() {
        RelativeLayout canvas = (RelativeLayout) findViewById(R.id.canvas);
        // Sizes the preview canvas to the full screen with no margins.
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(screenWidth, screenHeight);
        params.setMargins(0, 0, 0, 0);
        canvas.setLayoutParams(params);
        isCameraPreviewAdjusted = false;
    }

    private void setCameraPreviewAdjusted() {
        int previewHeight = (int) (screenWidth * 4.0 / 3.0);
        int marginHeight = (screenHeight - previewHeight) / 2;
        RelativeLayout canvas = (RelativeLayout) findViewById(R.id.canvas);
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(screenWidth, previewHeight);
        params.setMargins(0, marginHeight, 0, 0);
        canvas.setLayoutParams(params);
        lblSize.setText(getString(R.string.General_CameraFullScreen));
        isCameraPreviewAdjusted = true;
    }

    private void toogleCameraPreviewSize() {
        if (isCameraPreviewAdjusted) {
            setCameraPreviewFullScreen();
        } else {
            setCameraPreviewAdjusted();
        }
    }

    private void closeScreen() {
        // Finishing leads to onDestroy, which deletes the unfinished set and releases the camera.
        finish();
    }

    /*
     * Launch auto-focus at the center of the screen
     */
    protected void submitCenterFocusArea() {
        // A 20 by 20 unit square at the centre of the -1000..1000 focus space, about 1% of each
        // axis.
        Rect rect = new Rect(-10, -10, 10, 10);
        submitFocusAreaRect(rect);
    }

    /*
     * Launch auto-focus at a given Rect
     */
    protected void submitFocusAreaRect(Rect focusArea) {
        // Skipped while a focus is pending, which also stops repeated touches from flooding the
        // camera.
        if (preview.camera != null && !isAutoFocusStarted) {
            try {
                preview.camera.cancelAutoFocus();
                Camera.Parameters cameraParameters = preview.camera.getParameters();
                // Focus areas are set only when the camera reports support for at least one;
                // otherwise nothing changes and the flag stays false.
                if (cameraParameters.getMaxNumFocusAreas() != 0) {
                    focusArea.set(focusArea);
                    ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    // A single area at the maximum weight of 1000.
                    focusAreas.add(new Camera.Area(focusArea, 1000));
                    cameraParameters.setFocusMode("auto");
                    cameraParameters.setFocusAreas(focusAreas);
                    preview.camera.setParameters(cameraParameters);
                    AutoFocusCallBackImpl autoFocusCallBack = new AutoFocusCallBackImpl();
                    preview.camera.autoFocus(autoFocusCallBack);
                    guideH.setImageResource(R.drawable.guide_h_ok);
                    guideV.setImageResource(R.drawable.guide_v_ok);
                    captureCenter.setImageResource(R.drawable.capture_center_green);
                    // Set only after the request is submitted; an exception above leaves it false
                    // so a later request can try again.
                    isAutoFocusStarted = true;
                }
            } catch (Exception exc) {
            }
        }
    }

    /*
     * Releases the auto-focus lock once focusing has finished
     */
    private class AutoFocusCallBackImpl implements Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Clears the pending flag whether or not focusing succeeded, re-enabling focus
            // requests and the countdown.
            isAutoFocusStarted = false;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Get last known recent location.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // Note that this can be NULL if last location isn't already known.
        if (location == null) {
            // Begin polling for new location updates.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } else {
            // Use the current location.
            handleNewLocation(location);
        }
        // Stores the last known location as found at connection, which may be null;
        // onImagesCompleted checks for null before using it.
        mLocation = location;
    }

    private void handleNewLocation(Location location) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection has been interrupted.
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // This callback is important for handling errors that
        // may occur while attempting to connect with Google.
        if (connectionResult.hasResolution()) {
            // Opens the resolution screen offered by Play services with request code 9000; without
            // a resolution nothing is done.
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(
                        this,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
        /*
         * Thrown if Google Play services canceled the original
         * PendingIntent
         */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each polled update is passed to handleNewLocation.
        handleNewLocation(location);
    }
}
