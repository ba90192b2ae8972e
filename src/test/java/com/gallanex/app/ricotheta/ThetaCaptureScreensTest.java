/*
 * Drives the app's Theta capture screens under Robolectric against a local HTTP camera stub, with
 * theta.ip set to the stub's loopback address. Each test starts a fresh stub and gives the Wi-Fi
 * shadow one usual network, Home. It then walks the screens by clicking views and building each
 * next activity from the intent the previous one started, through open. await advances the main
 * looper in 100 ms steps so the app's timers run while the stub answers on its own threads. The
 * tests then check the Wi-Fi configuration, database rows, files on external storage and toasts.
 */
package com.gallanex.app.ricotheta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallanex.app.camera360.Album;
import com.gallanex.app.camera360.AlbumsActivity;
import com.gallanex.app.camera360.MainActivity;
import com.gallanex.app.camera360.MyDB;
import com.gallanex.app.camera360.PicturesActivity;
import com.gallanex.app.camera360.R;
import com.gallanex.app.hardware.HardwareListActivity;
import com.gallanex.app.ricotheta.capture.PreviewCaptureActivity;
import com.gallanex.app.ricotheta.panorama.CreatePanoramaActivity;
import com.gallanex.app.ricotheta.panorama.LivePreviewActivity;
import com.gallanex.stubs.ThetaCameraStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The Theta capture screens, naming a panorama to saving it, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ThetaCaptureScreensTest {

    /**
     * Test one expects the app to join with the key "00012345", the part of this name between the
     * THETAXS prefix and ".OSC".
     */
    private static final String CAMERA_SSID = "THETAXS00012345.OSC";

    /**
     * A fresh stub per test; tests that need no camera stop it and set this to null so tearDown
     * does not stop it twice.
     */
    private ThetaCameraStub camera;
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Network id the shadow gave Home; tests check it is enabled again once the app leaves the
     * camera.
     */
    private int home;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the OS pick a free port, which getPort reads back.
        camera = ThetaCameraStub.start(0);
        System.setProperty("theta.ip", "127.0.0.1:" + camera.getPort());
        wifi.setWifiEnabled(true);
        WifiConfiguration usual = new WifiConfiguration();
        usual.SSID = "\"Home\"";
        // The tests read the camera's network at index 1 of getConfiguredNetworks, after this one.
        home = wifi.addNetwork(usual);
        // Enabling and reconnecting makes Home the joined network, so joined() gives "\"Home\""
        // until the app switches.
        wifi.enableNetwork(home, true);
        wifi.reconnect();
    }

    @After
    public void tearDown() {
        // Null when a test has already stopped the stub itself.
        if (camera != null) camera.stop();
    }

    /**
     * The next scan lists only the camera; the second test sets an empty list instead so no camera
     * is seen.
     */
    private void cameraInRange() {
        ScanResult result = new ScanResult();
        result.SSID = CAMERA_SSID;
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
    }

    /**
     * Loops until the condition holds, sleeping 10 ms of wall time per pass and advancing looper
     * time 100 ms per pass. For example, seconds = 15 gives a wall-clock deadline 15000 ms away;
     * past it, fail throws an AssertionError.
     */
    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // the camera's state is polled once a second
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /**
     * getNextStartedActivity pops the intent, so each started screen can be opened only once. If
     * nothing was started, intent is null and getComponent throws. The activity is built from that
     * same intent so its extras carry over.
     */
    private static <T extends Activity> T open(Class<T> screen, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The cast throws if id is not a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** From the live preview's first frame to the preview screen with the full shot downloaded. */
    private PreviewCaptureActivity capture(LivePreviewActivity live) throws InterruptedException {
        View shoot = live.findViewById(R.id.btn_capture);
        // The button is only checked after this wait, so a live preview that never enables it
        // fails the test after 15 s.
        await(shoot::isEnabled, 15);
        assertEquals(live.getString(R.string.feed_connected), text(live, R.id.txtCameraStatus));
        // a shot is told by the state's fingerprint changing, so the shot waits for the first state
        await(() -> ShadowLog.getLogsForTag("RICO_THETA_TRACE").stream().anyMatch(log -> log.msg.startsWith("onRicoThetaResponse :GET_STATE")), 15);
        shoot.performClick();
        await(() -> shadowOf(live).peekNextStartedActivity() != null, 15);
        // The live screen finishes as it hands over, so leaving the preview later has to start a
        // new live screen, as the last test shows.
        assertTrue(live.isFinishing());
        PreviewCaptureActivity preview = open(PreviewCaptureActivity.class, live);
        // A hidden bar at 100 tells a finished download from the failure case of the fourth test,
        // where the bar is also hidden.
        await(() -> preview.findViewById(R.id.linearLayoutButtonsPreview).getVisibility() == View.VISIBLE, 15);
        ProgressBar download = (ProgressBar) preview.findViewById(R.id.loading_photo_progress_bar);
        assertEquals(View.GONE, download.getVisibility());
        assertEquals(100, download.getProgress());
        return preview;
    }

    /**
     * Quoted, as Android stores SSIDs, e.g. "\"Home\"".
     */
    private String joined() {
        return wifi.getConnectionInfo().getSSID();
    }

    @Test
    public void panoramaNamedInAnEmptyAlbumIsShotAndSavedIntoIt() throws Exception {
        // The album goes straight into the database, so the albums list has exactly one row, at
        // position 0, clicked below.
        MyDB dba = new MyDB(app);
        dba.open(true);
        dba.insertAlbum("ALB1", "Harbour", 0);
        app.getSharedPreferences("app360", 0).edit().putBoolean("IS_THETA_LENS_USED", true).commit();
        cameraInRange();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.row_manage_tour).performClick();
        AlbumsActivity albums = open(AlbumsActivity.class, main);
        ListView list = (ListView) albums.findViewById(R.id.list);
        // A null view is enough to click position 0, the only album.
        list.performItemClick(null, 0, 0);
        CreatePanoramaActivity create = open(CreatePanoramaActivity.class, albums);
        ((EditText) create.findViewById(R.id.editPanoramaName)).setText("Pier");
        create.findViewById(R.id.btnValidate).performClick();
        assertTrue(create.isFinishing());
        LivePreviewActivity live = open(LivePreviewActivity.class, create);
        // the camera's network is added and joined, its key taken from its name
        assertEquals("\"" + CAMERA_SSID + "\"", joined());
        // Index 1 is the network added after Home; the key, like the SSID, is stored in quotes.
        assertEquals("\"00012345\"", wifi.getConfiguredNetworks().get(1).preSharedKey);
        // The GUID the app picked, used below to find the saved files and the database row.
        String guid = live.getIntent().getStringExtra("PICTURE_GUID");

        PreviewCaptureActivity preview = capture(live);
        // no Play services here: the location client fails to connect and the picture has no location
        await(() -> ShadowLog.getLogsForTag(PreviewCaptureActivity.TAG).stream().anyMatch(log -> log.msg.startsWith("Location services connection failed")), 10);
        preview.findViewById(R.id.btnUsePreview).performClick();

        File folder = new File(Environment.getExternalStorageDirectory(), "Vieweet");
        // Byte-for-byte equality with the stub's latest file proves the full download was saved,
        // not the 320x160 thumbnail.
        assertArrayEquals(camera.files.get(camera.getLatestFileUri()), Files.readAllBytes(new File(folder, guid + ".orig1.jpg").toPath()));
        BufferedImage thumb = ImageIO.read(new File(folder, guid + ".thumb21.jpg"));
        // 300x150 keeps the 2:1 shape of the stub's 2048x1024 shot.
        assertEquals(300, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        Cursor row = dba.getPicture(guid);
        assertTrue(row.moveToFirst());
        assertEquals("ALB1", row.getString(row.getColumnIndex("ALBUM_ID")));
        assertEquals("Pier", row.getString(row.getColumnIndex("PICTURE_NAME")));
        assertEquals(1, row.getInt(row.getColumnIndex("PICTURE_RICOTHETA")));
        // Null because the location client failed, as awaited above.
        assertTrue(row.isNull(row.getColumnIndex("PICTURE_LAT")));
        row.close();
        dba.close();
        // The adapter of the albums screen built at the start now counts the new picture.
        assertEquals(1, ((Album) list.getAdapter().getItem(0)).getCountPic());
        // the camera's network is forgotten and the usual one enabled again
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertTrue(shadowOf(wifi).isNetworkEnabled(home));
        Intent pictures = shadowOf(preview).getNextStartedActivity();
        assertEquals(PicturesActivity.class.getName(), pictures.getComponent().getClassName());
        // The pictures screen is opened on the same album, passed as "id".
        assertEquals("ALB1", pictures.getStringExtra("id"));
        assertTrue(preview.isFinishing());
        assertEquals("Successfully saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCameraTheNetworksStayAndThePreviewReportsNotConnected() throws Exception {
        // An empty scan means the camera is never found.
        shadowOf(wifi).setScanResults(Collections.emptyList());
        Intent intent = new Intent(app, CreatePanoramaActivity.class).putExtra("ALBUM", new Album("U", "ALB2", "Park", 0).albumToJSON());
        CreatePanoramaActivity create = Robolectric.buildActivity(CreatePanoramaActivity.class, intent).setup().get();
        create.findViewById(R.id.textHardwareLabel).performClick();
        // Popping the hardware list intent here leaves the live preview intent as the next one for
        // open.
        assertEquals(HardwareListActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        create.findViewById(R.id.btnValidate).performClick();
        // Stopped before the live screen exists, so nothing answers on theta.ip.
        camera.stop();
        camera = null;

        LivePreviewActivity live = open(LivePreviewActivity.class, create);
        // The screen starts out as connecting, yet Home stays joined and no network is added,
        // since the scan has no camera.
        assertEquals(live.getString(R.string.feed_connecting), text(live, R.id.txtCameraStatus));
        assertEquals("\"Home\"", joined());
        assertEquals(1, wifi.getConfiguredNetworks().size());
        // Allows up to 20 s for the attempt to give up.
        await(() -> text(live, R.id.txtCameraStatus).equals(live.getString(R.string.not_connected)), 20);
        assertFalse(live.findViewById(R.id.btn_capture).isEnabled());
        live.findViewById(R.id.button_import_capture).performClick();
        assertEquals("No found import integration", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The second build shows that a screen started while Wi-Fi still reads off keeps running.
     */
    @Test
    public void previewOpenedWithWifiOffTurnsItOn() throws Exception {
        cameraInRange();
        Intent intent = new Intent(app, LivePreviewActivity.class).putExtra("ALBUM", new Album("U", "ALB4", "Quay", 0).albumToJSON());
        shadowOf(app).grantPermissions("android.permission.CHANGE_WIFI_STATE");
        wifi.setWifiEnabled(false);
        Robolectric.buildActivity(LivePreviewActivity.class, intent).setup();
        // The screen turned Wi-Fi on and then joined the camera in the same setup.
        assertTrue(wifi.isWifiEnabled());
        assertEquals("\"" + CAMERA_SSID + "\"", joined());
        // on a device the adapter still reports off just after it is told to turn on
        wifi.setWifiEnabled(false);
        // The shadow now keeps the adapter off whatever the app requests, so it still reads off
        // when the next screen starts.
        shadowOf(wifi).setWifiModifiable(false);
        assertFalse(Robolectric.buildActivity(LivePreviewActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void shotWhoseFullImageCannotBeDownloadedIsReported() throws Exception {
        // No camera answers, so downloading the full image must fail.
        camera.stop();
        camera = null;
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        // A 320x160 thumbnail shaped like the stub's, passed in as the IMAGE extra.
        ImageIO.write(new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB), "jpg", thumb);
        Intent intent = new Intent(app, PreviewCaptureActivity.class).putExtra("IMAGE", thumb.toByteArray())
                .putExtra("fileUri", "100RICOH/R0000001.JPG").putExtra("PICTURE_GUID", "P5").putExtra("PANORAMA_NAME", "Quay")
                .putExtra("ALBUM", new Album("U", "ALB5", "Quay", 0).albumToJSON());
        PreviewCaptureActivity preview = Robolectric.buildActivity(PreviewCaptureActivity.class, intent).setup().get();
        // The buttons still appear on failure, but Use stays disabled so nothing can be saved.
        await(() -> preview.findViewById(R.id.linearLayoutButtonsPreview).getVisibility() == View.VISIBLE, 15);
        assertEquals(View.GONE, preview.findViewById(R.id.loading_photo_progress_bar).getVisibility());
        assertEquals("Failed to download the theta 360 photo. Try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(preview.findViewById(R.id.btnUsePreview).isEnabled());
    }

    @Test
    public void cancelledShotGoesBackToTheLivePreviewOnTheSameLink() throws Exception {
        cameraInRange();
        // From the Add button of an album's pictures
        MyDB dba = new MyDB(app);
        dba.open(true);
        dba.insertAlbum("ALB3", "Dock", 0);
        dba.insertPicture("PICTURE", "P0", "ALB3", "Old", "", 360, 180, 1, 0, true);
        dba.close();
        app.getSharedPreferences("app360", 0).edit().putBoolean("IS_THETA_LENS_USED", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.row_manage_tour).performClick();
        AlbumsActivity albums = open(AlbumsActivity.class, main);
        ((ListView) albums.findViewById(R.id.list)).performItemClick(null, 0, 0);
        PicturesActivity pictures = open(PicturesActivity.class, albums);
        pictures.findViewById(R.id.btn_add).performClick();
        CreatePanoramaActivity create = open(CreatePanoramaActivity.class, pictures);
        // No name is typed before validating.
        create.findViewById(R.id.btnValidate).performClick();
        LivePreviewActivity live = open(LivePreviewActivity.class, create);
        String guid = live.getIntent().getStringExtra("PICTURE_GUID");
        assertEquals("ALB3", new Album(live.getIntent().getStringExtra("ALBUM")).getAlbumGuid());
        // Kept to prove below that the cancel path reuses this network instead of adding it again.
        int camerasNetwork = wifi.getConfiguredNetworks().get(1).networkId;
        // The camera is still joined here, so the live screen opened from the preview has to work
        // on the same link.
        PreviewCaptureActivity preview = capture(live);

        preview.findViewById(R.id.btnCancelPreview).performClick();
        assertTrue(preview.isFinishing());
        LivePreviewActivity again = open(LivePreviewActivity.class, preview);
        assertEquals(guid, again.getIntent().getStringExtra("PICTURE_GUID"));
        // still on the camera's network, not joined anew
        assertEquals(camerasNetwork, wifi.getConfiguredNetworks().get(1).networkId);
        assertEquals("\"" + CAMERA_SSID + "\"", joined());
        // The reopened live screen reaches the camera again before its cancel is tested.
        await(again.findViewById(R.id.btn_capture)::isEnabled, 15);

        // cancel on the live preview leaves the camera and restores the usual networks
        again.findViewById(R.id.btn_cancel_capture).performClick();
        assertTrue(again.isFinishing());
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertTrue(shadowOf(wifi).isNetworkEnabled(home));
        // each is enabled without disabling the others (Robolectric records, but doesn't apply, that flag)
        assertFalse(shadowOf(wifi).getLastEnabledNetwork().second);
        // The camera's configuration is removed, not just disabled.
        assertNull(shadowOf(wifi).getWifiConfiguration(camerasNetwork));
    }
}
