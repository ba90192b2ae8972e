/*
 * Drives the album and picture list screens under Robolectric. Each test seeds rows into the local
 * MyDB and matching entries into a WebServiceStub running on the loopback address, then opens the
 * albums list through MainActivity. It clicks rows, buttons and menu items and checks views,
 * toasts, started intents, database rows and the requests the stub recorded. setUp must run before
 * any activity is built: it points the app at the stub through the server.url and ping.host system
 * properties and stores user U in the app360 preferences. The album and picture helpers write both
 * sides at once, and await pumps the main looper until background replies have landed.
 */
package com.gallanex.app.camera360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallanex.app.ricotheta.panorama.CreatePanoramaActivity;
import com.gallanex.stubs.WebServiceStub;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** The albums and pictures lists, opened from MainActivity, with the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsPicturesTest {

    /**
     * A new stub per test; its albums, pictures and files collections decide what the service
     * answers, and its requests list records every call the app makes.
     */
    private WebServiceStub service;
    private MyDB dba;
    private AlbumsActivity albums;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub take any free port, which getPort then reports for the URL below.
        service = WebServiceStub.start(0, null);
        // The share test expects tour addresses built on this value, so every service call in
        // these tests reaches this stub.
        System.setProperty("server.url", "http://127.0.0.1:" + service.getPort());
        // An empty value makes the app report no Internet connection, as the offline cases below
        // show; they set it back to this address afterwards.
        System.setProperty("ping.host", "127.0.0.1");
        // This is the same database the activities read, kept open for seeding and checking until
        // tearDown closes it.
        dba = new MyDB(RuntimeEnvironment.getApplication());
        dba.open(true);
        // The user id U matches the userGuid of every seeded picture, and test 229 expects it in
        // the user_id query of the delete request.
        RuntimeEnvironment.getApplication().getSharedPreferences("app360", 0).edit().putString("user_id", "U").commit();
    }

    /**
     * Deleting an uploaded picture goes through this path, so a count of zero proves that a draft
     * removal or an offline attempt never reached the service.
     */
    private long updates() {
        return service.requests.stream().filter(r -> r.path.equals("/service/mobile_update")).count();
    }

    @After
    public void tearDown() {
        service.stop();
        dba.close();
    }

    /**
     * Albums are listed by dateUpdated, highest first: the values 3, 2 and 1 used below put A, B
     * and C in rows 0, 1 and 2. The albumCode "code" plus guid is what the share test finds in the
     * tour address ("/tour/codeA").
     */
    private void album(String guid, String name, long updated) {
        Album album = new Album("U", guid, name, 0);
        album.albumCode = "code" + guid;
        album.dateUpdated = updated;
        dba.insertAlbum(album);
        JsonObject held = new JsonObject();
        held.addProperty("album_id", guid);
        held.addProperty("album_name", name);
        service.albums.add(held);
    }

    /**
     * Statuses 0, 1 and 3 show the draft, upload and process colours, and status 5 hides the
     * status bar, as test 196 checks. With onService false the picture exists only locally, so the
     * service answers a delete with "Unknown picture".
     */
    private void picture(String guid, String album, int status, int progression, boolean onService) {
        Picture picture = new Picture();
        picture.pictureGuid = guid;
        picture.albumGuid = album;
        picture.userGuid = "U";
        picture.name = guid;
        picture.status = status;
        picture.progression = progression;
        // The order is the second character of the guid, so "P1" gives '1' (49) and "P2" gives '2'
        // (50), and the pictures list in guid order.
        picture.order = guid.charAt(1);
        dba.insertPicture(picture);
        JsonObject held = new JsonObject();
        held.addProperty("PICTURE_ID", guid);
        held.addProperty("ALBUM_ID", album);
        if (onService) service.pictures.add(held);
    }

    /**
     * Polls every 20 ms for up to ten seconds. Each round idles the main looper, so callbacks
     * posted from background threads run before the condition is read again.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /**
     * Goes through MainActivity's manage-tour row as a user would and builds AlbumsActivity from
     * the intent it started. The activity is kept in a field so tests can check the albums list
     * after a child screen finishes.
     */
    private AlbumsActivity openAlbums() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.row_manage_tour).performClick();
        albums = Robolectric.buildActivity(AlbumsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        return albums;
    }

    /**
     * Builds a new row view through the adapter with no view to reuse, so it shows the adapter's
     * data at the moment of the call and not a possibly stale on-screen child.
     */
    private View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the tap starts nothing, as for an empty album while no lens flag is set.
     */
    private Intent tapAlbum(int position) {
        ((ListView) albums.findViewById(R.id.list)).performItemClick(null, position, 0);
        return shadowOf(albums).getNextStartedActivity();
    }

    /** Opens the pictures list of the album at this position of the albums list. */
    private PicturesActivity openPictures(int position) {
        Intent intent = tapAlbum(position);
        // Fails here if the tap routed somewhere else, for example to a capture screen because the
        // album looked empty.
        assertEquals(PicturesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PicturesActivity.class, intent).setup().get();
    }

    /**
     * A picture counts as local when its cursor has at least one row; the cursor is closed before
     * returning.
     */
    private boolean local(String guid) {
        Cursor c = dba.getPicture(guid);
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    /** Taps the first row's delete button, then the confirmation. */
    private void removeFirst(Activity activity) {
        row(activity, 0).findViewById(R.id.btn_delete).performClick();
        validateRemove(activity);
    }

    private void validateRemove(Activity activity) {
        activity.findViewById(R.id.btn_validate_remove).performClick();
    }

    /**
     * Returns null when no toast has been shown since the test started, which the await conditions
     * rely on.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void albumsListShowsCountsAndThumbnailsAndOpensAlbumsByContent() throws Exception {
        album("A", "Garden", 3);
        album("B", "Empty", 2);
        album("C", "Lost", 1);
        // Garden gets a finished, uploaded picture and a local-only draft, which makes "2
        // pictures"; Lost's only picture has no thumbnail on the service.
        picture("P1", "A", 5, 0, true);
        picture("P2", "A", 0, 0, false);
        picture("Q1", "C", 5, 0, true);
        // A real PNG is stored under P1's thumb21 storage key, so the download has bytes to write
        // to Vieweet/P1.thumb21.jpg.
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        service.files.put(WebServiceStub.storageKey("U", "P1", "thumb21.jpg"), png.toByteArray());
        openAlbums();

        View garden = row(albums, 0), lost = row(albums, 2);
        assertEquals("Garden", text(garden, R.id.rowTitle));
        assertEquals("2 pictures", text(garden, R.id.rowSubTitle));
        assertEquals("0 pictures", text(row(albums, 1), R.id.rowSubTitle));
        File thumb = new File(Environment.getExternalStorageDirectory(), "Vieweet/P1.thumb21.jpg");
        // Both progress bars must hide, which shows that the loader ends both when the download
        // succeeds and when the service has no file.
        await(() -> thumb.exists() && garden.findViewById(R.id.bar_progression).getVisibility() == View.GONE
                && lost.findViewById(R.id.bar_progression).getVisibility() == View.GONE);
        ImageView shown = garden.findViewById(R.id.thumbImage);
        // -1 means the drawable was not created from a resource, so the downloaded bitmap replaced
        // the placeholder.
        assertEquals(-1, shadowOf(shown.getDrawable()).getCreatedFromResId());
        // a thumbnail the service doesn't have leaves the placeholder
        ImageView placeholder = lost.findViewById(R.id.thumbImage);
        assertEquals(R.drawable.ic_launcher, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Vieweet/Q1.thumb21.jpg").exists());

        // Garden has pictures, so the tap opens its pictures list with the album guid in the "id"
        // extra.
        assertEquals("A", openPictures(0).getIntent().getStringExtra("id"));
        // an empty album starts the chosen lens's capture, nothing without a lens
        assertNull(tapAlbum(1));
        // With this flag set, the empty album's tap starts CreatePanoramaActivity, carrying the
        // album as a string that the Album(String) constructor reads back.
        albums.getSharedPreferences("app360", 0).edit().putBoolean("IS_THETA_LENS_USED", true).commit();
        Intent theta = tapAlbum(1);
        assertEquals(CreatePanoramaActivity.class.getName(), theta.getComponent().getClassName());
        assertEquals("B", new Album(theta.getStringExtra("ALBUM")).albumGuid);
        // With both lens flags true, the tap opens CameraManager, so this flag takes precedence
        // over the other one.
        albums.getSharedPreferences("app360", 0).edit().putBoolean("IS_VIEWEET_LENS_USED", true).commit();
        assertEquals(CameraManager.class.getName(), tapAlbum(1).getComponent().getClassName());
    }

    @Test
    public void picturesListShowsStatusesAndButtonsFollowThem() {
        album("A", "Garden", 3);
        album("B", "Drafts", 2);
        // P1 to P4 cover statuses 0, 1, 3 and 5 with progressions 0, 30, 40 and 0; P5 fills album
        // B, which has nothing on the service.
        picture("P1", "A", 0, 0, false);
        picture("P2", "A", 1, 30, false);
        picture("P3", "A", 3, 40, true);
        picture("P4", "A", 5, 0, true);
        picture("P5", "B", 0, 0, false);
        openAlbums();
        PicturesActivity pictures = openPictures(0);

        int[] colours = {R.color.color_status_draft, R.color.color_status_upload, R.color.color_status_process};
        // The status bar's width is the thumbnail's width times the share, divided by 100. A draft
        // always fills the whole width even though its progression is 0; for a thumbnail 200 wide,
        // P2's 30 gives 60.
        int[] shares = {100, 30, 40};
        for (int i = 0; i < 3; i++) {
            View status = row(pictures, i).findViewById(R.id.view_status);
            assertEquals(pictures.getResources().getColor(colours[i]), ((ColorDrawable) status.getBackground()).getColor());
            int thumbWidth = row(pictures, i).findViewById(R.id.thumbImage).getLayoutParams().width;
            assertEquals(thumbWidth * shares[i] / 100, status.getLayoutParams().width);
        }
        assertEquals(View.GONE, row(pictures, 3).findViewById(R.id.view_status).getVisibility());
        // The picture in process (P3) has no delete button, while the finished one (P4) has one.
        assertEquals(View.GONE, row(pictures, 2).findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.VISIBLE, row(pictures, 3).findViewById(R.id.btn_delete).getVisibility());
        for (int id : new int[] {R.id.btn_send, R.id.btn_add, R.id.btn_edit})
            assertEquals(View.VISIBLE, pictures.findViewById(id).getVisibility());
        assertEquals(View.GONE, pictures.findViewById(R.id.btn_cancel).getVisibility());

        // nothing on the service yet: no edit
        PicturesActivity drafts = openPictures(1);
        assertEquals(View.GONE, drafts.findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.btn_send).getVisibility());
    }

    @Test
    public void deletingPicturesRemovesDraftsLocallyAndUploadedOnesThroughTheService() throws Exception {
        album("A", "Garden", 3);
        picture("P1", "A", 0, 0, false);
        picture("P2", "A", 5, 0, true);
        openAlbums();
        PicturesActivity pictures = openPictures(0);

        // Row 0 is the draft P1. Its delete button only opens the remove bar, and nothing is
        // removed until the validation.
        row(pictures, 0).findViewById(R.id.btn_delete).performClick();
        assertEquals(View.VISIBLE, pictures.findViewById(R.id.remove_bar).getVisibility());
        validateRemove(pictures);
        assertFalse(local("P1"));
        assertEquals(1, ((ListView) pictures.findViewById(R.id.list)).getAdapter().getCount());
        // A draft goes locally and at once, with no service request.
        assertEquals(0, updates());

        // P2 is now row 0. Being uploaded, it leaves the database only after the service answers,
        // hence the await.
        removeFirst(pictures);
        await(() -> !local("P2"));
        assertNull(service.findPicture("P2"));
        WebServiceStub.Request request = service.requests.stream().filter(r -> r.path.equals("/service/mobile_update")).findFirst().get();
        assertEquals("U", request.query.get("user_id"));
        // The request carries a user agent with the app's own prefix, which the stub records.
        assertTrue(request.userAgent.startsWith("Camera360/"));
        // the last picture gone, the list closes and the albums list shows the new count
        assertTrue(pictures.isFinishing());
        // The albums list was refreshed when the pictures screen closed, so its count already
        // shows the removal.
        assertEquals("0 pictures", text(row(albums, 0), R.id.rowSubTitle));
    }

    @Test
    public void deletingAnUploadedPictureFailsOfflineOrOnAServiceError() throws Exception {
        album("A", "Garden", 3);
        // P1 is marked uploaded but the service does not hold it, which yields the service's own
        // error message below.
        picture("P1", "A", 5, 0, false);
        openAlbums();
        PicturesActivity pictures = openPictures(0);
        // With no ping host the app refuses before contacting the service, so the mobile_update
        // count stays zero.
        System.setProperty("ping.host", "");
        removeFirst(pictures);
        await(() -> toast() != null);
        assertEquals("Sorry, you need Internet connection to manage your panaromas", toast());
        assertEquals(0, updates());

        System.setProperty("ping.host", "127.0.0.1");
        removeFirst(pictures);
        await(() -> "Unknown picture".equals(toast()));
        // A service error leaves the local row in place.
        assertTrue(local("P1"));

        // With the stub stopped, the connection itself fails and the generic network error is
        // shown.
        service.stop();
        removeFirst(pictures);
        await(() -> pictures.getString(R.string.General_ErrMsgNetwork).equals(toast()));

        // Called directly to reach the reply branches: a 500 with an empty errmess falls back to
        // General_ErrNotAvailable.
        pictures.parseDeleteResponse(new JSONObject("{\"result\":500,\"errmess\":\"\"}"));
        assertEquals(pictures.getString(R.string.General_ErrNotAvailable), toast());
        // a 200 without its data changes nothing
        int toasts = ShadowToast.shownToastCount();
        pictures.parseDeleteResponse(new JSONObject("{\"result\":200}"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(local("P1"));
    }

    @Test
    public void leavingThePicturesListWhileTheServiceDeletesIsQuiet() throws Exception {
        album("A", "Garden", 3);
        picture("P1", "A", 5, 0, true);
        // its thumbnail already here: no download waits on the held service
        File thumb = new File(Environment.getExternalStorageDirectory(), "Vieweet/P1.thumb21.jpg");
        thumb.getParentFile().mkdirs();
        // An empty file is enough to count as present.
        thumb.createNewFile();
        openAlbums();
        // The controller is kept so the test can drive pause, stop and destroy itself.
        ActivityController<PicturesActivity> controller = Robolectric.buildActivity(PicturesActivity.class, tapAlbum(0)).setup();
        // The reply comes only after the activity has been destroyed, as the comment below says,
        // while this monitor on the stub is held; the request is recorded before the lifecycle
        // ends.
        synchronized (service) {
            removeFirst(controller.get());
            await(() -> updates() == 1);
            controller.pause().stop().destroy();
        }
        // the reply arrives after onDestroy closed the database
        for (int i = 0; i < 10; i++) {
            // About one second of sleeping and idling lets the late reply reach the main thread;
            // the test only requires that nothing throws.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The service still deleted the picture even though nobody was left to show the result.
        assertNull(service.findPicture("P1"));
    }

    @Test
    public void albumMenuDeleteGoesBackToTheAlbumsListWhichAsksTheService() throws Exception {
        album("A", "Garden", 3);
        album("B", "Other", 2);
        picture("P1", "A", 5, 0, true);
        openAlbums();
        Intent opened = tapAlbum(0);
        PicturesActivity pictures = Robolectric.buildActivity(PicturesActivity.class, opened).setup().get();
        // RoboMenu lets the test inflate and select the options menu without a real action bar.
        RoboMenu menu = new RoboMenu(pictures);
        pictures.onCreateOptionsMenu(menu);
        pictures.onOptionsItemSelected(menu.findItem(R.id.menu_delete));
        assertTrue(pictures.isFinishing());
        // The result is handed to the albums list by hand, which answers by showing its own remove
        // bar for the album.
        shadowOf(albums).receiveResult(opened, Activity.RESULT_OK, shadowOf(pictures).getResultIntent());
        assertEquals(View.VISIBLE, albums.findViewById(R.id.remove_bar).getVisibility());

        System.setProperty("ping.host", "");
        validateRemove(albums);
        await(() -> toast() != null);
        // Offline, the validation closes the bar and shows a toast, and the album stays on the
        // service.
        assertEquals(View.GONE, albums.findViewById(R.id.remove_bar).getVisibility());
        assertNotNull(service.findAlbum("A"));

        System.setProperty("ping.host", "127.0.0.1");
        // Album A is row 0 at this point; once it is deleted, B moves up to row 0.
        removeFirst(albums);
        await(() -> dba.getAlbum("A").getCount() == 0);
        assertNull(service.findAlbum("A"));
        assertEquals("Other", text(row(albums, 0), R.id.rowTitle));

        // an album the service doesn't hold stays, with the service's message
        service.albums.clear();
        removeFirst(albums);
        await(() -> "Unknown tour".equals(toast()));
        assertEquals(1, dba.getAlbum("B").getCount());
    }

    @Test
    public void albumMenuSharesTheTourAddressAndEditRenamesTheAlbum() throws Exception {
        album("A", "Garden", 3);
        picture("P1", "A", 5, 0, true);
        openAlbums();
        PicturesActivity pictures = openPictures(0);
        RoboMenu menu = new RoboMenu(pictures);
        pictures.onCreateOptionsMenu(menu);

        pictures.onOptionsItemSelected(menu.findItem(R.id.menu_share));
        // Share starts a chooser whose EXTRA_INTENT holds the mail intent; its text is the tour
        // address built from server.url and the album code.
        Intent mail = shadowOf(pictures).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(System.getProperty("server.url") + "/tour/codeA", mail.getStringExtra(Intent.EXTRA_TEXT));

        pictures.onOptionsItemSelected(menu.findItem(R.id.menu_edition));
        // The edition item starts WebActivity in tour mode, with the page address in "url" and the
        // form data in "post".
        Intent edit = shadowOf(pictures).getNextStartedActivity();
        assertEquals("tour", edit.getStringExtra("mode"));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, edit).setup().get();
        // the page, as the WebView shows it: the editor for the posted album, then its save
        String page = post(edit.getStringExtra("url"), "mode=tour&id=A&data=" + URLEncoder.encode(edit.getStringExtra("post"), "UTF-8"));
        assertTrue(page, page.contains("value=\"Garden\""));
        page = post(System.getProperty("server.url") + "/web/tour/save", "album_id=A&album_name=Roses");
        // The offset 15 is the length of "JSON.stringify(", so the substring is the argument the
        // page passes, up to the closing "));".
        String saved = page.substring(page.indexOf("JSON.stringify(") + 15, page.indexOf("));"));
        // The interface object registered as "app" is called by reflection, as the page's script
        // would call tourSaved.
        Object app = shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("app");
        app.getClass().getMethod("tourSaved", String.class).invoke(app, saved);
        assertTrue(web.isFinishing());
        // WebActivity's result goes back to the pictures screen, which then updates its title and
        // the album row.
        shadowOf(pictures).receiveResult(edit, Activity.RESULT_OK, shadowOf(web).getResultIntent());

        assertEquals("Roses", ((TextView) pictures.findViewById(R.id.lbl_title)).getText().toString());
        Cursor c = dba.getAlbum("A");
        c.moveToFirst();
        assertEquals("Roses", new Album(c, "", 0).name);
    }

    /**
     * Posts a form to the stub and returns the whole body: the "\A" delimiter matches only at the
     * start of input, so next() reads everything.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void selectionScreensListOtherAlbumsAndFinishedPicturesReadOnly() {
        album("A", "Garden", 3);
        album("B", "Other", 2);
        picture("P1", "A", 5, 0, true);
        picture("P2", "A", 5, 0, true);
        picture("P3", "A", 0, 0, false);
        openAlbums();
        // The intent names the current album A and picture P1, and both selection screens leave
        // those out.
        Intent intent = new Intent().putExtra("albumGuid", "A").putExtra("pictureGuid", "P1");

        SelectionAlbumActivity albumChoice = Robolectric.buildActivity(SelectionAlbumActivity.class, intent).setup().get();
        ListView list = (ListView) albumChoice.findViewById(R.id.list);
        // Only B is listed, because A is the current album.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, row(albumChoice, 0).findViewById(R.id.btn_delete).getVisibility());
        list.performItemClick(null, 0, 0);
        assertEquals("B", shadowOf(albumChoice).getResultIntent().getStringExtra("selectedGuid"));
        assertEquals("SELECTION_ALBUM", shadowOf(albumChoice).getResultIntent().getStringExtra("source"));

        SelectionPictureActivity pictureChoice = Robolectric.buildActivity(SelectionPictureActivity.class, intent).setup().get();
        list = (ListView) pictureChoice.findViewById(R.id.list);
        // Only P2 is offered: P1 is the current picture and P3 is a draft, not a finished one.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, row(pictureChoice, 0).findViewById(R.id.btn_delete).getVisibility());
        list.performItemClick(null, 0, 0);
        assertEquals("P2", shadowOf(pictureChoice).getResultIntent().getStringExtra("selectedGuid"));
        assertEquals("SELECTION_PICTURE", shadowOf(pictureChoice).getResultIntent().getStringExtra("source"));
    }
}
