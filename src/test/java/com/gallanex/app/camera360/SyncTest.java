/*
 * Drives the albums list's sync against a local WebServiceStub seeded with two albums, three
 * pictures and some settings. It then checks what lands in the MyDB tables, in the list and in the
 * "app360" preferences. Each test opens MainActivity, follows the manage-tour row to
 * AlbumsActivity, taps the sync button and idles the main looper until the progress bar hides. The
 * stub records every request, so the tests can read the MD5s and user id the app sent. After each
 * test the stub is stopped and the database closed.
 */
package com.gallanex.app.camera360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/** The albums list's sync button, with the web service stand-in seeded from a file. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private WebServiceStub service;
    private MyDB dba;
    private AlbumsActivity albums;
    private SharedPreferences prefs;

    /**
     * One picture as the service sends it, written with single quotes. Each picture carries one
     * hotspot "H" plus its id, from itself to dest, with theta 90.
     */
    private static String picture(String id, String album, String type, int hfov, int status, String dest) {
        return "{'PICTURE_ID':'" + id + "','ALBUM_ID':'" + album + "','USER_ID':'U','PICTURE_NAME':'" + id + "','PICTURE_TYPE':'"
                + type + "','PICTURE_HFOV':" + hfov + ",'PICTURE_VFOV':90,'PICTURE_STATUS':" + status + ",'PICTURE_READ_CODE':'r"
                + id + "','PICTURE_CREATED':'2020-01-02 03:04:05','PICTURE_UPDATED':'2020-02-03 04:05:06','PICTURE_HOTSPOT':"
                + "[{'HOTSPOT_ID':'H" + id + "','SOURCE_ID':'" + id + "','DEST_ID':'" + dest + "','THETA':90,'PHI':10}]}";
    }

    @Before
    public void setUp() throws Exception {
        File seed = File.createTempFile("seed", ".json");
        // Album A gets all three pictures and B none; the settings raise the pro level and turn
        // the camera off. The single quotes become double quotes to make valid JSON.
        Files.write(seed.toPath(), ("{'settings':{'USER_PRO_LEVEL':2,'TOUR_PANO_LIMIT':10,'ENABLE_CAMERA':0},'albums':["
                + "{'album_id':'A','user_id':'U','album_name':'Garden','album_code':'cA','album_status':1,'album_created':1,'album_updated':3},"
                + "{'album_id':'B','user_id':'U','album_name':'Empty','album_status':1,'album_created':1,'album_updated':2}],'pictures':["
                + picture("P1", "A", "EQUI360", 360, 5, "P2") + "," + picture("P2", "A", "SPHERE", 360, 5, "P1") + ","
                + picture("P3", "A", "FLAT", 120, 2, "P1") + "]}").replace('\'', '"').getBytes());
        service = WebServiceStub.start(0, seed.getPath());
        // The app reaches the stub through this property, so it must be set before any activity is
        // built.
        System.setProperty("server.url", "http://127.0.0.1:" + service.getPort());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app360", 0);
        prefs.edit().putString("user_id", "U").commit();
        dba = new MyDB(RuntimeEnvironment.getApplication());
        dba.open(true);
    }

    @After
    public void tearDown() {
        service.stop();
        dba.close();
    }

    private void openAlbums() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.row_manage_tour).performClick();
        albums = Robolectric.buildActivity(AlbumsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the albums list's sync button and waits for its end. */
    private void sync() throws InterruptedException {
        albums.findViewById(R.id.btn_action).performClick();
        // The bar must show at once; otherwise the wait below could end before the sync ever ran.
        assertEquals(View.VISIBLE, albums.barProgression.getVisibility());
        BooleanSupplier done = () -> albums.barProgression.getVisibility() == View.GONE;
        // Results come back through the main looper, so it is idled at each 20 ms step, and the
        // test fails after 30 s.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The albums list: name = picture count. */
    private String listed() {
        // Keyed by album name, so the TreeMap prints in sorted order whatever the list order.
        Map<String, Integer> counts = new TreeMap<>();
        ListAdapter adapter = ((ListView) albums.findViewById(R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) counts.put(((Album) adapter.getItem(i)).name, ((Album) adapter.getItem(i)).countPic);
        return counts.toString();
    }

    private String column(String table, String id, String column) {
        // "PICTURE" reads the picture row. Any other table name reads the first hotspot whose
        // source is the id. Null when there is no row.
        Cursor c = table.equals("PICTURE") ? dba.getPicture(id) : dba.getPictureHotspots(id);
        String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        c.close();
        return value;
    }

    private WebServiceStub.Request lastSync() {
        // The last mobile_sync request; get() throws if the app made none.
        return service.requests.stream().filter(r -> r.path.equals("/service/mobile_sync")).reduce((a, b) -> b).get();
    }

    private JsonObject lastSent() {
        return lastSync().json("data").getAsJsonObject();
    }

    @Test
    public void firstSyncFillsAlbumsPicturesHotspotsAndSettings() throws Exception {
        openAlbums();
        sync();
        // B has no pictures and A has all three.
        assertEquals("{Empty=0, Garden=3}", listed());
        // Nothing is stored before the first sync, so the albums MD5 goes out empty.
        assertEquals("", lastSent().get("MD5_ALBUMS").getAsString());
        assertEquals("U", lastSync().query.get("user_id"));
        // type and shot counts from PICTURE_TYPE / PICTURE_HFOV, dates, hotspots
        String[][] rows = {{"P1", "1", "1", "5"}, {"P2", "3", "4", "5"}, {"P3", "2", "1", "2"}};
        for (String[] row : rows) {
            assertEquals(row[1], column("PICTURE", row[0], "PICTURE_TYPE"));
            assertEquals(row[2], column("PICTURE", row[0], "PICTURE_COUNT_SHOT"));
            assertEquals(row[3], column("PICTURE", row[0], "PICTURE_STATUS"));
        }
        assertEquals("rP2", column("PICTURE", "P2", "PICTURE_READ_CODE"));
        long updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-02-03 04:05:06").getTime();
        // Service dates arrive as text and are stored as epoch milliseconds, parsed in the default
        // zone.
        assertEquals(String.valueOf(updated), column("PICTURE", "P3", "PICTURE_UPDATED"));
        assertEquals("P2", column("HOTSPOT", "P1", "DEST_ID"));
        assertEquals("90", column("HOTSPOT", "P1", "THETA"));
        assertEquals(2, prefs.getInt("USER_PRO_LEVEL", 0));
        assertEquals(10, prefs.getInt("TOUR_PANO_LIMIT", 0));
        assertFalse(prefs.getBoolean("ENABLE_CAMERA", true));
        // A 32-character MD5 string for hotspots is stored, ready to be sent back on the next
        // sync.
        assertEquals(32, prefs.getString("MD5_HOTSPOTS", "").length());
    }

    @Test
    public void laterSyncsSendTheStoredMd5sAndBringOnlyChanges() throws Exception {
        openAlbums();
        sync();
        // nothing changed on the service: the MD5s go back and nothing is rewritten
        dba.updatePictureStatus("P3", 4);
        String md5Albums = prefs.getString("MD5_ALBUMS", ""), md5Pictures = prefs.getString("MD5_PICTURES", "");
        sync();
        assertEquals(md5Albums, lastSent().get("MD5_ALBUMS").getAsString());
        assertEquals(md5Pictures, lastSent().get("MD5_PICTURES").getAsString());
        assertEquals(prefs.getString("MD5_HOTSPOTS", ""), lastSent().get("MD5_HOTSPOTS").getAsString());
        assertEquals("4", column("PICTURE", "P3", "PICTURE_STATUS"));

        // a renamed album and a new picture come through
        service.findAlbum("B").addProperty("album_name", "Beach");
        service.pictures.add(new JsonParser().parse(picture("P4", "B", "EQUI360", 360, 5, "P1").replace('\'', '"')).getAsJsonObject());
        sync();
        // The renamed album now holds the new picture P4.
        assertEquals("{Beach=1, Garden=3}", listed());
        assertEquals("5", column("PICTURE", "P4", "PICTURE_STATUS"));
        // Both stored MD5s move on once the service data changed.
        assertNotEquals(md5Albums, prefs.getString("MD5_ALBUMS", ""));
        assertNotEquals(md5Pictures, prefs.getString("MD5_PICTURES", ""));
    }

    @Test
    public void aMalformedSettingOrAnUnreachableServiceLeavesTheDataAsItWas() throws Exception {
        // Local data that neither failed sync may touch.
        dba.insertAlbum("L", "Local", 1);
        prefs.edit().putString("MD5_ALBUMS", "old").commit();
        // A non-numeric TOUR_PANO_LIMIT makes the settings step of the sync fail.
        service.settings.addProperty("TOUR_PANO_LIMIT", "many");
        openAlbums();
        // Read before syncing, to compare with the toasts that follow.
        String error = albums.getString(R.string.General_ErrMsgNetwork);
        sync();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // No setting is written, not even the valid USER_PRO_LEVEL.
        assertFalse(prefs.contains("USER_PRO_LEVEL"));

        // The second sync cannot reach the service at all.
        service.stop();
        sync();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // After both failures only the local album is listed, P1 was never stored, and MD5_ALBUMS
        // is still "old".
        assertEquals("{Local=0}", listed());
        assertNull(column("PICTURE", "P1", "PICTURE_STATUS"));
        assertEquals("old", prefs.getString("MD5_ALBUMS", ""));
    }
}
