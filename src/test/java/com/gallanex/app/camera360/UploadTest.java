/*
 * Covers sending drafts from an album's pictures screen to a local WebServiceStub and following
 * them through processing. Each test stores album A, writes draft rows with JPEG shots and a
 * thumbnail into the Vieweet folder, and walks MainActivity, AlbumsActivity and PicturesActivity
 * to reach the list. Uploads report back through the main looper, so await idles the looper until
 * a condition holds. Holding the stub's lock holds back its replies. The checks cover rows in
 * MyDB, list cells, visible buttons, and the requests and files the stub recorded.
 */
package com.gallanex.app.camera360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.gallanex.stubs.WebServiceStub;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** Sending drafts from the pictures list and following their processing, with the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private WebServiceStub service;
    private MyDB dba;
    /**
     * Where drafts keep their files; setUp creates it and the tests read it back to compare
     * uploaded bytes.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Vieweet");

    @Before
    public void setUp() throws Exception {
        service = WebServiceStub.start(0, null);
        System.setProperty("server.url", "http://127.0.0.1:" + service.getPort());
        // A loopback ping host lets the connectivity check pass; the error test blanks it to go
        // offline.
        System.setProperty("ping.host", "127.0.0.1");
        RuntimeEnvironment.getApplication().getSharedPreferences("app360", 0).edit().putString("user_id", "U").commit();
        dba = new MyDB(RuntimeEnvironment.getApplication());
        dba.open(true);
        dba.insertAlbum("A", "Garden", 1);
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        service.stop();
        dba.close();
    }

    /** A draft as the capture screens leave it: its row, its shots <guid>.orig<n>.jpg and thumbnail. */
    private void draft(String guid, int shots, boolean theta) throws Exception {
        // The n == 0 file is the thumbnail and files 1 to shots are the originals.
        dba.insertPicture("PICTURE", guid, "A", guid, "", 360.0, 180.0, shots, 0, theta);
        for (int n = 0; n <= shots; n++) {
            // Theta shots are 400 by 200, the others 150 by 200.
            BufferedImage image = new BufferedImage(theta ? 400 : 150, 200, BufferedImage.TYPE_INT_RGB);
            // Each file gets a different first pixel so the byte comparisons can tell the shots
            // apart.
            image.setRGB(0, 0, 0xFF0000 * n);
            ImageIO.write(image, "jpg", new File(dir, guid + (n == 0 ? ".thumb21.jpg" : ".orig" + n + ".jpg")));
        }
    }

    private PicturesActivity openPictures() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.row_manage_tour).performClick();
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) albums.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Taps the first album, A, and builds the pictures screen from the intent that tap queued.
        return Robolectric.buildActivity(PicturesActivity.class, shadowOf(albums).getNextStartedActivity()).setup().get();
    }

    private Picture stored(String guid) {
        Cursor c = dba.getPicture(guid);
        c.moveToFirst();
        Picture picture = new Picture(c);
        c.close();
        return picture;
    }

    private Picture cell(PicturesActivity pictures, int position) {
        return (Picture) ((ListView) pictures.findViewById(R.id.list)).getAdapter().getItem(position);
    }

    private List<WebServiceStub.Request> calls(String path) {
        return service.requests.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before each check so results posted from the background land; fails
        // after 30 s.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /**
     * Sends, holding back the service's first reply (it answers one call at a time) until the first
     * shot is written and its progress shows in the cell.
     */
    private void sendAndHoldFirstReply(PicturesActivity pictures) throws Exception {
        // While this thread holds the stub's lock, its first reply waits, so the first shot stays
        // in flight until its progress shows.
        synchronized (service) {
            pictures.findViewById(R.id.btn_send).performClick();
            await(() -> sending(pictures));
        }
    }

    /** A cell shows its shot's progress. */
    private boolean sending(PicturesActivity pictures) {
        for (int i = 0; i < ((ListView) pictures.findViewById(R.id.list)).getAdapter().getCount(); i++)
            if (cell(pictures, i).status == 1 && cell(pictures, i).progression > 0) return true;
        return false;
    }

    private static boolean visible(PicturesActivity pictures, int id) {
        return pictures.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sendUploadsEachDraftShotByShotUntilBothAreProcessing() throws Exception {
        draft("P1", 4, false);
        draft("T1", 1, true);
        PicturesActivity pictures = openPictures();
        sendAndHoldFirstReply(pictures);
        // Both drafts reach status 2, and the screen has finished uploading.
        await(() -> stored("P1").status == 2 && stored("T1").status == 2 && !pictures.isUploading);
        // Once done, only the add button shows; send and cancel are hidden.
        assertTrue(visible(pictures, R.id.btn_add) && !visible(pictures, R.id.btn_send) && !visible(pictures, R.id.btn_cancel));
        // One accepted upload per shot, four in all.
        assertEquals(4, stored("P1").countUpload);

        List<WebServiceStub.Request> uploads = calls("/service/mobile_upload");
        // Four P1 shots plus a single T1 file make five uploads.
        assertEquals(5, uploads.size());
        int shot = 0;
        for (WebServiceStub.Request upload : uploads) {
            JsonObject data = upload.json("data").getAsJsonObject();
            assertEquals("Garden", data.get("album_name").getAsString());
            assertEquals("U", upload.query.get("user_id"));
            if (data.get("picture_id").getAsString().equals("P1")) {
                // The index counts 1 to 4, and each upload carries the bytes of the shot with that
                // number.
                assertEquals(String.valueOf(++shot), upload.text("index"));
                assertEquals("90", upload.text("rotate"));
                assertArrayEquals(Files.readAllBytes(new File(dir, "P1.orig" + shot + ".jpg").toPath()), upload.parts.get("image_file").body);
            } else {
                // The Theta draft goes out as one equi_file with file_min 1 and no index.
                assertEquals("1", upload.text("file_min"));
                assertNull(upload.text("index"));
                assertArrayEquals(Files.readAllBytes(new File(dir, "T1.orig1.jpg").toPath()), upload.parts.get("equi_file").body);
            }
        }
        assertEquals(4, shot);
        assertEquals("Garden", service.findAlbum("A").get("album_name").getAsString());
        // The stub now holds P1 as processing and T1 typed EQUI360.
        assertEquals(2, service.findPicture("P1").get("PICTURE_STATUS").getAsInt());
        assertEquals("EQUI360", service.findPicture("T1").get("PICTURE_TYPE").getAsString());
    }

    @Test
    public void processingIsPolledUntilDoneThenTheThumbnailComesFromStorage() throws Exception {
        // T1 is already uploaded: status 2 locally, and below the stub holds its record and shot.
        draft("T1", 1, true);
        dba.updatePictureStatus("T1", 2);
        File thumb = new File(dir, "T1.thumb21.jpg");
        Files.write(thumb.toPath(), "local".getBytes());
        // the service as an upload leaves it: the picture processing, its shot stored
        service.pictures.add(new JsonParser().parse("{PICTURE_ID:T1,ALBUM_ID:A,USER_ID:U,PICTURE_STATUS:2,"
                + "PICTURE_PROGRESSION:0,PICTURE_HFOV:360,PICTURE_VFOV:180,PICTURE_READ_CODE:''}").getAsJsonObject());
        service.files.put("U/T1/orig1.jpg", Files.readAllBytes(new File(dir, "T1.orig1.jpg").toPath()));
        PicturesActivity pictures = openPictures();

        // every five seconds a poll, its progression shown, until status 5
        for (int step = 1; step <= 3; step++) {
            // Each 5 s of looper time brings one poll, and the progression rises by 34 per poll
            // with a cap of 100: 34, 68, 100.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            final double progression = Math.min(100, 34 * step);
            await(() -> cell(pictures, 0).progression == progression);
            assertEquals(step, calls("/service/mobile_progress").size());
        }
        // The third poll, at 100, also sets status 5.
        assertEquals(5, cell(pictures, 0).status);
        // The poll sends the ids being processed as a JSON array.
        assertEquals("[\"T1\"]", calls("/service/mobile_progress").get(0).text("data"));
        Picture done = stored("T1");
        // The read code comes from the service record and is not empty.
        assertEquals(service.findPicture("T1").get("PICTURE_READ_CODE").getAsString(), done.pictureCode);
        assertFalse(done.pictureCode.isEmpty());
        assertEquals(180.0, done.vfov, 0);
        // Processing leaves six faces and a thumbnail in the stub's storage, and each must decode
        // as an image.
        for (String face : new String[] {"left", "front", "right", "back", "up", "down", "thumb21"})
            assertNotNull(face, ImageIO.read(new java.io.ByteArrayInputStream(service.files.get("U/T1/" + face + ".jpg"))));
        // polling stops; the local thumbnail gave way to the one from storage
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten more seconds bring no further polls once status is 5.
        assertEquals(3, calls("/service/mobile_progress").size());
        ListView list = (ListView) pictures.findViewById(R.id.list);
        // Binding the cell starts the thumbnail fetch; the file ends up holding the stub's thumb21
        // bytes instead of "local".
        list.getAdapter().getView(0, null, list);
        await(thumb::exists);
        assertArrayEquals(service.files.get("U/T1/thumb21.jpg"), Files.readAllBytes(thumb.toPath()));
    }

    @Test
    public void tappingTheDraftBetweenItsShotsStartsNoSecondUpload() throws Exception {
        draft("P1", 4, false);
        PicturesActivity pictures = openPictures();
        pictures.findViewById(R.id.btn_send).performClick();
        // the first shot accepted, the next one on its way
        await(() -> cell(pictures, 0).countUpload >= 1);
        ((ListView) pictures.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Tapping the draft after its first shot is accepted must not start the upload over.
        await(() -> stored("P1").status == 2 && !pictures.isUploading);
        // Four uploads, one per shot, none repeated.
        assertEquals(4, calls("/service/mobile_upload").size());
    }

    @Test
    public void cancelStopsTheUploadAndReturnsTheCellToDraft() throws Exception {
        draft("P1", 4, false);
        PicturesActivity pictures = openPictures();
        // Cancel is tapped while the first reply is still held, so that reply arrives after the
        // cancel.
        synchronized (service) {
            pictures.findViewById(R.id.btn_send).performClick();
            await(() -> sending(pictures));
            pictures.findViewById(R.id.btn_cancel).performClick();
        }
        assertEquals(0, cell(pictures, 0).status);
        assertTrue(visible(pictures, R.id.btn_send) && !visible(pictures, R.id.btn_cancel));
        // the held reply to the first shot is dropped and nothing more goes out
        for (int i = 0; i < 10; i++) {
            // Ten rounds of sleeping and idling give any late reply or next shot time to show up.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the first shot went out, and no upload was counted.
        assertEquals(1, calls("/service/mobile_upload").size());
        assertEquals(0, stored("P1").countUpload);
        assertEquals(0, cell(pictures, 0).status);
        assertTrue(visible(pictures, R.id.btn_send));
    }

    @Test
    public void aServiceErrorShowsItsMessageAndOfflineAsksForMobileData() throws Exception {
        draft("P1", 4, false);
        // The first shot is replaced with text, which the stub rejects with the message the toast
        // shows.
        Files.write(new File(dir, "P1.orig1.jpg").toPath(), "not a picture".getBytes());
        PicturesActivity pictures = openPictures();
        pictures.findViewById(R.id.btn_send).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The file sent is not an image", ShadowToast.getTextOfLatestToast());
        // The draft returns to status 0 and can be sent again.
        assertEquals(0, cell(pictures, 0).status);
        assertTrue(visible(pictures, R.id.btn_send));
        assertEquals(1, calls("/service/mobile_upload").size());

        // A blank ping host makes the connectivity check fail, so the app asks about mobile data
        // instead of sending.
        System.setProperty("ping.host", "");
        pictures.findViewById(R.id.btn_send).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("You don't have a usable Wi-Fi connection...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Still one upload: nothing was sent while offline.
        assertEquals(1, calls("/service/mobile_upload").size());
    }
}
