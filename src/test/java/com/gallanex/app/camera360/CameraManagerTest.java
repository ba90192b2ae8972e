/*
 * Runs CameraManager's panorama capture under Robolectric, with a shadowed camera that returns
 * fixed JPEG bytes, an accelerometer the test feeds by hand and a media player that counts beeps.
 * Tests reach the camera through MainActivity and the albums list or the Add button, call the
 * preview's surface callbacks themselves, and tilt the device with sensor events. They then check
 * the guides, the countdown, the rotate help, the files written under Vieweet and the saved
 * picture row. The JpegCamera fields are static and shared across tests, so setUp resets them
 * before each test.
 */
package com.gallanex.app.camera360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallanex.app.hardware.HardwareListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Registering JpegCamera here makes every Camera in these tests use it in place of Robolectric's
 * default camera shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraManagerTest.JpegCamera.class)
public class CameraManagerTest {

    /** Robolectric's camera, whose shot hands the JPEG callback these bytes (null: no picture). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Set in setUp to a blank JPEG; failedShotAsksToTryAgain sets it to null to get a shot
         * with no picture.
         */
        static byte[] jpeg;
        /**
         * When true, every setParameters call throws, as a camera refusing its settings would.
         */
        static boolean rejectParameters;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            if (rejectParameters) throw new RuntimeException("setParameters failed");
            super.setParameters(parameters);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // Both callbacks run synchronously, with no raw callback, so the shot has finished by
            // the time the capture click returns.
            shutter.onShutter();
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    /**
     * Counts media lookups, and the countdown test expects at least three, one per count.
     */
    private int beeps;
    private AlbumsActivity albums;
    private ActivityController<CameraManager> camera;
    private CameraManager cam;

    @Before
    public void setUp() throws Exception {
        // ImageIO encodes a blank 640 by 480 image, so the app gets real JPEG bytes to decode and
        // save.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        JpegCamera.jpeg = out.toByteArray();
        // Reset because a failed previous test could leave the refusing camera in place.
        JpegCamera.rejectParameters = false;
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The accelerometer is kept so tilt can address its events; both sensors are registered
        // before any activity is created.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            beeps++;
            return new ShadowMediaPlayer.MediaInfo();
        });
        // With this flag set, tapping an empty album opens CameraManager.
        app.getSharedPreferences("app360", 0).edit().putBoolean("IS_VIEWEET_LENS_USED", true).commit();
    }

    /** From the launcher to the albums list, then a tap on the album: empty, the camera opens; else its pictures. */
    private Intent openAlbum(boolean withPicture) {
        // The rows are written and the database is closed before the albums list opens, so the
        // list reads them on creation.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        MyDB dba = new MyDB(app);
        dba.open(true);
        dba.insertAlbum("ALBUM-1", "Garden", 1);
        if (withPicture)
            dba.insertPicture("PICTURE", "PIC-0", "ALBUM-1", "Old", "", 360, 180, 4, 0, false);
        dba.close();
        main.findViewById(R.id.row_manage_tour).performClick();
        albums = Robolectric.buildActivity(AlbumsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) albums.findViewById(R.id.list)).performItemClick(null, 0, 0);
        return shadowOf(albums).getNextStartedActivity();
    }

    /**
     * Robolectric never creates the surface itself, so setup alone leaves the preview without one
     * until these callbacks run.
     */
    private void openCamera(Intent intent) {
        camera = Robolectric.buildActivity(CameraManager.class, intent).setup();
        cam = camera.get();
        // The system creates the preview surface once the screen shows
        SurfaceHolder holder = cam.preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(cam.preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 320, 426);
        }
    }

    private View view(int id) {
        return cam.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Files are named guid.kind.jpg, for example orig1, preview1 or thumb21.
     */
    private File file(String guid, String kind) {
        return new File(Environment.getExternalStorageDirectory(), "Vieweet/" + guid + "." + kind + ".jpg");
    }

    /**
     * Returns the resource the shown drawable was created from, or -1 when it came from no
     * resource.
     */
    private int drawable(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Names the panorama and lets the autofocus that capture mode starts finish. */
    private void startCapture(String name) {
        ((TextView) view(R.id.txt_name)).setText(name);
        view(R.id.btn_validate_pano).performClick();
        // 300 ms of looper time lets capture mode request the autofocus before the test answers it
        // with success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Camera device = cam.preview.camera;
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        shadowOf(device).invokeAutoFocusCallback(true, device);
    }

    /**
     * Sends gravity along y with the given x component: 0 reads as level and 6 as tilted.
     */
    private void tilt(float x) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, 9.81f, 0}).build(), accelerometer);
    }

    @Test
    public void fourShotsSaveThePictureRowAndItsFiles() throws Exception {
        openCamera(openAlbum(false));
        assertTrue(shown(R.id.layout_name));
        assertEquals("Garden", text(R.id.lbl_title));
        startCapture("Terrace");
        assertFalse(shown(R.id.layout_name));
        assertTrue(shown(R.id.guide_h) && shown(R.id.guide_v) && shown(R.id.capture_bar));
        // Once capture mode starts, the title shows the shot counter instead of the album name.
        assertEquals("1/4", text(R.id.lbl_title));
        String guid = cam.pictureGuid;

        // Tilted, the guides are white and off centre; level, they turn green
        tilt(6);
        assertEquals(R.drawable.guide_v, drawable(R.id.guide_v));
        assertEquals(R.drawable.capture_center_white, drawable(R.id.capture_center));
        // While tilted, the vertical guide sits away from the middle of the screen.
        assertNotEquals(cam.screenWidth / 2, ((RelativeLayout.LayoutParams) view(R.id.guide_v).getLayoutParams()).leftMargin);
        tilt(0);
        tilt(0);
        tilt(0);
        assertEquals(R.drawable.guide_h_ok, drawable(R.id.guide_h));
        assertEquals(R.drawable.guide_v_ok, drawable(R.id.guide_v));
        assertEquals(cam.screenWidth / 2, ((RelativeLayout.LayoutParams) view(R.id.guide_v).getLayoutParams()).leftMargin);
        assertEquals(R.drawable.capture_center_green, drawable(R.id.capture_center));

        // Held level, the countdown runs 3, 2, 1 with beeps and the picture is taken
        List<Integer> countdown = new ArrayList<>();
        // Polls for up to ten seconds and resends a level reading every 100 ms so the device stays
        // level. Each new countdown drawable is recorded once, in the order it appears.
        long end = System.currentTimeMillis() + 10000;
        while (!shown(R.id.bottom_bar) && System.currentTimeMillis() < end) {
            tilt(0);
            if (shown(R.id.capture_count) && !countdown.contains(drawable(R.id.capture_count)))
                countdown.add(drawable(R.id.capture_count));
            Thread.sleep(100);
        }
        assertEquals(List.of(R.drawable.capture_3, R.drawable.capture_2, R.drawable.capture_1), countdown);
        assertTrue(beeps >= 3);
        assertTrue(shown(R.id.bottom_bar));
        assertEquals("1/4", text(R.id.btn_info_nav));
        // The first shot writes the original and the preview, plus the single thumb21 thumbnail.
        assertTrue(file(guid, "orig1").length() > 0 && file(guid, "preview1").length() > 0 && file(guid, "thumb21").length() > 0);

        // Shot 1 is already taken; the later shots use the capture button. After each of the first
        // three validations, rotate animation 1, 2 or 3 plays for three seconds before the counter
        // moves on.
        for (int shot = 1; shot <= 4; shot++) {
            if (shot > 1) {
                view(R.id.btn_capture).performClick();
                assertEquals(shot + "/4", text(R.id.btn_info_nav));
            }
            view(R.id.btn_validate_capture).performClick();
            if (shot < 4) {
                // The rotate help plays for three seconds, then capture goes on
                int[] animations = {R.anim.animation1, R.anim.animation2, R.anim.animation3};
                assertTrue(shown(R.id.rotate_image));
                assertTrue(view(R.id.rotate_image).getBackground() instanceof AnimationDrawable);
                assertEquals(animations[shot - 1], shadowOf(view(R.id.rotate_image).getBackground()).getCreatedFromResId());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                assertFalse(shown(R.id.rotate_image));
                assertEquals((shot + 1) + "/4", text(R.id.lbl_title));
            }
        }

        MyDB dba = new MyDB(app);
        dba.open(false);
        Cursor row = dba.getPicture(guid);
        assertTrue(row.moveToFirst());
        assertEquals("ALBUM-1", row.getString(row.getColumnIndex("ALBUM_ID")));
        assertEquals("Terrace", row.getString(row.getColumnIndex("PICTURE_NAME")));
        // The saved row is a draft (status 0) with four shots.
        assertEquals(0, row.getInt(row.getColumnIndex("PICTURE_STATUS")));
        assertEquals(4, row.getInt(row.getColumnIndex("PICTURE_COUNT_SHOT")));
        row.close();
        dba.close();
        for (int shot = 1; shot <= 4; shot++)
            assertTrue(file(guid, "orig" + shot).exists() && file(guid, "preview" + shot).exists());
        assertTrue(file(guid, "thumb21").exists());
        // The lists refresh and a new panorama is asked for
        assertEquals(1, ((Album) ((ListView) albums.findViewById(R.id.list)).getItemAtPosition(0)).getCountPic());
        assertTrue(shown(R.id.layout_name));
        assertEquals("Garden", text(R.id.lbl_title));
        // After saving, the screen asks for a new name and creates a new guid for the next
        // panorama.
        assertNotEquals(guid, cam.pictureGuid);
    }

    @Test
    public void cancelDeletesTheShotAndBackDeletesTheUnsavedOnes() {
        // From the Add button of the album's pictures
        PicturesActivity pictures = Robolectric.buildActivity(PicturesActivity.class, openAlbum(true)).setup().get();
        pictures.findViewById(R.id.btn_add).performClick();
        openCamera(shadowOf(pictures).getNextStartedActivity());
        // An empty name is accepted.
        startCapture("");
        String guid = cam.pictureGuid;
        view(R.id.btn_capture).performClick();
        // The files are written as soon as the shot is taken, before any validation.
        assertTrue(file(guid, "orig1").exists() && file(guid, "preview1").exists() && file(guid, "thumb21").exists());
        view(R.id.btn_cancel_capture).performClick();
        assertFalse(file(guid, "orig1").exists() || file(guid, "preview1").exists() || file(guid, "thumb21").exists());
        assertTrue(shown(R.id.capture_bar));
        assertFalse(shown(R.id.bottom_bar));
        // Cancelling keeps the counter at 1/4 because the shot it removed is taken again.
        assertEquals("1/4", text(R.id.lbl_title));

        // The title button toggles the gyroscope, the size button opens the hardware picker
        view(R.id.btn_title).performClick();
        assertEquals(cam.getString(R.string.General_GyroscopeOn), ShadowToast.getTextOfLatestToast());
        view(R.id.btn_title).performClick();
        assertEquals(cam.getString(R.string.General_GyroscopeOff), ShadowToast.getTextOfLatestToast());
        view(R.id.btn_size).performClick();
        assertEquals(HardwareListActivity.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());

        // Two shots validated, then back while the rotate help plays: the screen closes and deletes both
        view(R.id.btn_capture).performClick();
        view(R.id.btn_validate_capture).performClick();
        // Three seconds lets the first rotate help finish, so the second shot can be taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        view(R.id.btn_capture).performClick();
        assertTrue(file(guid, "orig1").exists() && file(guid, "orig2").exists());
        view(R.id.btn_validate_capture).performClick();
        view(R.id.btn_back).performClick();
        assertTrue(cam.isFinishing());
        // The files are checked only after the lifecycle has ended and three more seconds of
        // looper time have passed.
        camera.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(file(guid, "orig1").exists() || file(guid, "preview1").exists() || file(guid, "orig2").exists()
                || file(guid, "preview2").exists() || file(guid, "thumb21").exists());
    }

    @Test
    public void failedShotAsksToTryAgain() {
        openCamera(openAlbum(false));
        startCapture("Porch");
        String guid = cam.pictureGuid;
        byte[] jpeg = JpegCamera.jpeg;
        // A null JPEG means the camera returned no picture: the app asks to try again, stays in
        // capture, and writes no file.
        JpegCamera.jpeg = null;
        view(R.id.btn_capture).performClick();
        assertTrue(ShadowToast.showedToast(cam.getString(R.string.General_CameraTryAgain)));
        assertTrue(shown(R.id.capture_bar));
        assertFalse(shown(R.id.bottom_bar));
        assertFalse(file(guid, "orig1").exists());
        // The next try goes through
        JpegCamera.jpeg = jpeg;
        view(R.id.btn_capture).performClick();
        assertTrue(shown(R.id.bottom_bar));
        assertEquals("1/4", text(R.id.btn_info_nav));
    }

    @Test
    public void previewTakesAPreviewSizeAndRejectedSettingsAreReported() {
        // Built without openCamera, so the holder can be replaced between surfaceCreated and
        // surfaceChanged.
        camera = Robolectric.buildActivity(CameraManager.class, openAlbum(false)).setup();
        cam = camera.get();
        SurfaceHolder holder = cam.preview.getHolder();
        // Copied once, so both surfaceChanged passes below call the same callbacks.
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(cam.preview).getFakeSurfaceHolder().getCallbacks());
        for (SurfaceHolder.Callback callback : callbacks)
            callback.surfaceCreated(holder);
        // The system hands the preview a real surface
        Surface surface = new Surface(new SurfaceTexture(false));
        // The proxy returns a real Surface for getSurface and forwards every other call to
        // Robolectric's holder.
        cam.preview.mHolder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
        // A camera whose pictures are all larger than its previews, then one that refuses the settings
        cam.preview.camera.getParameters().set("picture-size-values", "2048x1536");
        // In this first pass setParameters throws, so the preview does not start and the error
        // toast is shown.
        JpegCamera.rejectParameters = true;
        for (SurfaceHolder.Callback callback : callbacks)
            callback.surfaceChanged(holder, 0, 320, 426);
        assertFalse(shadowOf(cam.preview.camera).isPreviewing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("camera is not available"));

        JpegCamera.rejectParameters = false;
        for (SurfaceHolder.Callback callback : callbacks)
            callback.surfaceChanged(holder, 0, 320, 426);
        assertTrue(shadowOf(cam.preview.camera).isPreviewing());
        Camera.Size size = cam.preview.camera.getParameters().getPreviewSize();
        // For the 320 by 426 surface the preview size chosen is 320 by 240, while the picture size
        // stays 2048 wide.
        assertEquals(320 + "x" + 240, size.width + "x" + size.height);
        assertEquals(2048, cam.preview.camera.getParameters().getPictureSize().width);
    }
}
