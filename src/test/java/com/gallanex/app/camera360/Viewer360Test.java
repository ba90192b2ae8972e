/*
 * Drives the 360° viewer under Robolectric the way a user reaches it: launcher, albums list,
 * pictures list, then a tap that starts the viewer for a result. Before each test a WebServiceStub
 * is started, the "server.url" property is pointed at its port, and a MyDB is seeded with albums A
 * and B and two pictures in A. Face images are files on external storage, which tests write or
 * check through local(). Rendering is observed through a proxy GL10 that records every call as
 * text, and frame() replays surface creation plus one draw because no render thread runs here.
 * Touches, menus and dialogs are fed straight to the surface or activity, and activity results are
 * handed back with receiveResult, since nothing moves results between activities by itself.
 */
package com.gallanex.app.camera360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallanex.stubs.WebServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/** The 360° viewer as opened from the pictures list of album A (Hall P1, Kitchen P2; album B empty). */
@RunWith(RobolectricTestRunner.class)
public class Viewer360Test {

    /**
     * Order matters: index 1 is "front", which tests compare with pathPanoTextures[1], and
     * Arrays.copyOf(FACES, 5) drops only "down".
     */
    private static final String[] FACES = {"left", "front", "right", "back", "up", "down"};
    /**
     * A fresh stub per test; it is started with port 0 and its real port is read back with
     * getPort() for the server URL.
     */
    private WebServiceStub service;
    private MyDB dba;
    /**
     * Kept by open() so tests can check the albums list after the viewer returns, as the move test
     * does with album B's count.
     */
    private AlbumsActivity albums;
    /**
     * Kept by open() because the viewer was started for a result from this activity, and tests
     * forward the viewer's result to it.
     */
    private PicturesActivity list;
    private Intent viewerIntent;
    /**
     * Filled by the proxy below and cleared at the start of each frame(), so it holds only the
     * calls of the latest frame.
     */
    private final List<String> glCalls = new ArrayList<>();
    /**
     * Each GL10 call is logged as its method name followed by Arrays.deepToString of its
     * arguments, e.g. "glRotatef[-90.0, 0.0, 1.0, 0.0]"; a call with no arguments gets "null"
     * appended, because deepToString(null) returns "null".
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                glCalls.add(method.getName() + Arrays.deepToString(args));
                return null;
            });

    @Before
    public void setUp() throws Exception {
        // Both properties must be set before open() creates any activity, so the viewer downloads
        // from this stub.
        service = WebServiceStub.start(0, null);
        System.setProperty("server.url", "http://127.0.0.1:" + service.getPort());
        System.setProperty("ping.host", "");
        // Seeds the rows every test relies on: Hall (P1) sorts before Kitchen (P2) by order, so
        // pictures-list positions 0 and 1 open P1 and P2.
        dba = new MyDB(RuntimeEnvironment.getApplication());
        dba.open(true);
        dba.insertAlbum("A", "Tour A", 0);
        dba.insertAlbum("B", "Tour B", 0);
        insertPicture("P1", "Hall", 0);
        insertPicture("P2", "Kitchen", 1);
    }

    @After
    public void tearDown() {
        // Stops the stub and closes the database after each test, so the next setUp begins from
        // its own service and seeds.
        service.stop();
        dba.close();
    }

    /**
     * Every seeded picture is in album A with user "U" and fov 360 × 180; user "U" and the guid
     * together form the storage key the first test fills.
     */
    private void insertPicture(String guid, String name, int order) {
        Picture picture = new Picture();
        picture.pictureGuid = guid;
        picture.albumGuid = "A";
        picture.userGuid = "U";
        picture.name = name;
        picture.status = 5;
        picture.hfov = 360;
        picture.vfov = 180;
        picture.order = order;
        dba.insertPicture(picture);
    }

    /**
     * The hotspot guid is source followed by dest, e.g. "P1P2". In the tests below a hotspot of
     * theta 30 shows up in a frame as glRotatef(-30, 0, 1, 0).
     */
    private void insertHotspot(String source, String dest, double theta) {
        Hotspot hotspot = new Hotspot();
        hotspot.hotspotGuid = source + dest;
        hotspot.sourceGuid = source;
        hotspot.destGuid = dest;
        hotspot.theta = theta;
        dba.insertHotspot(hotspot);
    }

    /**
     * For example local("P1", "front.jpg") is <external storage>/Vieweet/P1.front.jpg; tests read
     * and write faces through this path.
     */
    private File local(String guid, String name) {
        return new File(Environment.getExternalStorageDirectory(), "Vieweet/" + guid + "." + name);
    }

    /**
     * Empty files are enough for the viewer to treat the faces as present, so no download is
     * needed; the parent folder is created before the first file.
     */
    private void writeFaces(String guid) throws Exception {
        for (String face : FACES) {
            File file = local(guid, face + ".jpg");
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
        }
    }

    /** From the launcher: the albums list, the album's pictures, then a tap on the picture at this position. */
    private Viewer360Activity open(String album, int position) {
        // Each step builds the next activity from the intent the previous one started, as the real
        // back stack would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.row_manage_tour).performClick();
        albums = Robolectric.buildActivity(AlbumsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) albums.findViewById(R.id.list)).performItemClick(null, albumPosition(album), 0);
        list = Robolectric.buildActivity(PicturesActivity.class, shadowOf(albums).getNextStartedActivity()).setup().get();
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, position, 0);
        // The viewer is started for a result, and its intent is kept so the result can later be
        // delivered to the list under the same request.
        viewerIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Viewer360Activity.class.getName(), viewerIntent.getComponent().getClassName());
        Viewer360Activity viewer = Robolectric.buildActivity(Viewer360Activity.class, viewerIntent).setup().get();
        // No real GL thread calls this, so the size is set by hand: a 400 × 800 view whose
        // horizontal centre, x = 200, is what tap coordinates are measured from.
        surface(viewer).onSurfaceChanged(gl, 400, 800);
        return viewer;
    }

    /**
     * Linear scan by guid; the guid must be present in the list.
     */
    private int albumPosition(String guid) {
        ListView albumList = (ListView) albums.findViewById(R.id.list);
        int position = 0;
        while (!((Album) albumList.getItemAtPosition(position)).albumGuid.equals(guid)) position++;
        return position;
    }

    private GLSurface surface(Activity viewer) {
        // The GL surface is the first child of the canvas FrameLayout.
        return (GLSurface) ((FrameLayout) viewer.findViewById(R.id.canvas)).getChildAt(0);
    }

    /** What the render thread draws for one frame (it does not run under Robolectric). */
    private String frame(Activity viewer) {
        glCalls.clear();
        // onSurfaceCreated is replayed before each draw so the frame's texture setup also goes
        // through the recording proxy.
        surface(viewer).onSurfaceCreated(gl, null);
        surface(viewer).onDrawFrame(gl);
        return glCalls.toString();
    }

    /**
     * DOWN and UP share one timestamp and point; two calls in a row act as a double tap in the
     * tests below.
     */
    private void tap(Activity viewer, float x, float y) {
        long now = SystemClock.uptimeMillis();
        surface(viewer).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface(viewer).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns null when the progression layout is not VISIBLE, so null means that no message is
     * showing.
     */
    private String message(Activity viewer) {
        return viewer.findViewById(R.id.layout_progression).getVisibility() == View.VISIBLE
                ? ((TextView) viewer.findViewById(R.id.lbl_progression)).getText().toString() : null;
    }

    /**
     * Polls for up to 10 s, idling the main looper between 20 ms sleeps so work posted by
     * background downloads gets run; the final assert reports a timeout.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Cursor hotspots(String guid) {
        return dba.getPictureHotspots(guid);
    }

    @Test
    public void finishedPictureOpensWithItsFacesFetchedFromTheService() throws Exception {
        for (String face : FACES) {
            // The stub serves each face under the key built from user, picture and file name, with
            // bytes that spell the face name, so each saved file can be matched to its face.
            service.files.put(WebServiceStub.storageKey("U", "P1", face + ".jpg"), ("jpeg " + face).getBytes());
        }
        Viewer360Activity viewer = open("A", 0);
        // Checked right after open(), before any wait, while the download is still showing its
        // message.
        assertEquals(viewer.getString(R.string.Pano_DownloadingData), message(viewer));

        waitFor(() -> message(viewer) == null);
        for (String face : FACES) {
            assertArrayEquals(("jpeg " + face).getBytes(), Files.readAllBytes(local("P1", face + ".jpg").toPath()));
        }
        assertEquals("Hall", ((TextView) viewer.findViewById(R.id.lbl_title)).getText().toString());
        // Index 1 holds the front face, loaded from the local copy.
        assertEquals(local("P1", "front.jpg").getPath(), surface(viewer).pathPanoTextures[1]);
        // the six faces of the cube are drawn
        assertTrue(frame(viewer).contains("glDrawArrays[5, 20, 4]"));
    }

    @Test
    public void facesMissingOnDeviceAndServiceShowImageNotFound() throws Exception {
        // Every face except "down" is on the service, and none is on the device.
        for (String face : Arrays.copyOf(FACES, 5)) {
            service.files.put(WebServiceStub.storageKey("U", "P1", face + ".jpg"), face.getBytes());
        }
        Viewer360Activity viewer = open("A", 0);
        waitFor(() -> viewer.getString(R.string.Pano_ImageNotFound).equals(message(viewer)));
        assertEquals(View.GONE, viewer.findViewById(R.id.bar_progression).getVisibility());
        // The missing face is never written locally, and textures are not loaded.
        assertFalse(local("P1", "down.jpg").exists());
        assertFalse(surface(viewer).shouldLoadPanoTextures);
    }

    @Test
    public void thetaDraftOpensFromItsLocalShotOnly() throws Exception {
        // A picture in its own album C, opened at position 0; the first opening has no local shot
        // yet.
        dba.insertAlbum("C", "Theta tour", 0);
        dba.insertPicture("PICTURE", "T1", "C", "Theta", "", 360, 180, 1, 0, true);
        Viewer360Activity missing = open("C", 0);
        assertEquals(missing.getString(R.string.Pano_ImageNotFound), message(missing));

        // An empty orig1.jpg for T1 is enough for the second opening to show no message.
        File shot = local("T1", "orig1.jpg");
        shot.getParentFile().mkdirs();
        new FileOutputStream(shot).close();
        Viewer360Activity viewer = open("C", 0);
        assertEquals(null, message(viewer));
        // drawn as a sphere (strips of 49 slices) from the shot, nothing asked of the service
        assertTrue(frame(viewer).contains("glDrawArrays[5, 0, 98]"));
        // The request log shows that no face named front.jpg was asked for.
        assertFalse(service.requests.stream().anyMatch(request -> request.path.endsWith("front.jpg")));
    }

    @Test
    public void doubleTapOnEmptySpotAddsAHotspotToThePictureChosen() throws Exception {
        writeFaces("P1");
        Viewer360Activity viewer = open("A", 0);
        // x = 300 is 100 px right of the 200 px centre; the second tap at the same spot makes a
        // double tap on empty space.
        tap(viewer, 300, 400);
        tap(viewer, 300, 400);
        Intent select = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(SelectionPictureActivity.class.getName(), select.getComponent().getClassName());
        SelectionPictureActivity selection = Robolectric.buildActivity(SelectionPictureActivity.class, select).setup().get();
        ((ListView) selection.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // The selection's result goes back to the viewer under the intent it started, since
        // nothing delivers it here.
        shadowOf(viewer).receiveResult(select, Activity.RESULT_OK, shadowOf(selection).getResultIntent());

        Cursor cursor = hotspots("P1");
        assertTrue(cursor.moveToFirst());
        Hotspot stored = new Hotspot(cursor);
        assertEquals("P2", stored.destGuid);
        // 100 px right of the centre of a 400 px wide view at fov 85
        assertEquals(15.9375, stored.theta, 0.001);
        assertEquals(0, stored.phi, 0.001);
        // The new hotspot is drawn at its stored yaw with the sign flipped.
        assertTrue(frame(viewer).contains("glRotatef[-15.9375, 0.0, 1.0, 0.0]"));
    }

    @Test
    public void tapOnHotspotShowsThePictureItLeadsToWithItsHotspots() throws Exception {
        writeFaces("P1");
        writeFaces("P2");
        insertHotspot("P1", "P2", 30);
        insertHotspot("P2", "P1", 90);
        Viewer360Activity viewer = open("A", 0);
        // x = 380 is 180 px right of centre, where P1's hotspot at theta 30 is hit; the 300 ms of
        // looper time lets the single-tap handling run.
        tap(viewer, 380, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals("Kitchen", ((TextView) viewer.findViewById(R.id.lbl_title)).getText().toString());
        assertEquals(local("P2", "front.jpg").getPath(), surface(viewer).pathPanoTextures[1]);
        String frame = frame(viewer);
        // Only P2's own hotspot (theta 90) is drawn, and P1's (theta 30) is gone.
        assertTrue(frame.contains("glRotatef[-90.0, 0.0, 1.0, 0.0]"));
        assertFalse(frame.contains("glRotatef[-30.0, 0.0, 1.0, 0.0]"));
    }

    @Test
    public void tapOnEmptySpotTogglesTheBars() throws Exception {
        writeFaces("P1");
        Viewer360Activity viewer = open("A", 0);
        // A single tap at the centre, where there is no hotspot; each tap is given 300 ms of
        // looper time before the bar is checked.
        tap(viewer, 200, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, viewer.findViewById(R.id.top_bar).getVisibility());
        tap(viewer, 200, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.top_bar).getVisibility());
    }

    @Test
    public void doubleTapOnHotspotDeletesItOnceConfirmed() throws Exception {
        writeFaces("P1");
        insertHotspot("P1", "P2", 30);
        Viewer360Activity viewer = open("A", 0);
        // Negative first leaves the hotspot in place, so the second pass can double-tap it again
        // and confirm.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            tap(viewer, 380, 400);
            tap(viewer, 380, 400);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(viewer.getString(R.string.Viewer_RemoveHotspot), shadowOf(dialog).getMessage().toString());
            assertTrue(frame(viewer).contains("glRotatef[-30.0, 0.0, 1.0, 0.0]"));
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the positive button the hotspot is gone from the database and from the next frame.
        assertEquals(0, hotspots("P1").getCount());
        assertFalse(frame(viewer).contains("glRotatef[-30.0, 0.0, 1.0, 0.0]"));
    }

    @Test
    public void deleteFromTheViewerOpensTheListsConfirmationBar() throws Exception {
        writeFaces("P1");
        Viewer360Activity viewer = open("A", 0);
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        viewer.onOptionsItemSelected(menu.findItem(R.id.menu_delete));
        assertTrue(viewer.isFinishing());
        // The viewer's result code and intent are handed to the pictures list under the request
        // that opened the viewer.
        shadowOf(list).receiveResult(viewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

        assertEquals(View.VISIBLE, list.layoutRemove.getVisibility());
        assertEquals("P1", list.selectedPicture.pictureGuid);
        // Both pictures are still stored: the viewer only hands over to the list's confirmation
        // bar and deletes nothing itself.
        assertEquals(2, dba.getAlbumPictureCount("A"));
    }

    @Test
    public void moveToAnotherAlbumLeavesThisList() throws Exception {
        writeFaces("P1");
        Viewer360Activity viewer = open("A", 0);
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        viewer.onOptionsItemSelected(menu.findItem(R.id.menu_move));
        Intent select = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(SelectionAlbumActivity.class.getName(), select.getComponent().getClassName());
        SelectionAlbumActivity selection = Robolectric.buildActivity(SelectionAlbumActivity.class, select).setup().get();
        ((ListView) selection.findViewById(R.id.list)).performItemClick(null, 0, 0);
        shadowOf(viewer).receiveResult(select, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        assertTrue(viewer.isFinishing());
        shadowOf(list).receiveResult(viewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

        ListView pictures = (ListView) list.findViewById(R.id.list);
        assertEquals(1, pictures.getAdapter().getCount());
        ListView albumList = (ListView) albums.findViewById(R.id.list);
        // Album A's list is left with one picture, and album B now counts the moved one.
        assertEquals(1, ((Album) albumList.getItemAtPosition(albumPosition("B"))).countPic);
    }

    @Test
    public void panoramaNarrowerThanTheViewHoldsItsYawAndBackLeaves() throws Exception {
        Picture partial = new Picture();
        partial.pictureGuid = "P3";
        partial.albumGuid = "A";
        partial.userGuid = "U";
        partial.name = "Porch";
        partial.status = 5;
        // Only 60° wide, narrower than the view; order 2 puts it at list position 2.
        partial.hfov = 60;
        partial.vfov = 180;
        partial.order = 2;
        dba.insertPicture(partial);
        writeFaces("P3");
        Viewer360Activity viewer = open("A", 2);
        // two frames: the auto-rotation step of each is pinned back to yaw 0
        assertTrue(frame(viewer).contains("glRotatef[0.0, 0.0, 1.0, 0.0]"));
        assertTrue(frame(viewer).contains("glRotatef[0.0, 0.0, 1.0, 0.0]"));

        // Back is sent as a DOWN then an UP through the decor view, as a key press would arrive.
        viewer.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        viewer.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }
}
