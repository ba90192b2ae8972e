/*
 * Tests the local data layer on a Robolectric database. Before each test, open stores user "U1" in
 * the "app360" preferences and opens a MyDB. The tests write pictures, albums, hotspots, videos
 * and camera kits through its insert and update calls, then read them back through its cursors and
 * the model constructors. Other tests cover deletes and purges, a rebuild through MyDBhelper, the
 * JSON forms of Album and Picture, and how Settings writes server values into preferences. After
 * each test, close releases the database unless the test already closed it and set dba to null.
 */
package com.gallanex.app.camera360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.StrictMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	/**
	 * An album id made entirely of F digits. getAlbumPicture returns the newest picture for it,
	 * where it returns the first picture in order for other albums.
	 */
	static final String ALL_F = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
	Context context;
	SharedPreferences prefs;
	MyDB dba;

	@Before
	public void open() {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("app360", 0);
		// commit writes the user id synchronously. The capture-screen inserts and the
		// three-argument album insert take their user from this key.
		prefs.edit().putString("user_id", "U1").commit();
		dba = new MyDB(context);
		dba.open(true);
	}

	@After
	public void close() {
		// Null after the schema test, which closes the database itself, so it is not closed a
		// second time.
		if (dba != null)
			dba.close();
	}

	/**
	 * Builds a picture owned by "U1" and named "pano " plus its id. Order, creation time and
	 * status are the values that the ordering, newest-picture and hiding checks depend on.
	 */
	Picture picture(String pid, String aid, int order, long created, int status) {
		Picture p = new Picture();
		p.pictureGuid = pid;
		p.albumGuid = aid;
		p.userGuid = "U1";
		p.name = "pano " + pid;
		p.order = order;
		p.dateCreated = created;
		p.status = status;
		return p;
	}

	/**
	 * Reads one text column from every remaining row in cursor order, then closes the cursor, so
	 * each call needs a fresh cursor.
	 */
	List<String> ids(Cursor c, String column) {
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext())
			ids.add(c.getString(c.getColumnIndex(column)));
		c.close();
		return ids;
	}

	Picture read(String pid) {
		Cursor c = dba.getPicture(pid);
		// Null when no row has the id; otherwise a Picture built from the first row.
		return c.moveToFirst() ? new Picture(c) : null;
	}

	@Test
	public void picturesGoInUpdateAndComeBackInAlbumOrder() {
		Picture p = picture("P1", "A1", 2, 1000, 1);
		p.hfov = 360; p.vfov = 180; p.yaw = 12.5; p.latitude = 48.8; p.longitude = 2.3;
		p.countShot = 4; p.countUpload = 2; p.pictureCode = "code1"; p.type = 3;
		assertTrue(dba.insertPicture(p) > 0);
		// A second insert with the same picture id is refused with -1.
		assertEquals(-1, dba.insertPicture(p));
		dba.insertPicture(picture("P2", "A1", 1, 2000, 2));
		dba.insertPicture(picture("P3", "A1", 3, 3000, -1));
		// Only name, countUpload and status change here. The read-back below checks that the other
		// fields survive the update.
		p.name = "renamed"; p.countUpload = 4; p.status = 3;
		assertTrue(dba.updatePicture(p));
		// Updating an id that has no row returns false and does not insert one.
		assertFalse(dba.updatePicture(picture("nope", "A1", 0, 0, 0)));

		Picture back = read("P1");
		assertEquals("renamed", back.name);
		assertEquals("A1", back.albumGuid);
		assertEquals("code1", back.pictureCode);
		assertEquals(4, back.countUpload);
		assertEquals(4, back.countShot);
		assertEquals(3, back.type);
		assertEquals(3, back.status);
		assertEquals(12.5, back.yaw, 0);
		assertEquals(48.8, back.latitude, 0);
		assertEquals(1000, back.dateCreated);
		// Changes the status alone, from 3 to 4.
		dba.updatePictureStatus("P1", 4);
		assertEquals(4, read("P1").status);

		// Status -1 is hidden from the album's lists and counts, not from the purge listing
		assertEquals(2, dba.getAlbumPictureCount("A1"));
		// Of P1, P2 and P3 only two count, because P3 has status -1.
		assertEquals(2, dba.getPicturesCount("U1"));
		// Album order follows the order field: P2 (order 1) comes before P1 (order 2).
		assertEquals(List.of("P2", "P1"), ids(dba.getAlbumPictures("A1"), "PICTURE_ID"));
		// Both full listings come back in id order, unlike the album listing above.
		assertEquals(List.of("P1", "P2"), ids(dba.getAllPictures(false), "PICTURE_ID"));
		assertEquals(List.of("P1", "P2", "P3"), ids(dba.getAllPictures(true), "PICTURE_ID"));

		// The album's picture is its first in order; the all-F album's is its newest
		assertEquals("P2", dba.getAlbumPicture("A1").pictureGuid);
		dba.insertPicture(picture("F1", ALL_F, 1, 1000, 1));
		dba.insertPicture(picture("F2", ALL_F, 2, 5000, 1));
		// F1 has the lower order, but F2 is newer (5000 against 1000), so F2 is returned.
		assertEquals("F2", dba.getAlbumPicture(ALL_F).pictureGuid);
		// An album with no pictures yields null rather than throwing.
		assertNull(dba.getAlbumPicture("empty"));

		// The capture screens' inserts take the user from preferences and keep the Theta flag
		dba.insertPicture("PICTURE", "T1", "A2", "theta", "", 360, 180, 1, 0, true);
		// The longer overload also takes a position before the field of view: 45.5 reads back as
		// the latitude and 4 as the shot count.
		dba.insertPicture("PICTURE", "V1", "A2", "lens", "", 45.5, 6.5, 360, 180, 4, 0, false);
		Picture theta = read("T1"), lens = read("V1");
		assertEquals("U1", theta.userGuid);
		assertTrue(theta.isTheta360);
		assertFalse(lens.isTheta360);
		assertEquals(45.5, lens.latitude, 0);
		assertEquals(4, lens.countShot);
	}

	/**
	 * Counts and getAlbumPicture never hand their cursors to the caller, so they must close them
	 * themselves.
	 */
	@Test
	public void countsAndTheAlbumPictureCloseTheirCursors() {
		// the framework reports each cursor of this test's database collected unclosed
		String path = context.getDatabasePath("app360db").getPath();
		// The listener runs on whichever thread reports the leak, usually the finalizer, so the
		// list must accept adds from another thread.
		List<String> leaks = new CopyOnWriteArrayList<String>();
		// Only violations that mention this database's path are kept, so leaks from other
		// databases in the process do not fail the test.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run,
				v -> { if (v.getMessage().contains(path)) leaks.add(v.getMessage()); }).build());
		dba.insertPicture(picture("P1", "A1", 1, 1000, 1));
		// Twenty rounds of each call, including the empty album's null case, leave many cursors
		// for the collector to report if any stay open.
		for (int i = 0; i < 20; i++) {
			dba.getAlbumPictureCount("A1");
			dba.getAlbumPicture("A1");
			dba.getAlbumPicture("empty");
			dba.getPicturesCount("U1");
			dba.getAlbumsCount("U1");
		}
		// Several collect-and-finalize passes, because one pass may not finalize every dropped
		// cursor.
		for (int i = 0; i < 5; i++) {
			System.gc();
			System.runFinalization();
		}
		// The policy is reset before asserting so later tests do not inherit the listener.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		assertEquals(List.of(), leaks);
	}

	@Test
	public void albumsGoInUpdateAndComeBack() {
		Album a = new Album("U1", "A1", "Beach", 0);
		a.albumCode = "c1";
		a.dateUpdated = 1000;
		assertTrue(dba.insertAlbum(a) > 0);
		// This insert takes no user argument; reading A2 back below shows it gets "U1" from
		// preferences.
		assertTrue(dba.insertAlbum("A2", "Attic", 1) > 0);
		Album hidden = new Album("U1", "A3", "Hidden", 0);
		hidden.status = -1;
		dba.insertAlbum(hidden);
		a.name = "Seaside";
		assertTrue(dba.updateAlbum(a));
		assertFalse(dba.updateAlbum(new Album("U1", "nope", "x", 0)));

		Cursor c = dba.getAlbum("A1");
		c.moveToFirst();
		Album back = new Album(c, "P1", 3);
		c.close();
		assertEquals("Seaside", back.name);
		assertEquals("c1", back.albumCode);
		// Status reads back as 1 although the test never set it on this album.
		assertEquals(1, back.status);
		assertEquals(1000, back.dateUpdated);
		c = dba.getAlbum("A2");
		c.moveToFirst();
		assertEquals("U1", new Album(c, "", 0).userGuid);
		c.close();

		// A3, with status -1, is left out of the count.
		assertEquals(2, dba.getAlbumsCount("U1"));
		// Newest update first, hidden ones only in the purge listing (by id)
		assertEquals(List.of("A2", "A1"), ids(dba.getAllAlbums(false), "ALBUM_ID"));
		assertEquals(List.of("A1", "A2", "A3"), ids(dba.getAllAlbums(true), "ALBUM_ID"));
	}

	@Test
	public void hotspotsVideosAndCameraKitsGoInUpdateAndComeBack() {
		Hotspot h = new Hotspot();
		h.hotspotGuid = "H1"; h.sourceGuid = "P1"; h.destGuid = "P2"; h.theta = 90; h.phi = -10; h.status = 1;
		assertTrue(dba.insertHotspot(h) > 0);
		h.theta = 180;
		assertTrue(dba.updateHotspot(h));
		Hotspot other = new Hotspot();
		other.hotspotGuid = "H2"; other.sourceGuid = "P2"; other.destGuid = "P1";
		assertFalse(dba.updateHotspot(other));
		dba.insertHotspot(other);
		// Only H1 has P1 as its source. H2 merely points to P1, so it is not among this picture's
		// hotspots.
		Cursor c = dba.getPictureHotspots("P1");
		assertTrue(c.moveToFirst());
		Hotspot back = new Hotspot(c);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals("P2", back.destGuid);
		assertEquals(180, back.theta, 0);
		assertEquals(-10, back.phi, 0);
		// The full hotspot listing comes back in id order.
		assertEquals(List.of("H1", "H2"), ids(dba.getAllHotspots(false), "HOTSPOT_ID"));

		Video v = new Video();
		v.videoGuid = "V1"; v.name = "tour"; v.status = 1; v.duration = 30;
		v.dateCreated = new Date(1000); v.dateUpdated = new Date(2000);
		assertTrue(dba.insertVideo(v) > 0);
		// A video with an existing id is refused with -1, as pictures are.
		assertEquals(-1, dba.insertVideo(v));
		v.name = "tour 2"; v.progression = 50;
		assertTrue(dba.updateVideo(v));
		c = dba.getAllVideos(false);
		assertTrue(c.moveToFirst());
		assertEquals("tour 2", c.getString(c.getColumnIndex("VIDEO_NAME")));
		assertEquals(50, c.getInt(c.getColumnIndex("VIDEO_PROGRESSION")));
		// Dates are stored as epoch milliseconds, so new Date(2000) reads back as 2000.
		assertEquals(2000, c.getLong(c.getColumnIndex("VIDEO_UPDATED")));
		c.close();

		CameraKit kit = new CameraKit();
		kit.reference = "K1"; kit.make = "Zeta"; kit.model = "Z1";
		kit.lensHfov = 120; kit.lensVfov = 90; kit.fvHfov = 100; kit.fvVfov = 80; kit.lensDS = 1.5;
		assertTrue(dba.insertCameraKit(kit) > 0);
		CameraKit first = new CameraKit();
		first.reference = "K2"; first.make = "Alpha"; first.model = "A1";
		dba.insertCameraKit(first);
		kit.fvVfov = 70;
		assertTrue(dba.updateCameraKit(kit));
		c = dba.getAllCameraKits(false);
		assertEquals(2, c.getCount());
		// K1 was inserted first yet sits at position 1, behind K2 ("Alpha", "A1"). The listing
		// therefore follows neither insertion nor reference order.
		c.moveToPosition(1);
		CameraKit stored = new CameraKit(c);
		c.close();
		assertEquals("K1", stored.reference);
		assertEquals(120, stored.lensHfov, 0);
		assertEquals(100, stored.fvHfov, 0);
		assertEquals(70, stored.fvVfov, 0);
		assertEquals(1.5, stored.lensDS, 0);
	}

	@Test
	public void deletesAndPurges() {
		// Statuses 3 to 6. purgePictures keeps 3 and 4 and drops 5 and 6, as the next listing
		// shows.
		for (int status = 3; status <= 6; status++)
			dba.insertPicture(picture("P" + status, "A1", status, 0, status));
		dba.purgePictures();
		assertEquals(List.of("P3", "P4"), ids(dba.getAllPictures(true), "PICTURE_ID"));
		dba.deletePicture("P3");
		assertEquals(List.of("P4"), ids(dba.getAllPictures(true), "PICTURE_ID"));

		dba.insertAlbum("A1", "one", 1);
		// Removing an unknown album returns false.
		assertFalse(dba.removeAlbum("nope"));
		assertTrue(dba.removeAlbum("A1"));
		// The listing with hidden rows included is empty, so the album was deleted rather than
		// hidden.
		assertEquals(0, dba.getAllAlbums(true).getCount());

		Hotspot h = new Hotspot();
		h.hotspotGuid = "H1"; h.sourceGuid = "P4"; h.destGuid = "P5";
		dba.insertHotspot(h);
		dba.deleteHotspot("H1");
		assertEquals(0, dba.getAllHotspots(true).getCount());

		Video v = new Video();
		v.videoGuid = "V1"; v.dateCreated = v.dateUpdated = new Date();
		dba.insertVideo(v);
		dba.insertAlbum("A2", "two", 1);
		// purgeTable empties only the named table: the video is gone while album A2 remains.
		dba.purgeTable("VIDEO");
		assertEquals(0, dba.getAllVideos(true).getCount());
		assertEquals(1, dba.getAllAlbums(true).getCount());

		CameraKit kit = new CameraKit();
		kit.reference = "K1";
		dba.insertCameraKit(kit);
		dba.insertHotspot(h);
		// purgeTables clears pictures, albums, hotspots and camera kits, which the sum below
		// checks as zero.
		dba.purgeTables();
		assertEquals(0, dba.getAllPictures(true).getCount() + dba.getAllAlbums(true).getCount()
				+ dba.getAllHotspots(true).getCount() + dba.getAllCameraKits(true).getCount());
	}

	@Test
	public void schemaUpgradeRebuildsEmptyTablesAndBlanksMd5() {
		dba.insertPicture(picture("P1", "A1", 0, 0, 1));
		dba.insertAlbum("A1", "one", 1);
		// MyDB is closed first so the helper can open the file on its own.
		dba.close();
		// Stored MD5s that the rebuild must blank. MD5_ALBUMS was never set, yet it reads back as
		// an empty string afterwards.
		prefs.edit().putString("MD5_PICTURES", "abc").putString("MD5_CAMERAS", "def").commit();

		// Opening the file at version 3 through MyDBhelper rebuilds it: the rows written above are
		// missing from all five tables.
		MyDBhelper helper = new MyDBhelper(context, "app360db", null, 3);
		android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
		for (String table : new String[] { "PICTURE", "ALBUM", "HOTSPOT", "VIDEO", "CAMERA_KIT" }) {
			// Each count must be 0; the table name is the assertion message, so a failure names
			// its table.
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
			c.moveToFirst();
			assertEquals(table, 0, c.getInt(0));
			c.close();
		}
		helper.close();
		assertEquals("", prefs.getString("MD5_PICTURES", null));
		assertEquals("", prefs.getString("MD5_CAMERAS", null));
		assertEquals("", prefs.getString("MD5_ALBUMS", null));
		// Already closed by the helper; null keeps close from closing it again.
		dba = null;
	}

	@Test
	public void albumAndPictureJsonRoundTrips() throws Exception {
		Album a = new Album("U1", "A1", "Beach", 5);
		a.albumCode = "c1";
		a.dateCreated = 1000;
		// Round trip through albumToJSON. Status comes back as 1 although 5 was passed to the
		// constructor, and dateUpdated keeps whatever the Album held.
		Album album = new Album(a.albumToJSON());
		assertEquals("U1", album.userGuid);
		assertEquals("A1", album.albumGuid);
		assertEquals("Beach", album.name);
		assertEquals("c1", album.albumCode);
		assertEquals(1, album.status);
		assertEquals(1000, album.dateCreated);
		assertEquals(a.dateUpdated, album.dateUpdated);

		Picture p = picture("P1", "A1", 2, 1000, 5);
		p.kit = "K1"; p.hfov = 360; p.yaw = 30; p.countShot = 4; p.type = 3; p.isTheta360 = true;
		Hotspot h = new Hotspot();
		h.hotspotGuid = "H1"; h.sourceGuid = "P1"; h.destGuid = "P2"; h.theta = 45; h.phi = 5;
		p.hotspots.add(h);
		// The hotspot list travels inside the picture's JSON and comes back as Hotspot objects.
		Picture back = new Picture(p.pictureToJSON());
		assertEquals("P1", back.pictureGuid);
		assertEquals("pano P1", back.name);
		assertEquals("K1", back.kit);
		assertEquals(1000, back.dateCreated);
		assertEquals(2, back.order);
		assertEquals(3, back.type);
		assertEquals(4, back.countShot);
		assertEquals(30, back.yaw, 0);
		assertTrue(back.isTheta360);
		assertEquals(1, back.hotspots.size());
		assertEquals("P2", back.hotspots.get(0).destGuid);
		assertEquals(45, back.hotspots.get(0).theta, 0);

		// The upload form: lower-case keys, shot count twice, dates as text
		JSONObject server = new JSONObject(p.serverJSON());
		assertEquals("P1", server.getString("picture_id"));
		assertEquals("A1", server.getString("album_id"));
		assertEquals(4, server.getInt("picture_min"));
		assertEquals(4, server.getInt("picture_count"));
		assertEquals(3, server.getInt("picture_type"));
		assertEquals("K1", server.getString("picture_camera"));
		// Formatted in the JVM's default time zone, exactly as the test formats 1000 ms here.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1000L), server.getString("picture_created"));
	}

	@Test
	public void settingsWritePresentKeysAndDropTheUpdateOnBadValue() throws Exception {
		prefs.edit().putInt("TOUR_LIMIT", 7).commit();
		// IMAGE_LIMIT, given as the text "40", is stored as the int 40, and 1 and 0 become
		// booleans. TOUR_LIMIT is absent from this JSON and keeps its 7.
		new Settings().parseSettings(new JSONObject("{\"USER_PRO_LEVEL\":2,\"IMAGE_LIMIT\":\"40\","
				+ "\"ENABLE_STREET\":1,\"ENABLE_CAMERA\":0}"), prefs);
		assertEquals(2, prefs.getInt("USER_PRO_LEVEL", 0));
		assertEquals(40, prefs.getInt("IMAGE_LIMIT", 0));
		assertTrue(prefs.getBoolean("ENABLE_STREET", false));
		assertFalse(prefs.getBoolean("ENABLE_CAMERA", true));
		assertEquals(7, prefs.getInt("TOUR_LIMIT", 0));

		try {
			// VIDEO_LIMIT "many" makes the parse throw. TOUR_LIMIT 9 is valid but is not written
			// either, so the whole update is dropped.
			new Settings().parseSettings(new JSONObject("{\"TOUR_LIMIT\":9,\"VIDEO_LIMIT\":\"many\"}"), prefs);
			fail("a non-numeric value must fail");
		} catch (RuntimeException expected) {
		}
		assertEquals(7, prefs.getInt("TOUR_LIMIT", 0));
		assertFalse(prefs.contains("VIDEO_LIMIT"));
	}
}
