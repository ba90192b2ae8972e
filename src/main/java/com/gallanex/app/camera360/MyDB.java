/*
 * Stores and reads the app's videos, camera kits, hotspots, albums and pictures in one SQLite
 * database, opened through MyDBhelper as "app360db" at version 2, with one table per kind. Callers
 * must call open before anything else, because every read and write goes through the db field that
 * open sets, and call close when finished. Each write method builds a ContentValues row from an
 * object's fields or from arguments. Insert methods return the new row id, or -1 on failure.
 * Update methods return whether any row matched. Query methods either return a Cursor the caller
 * must close, or return a count or a single Picture after closing their own cursor.
 */
package com.gallanex.app.camera360;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class MyDB {

	/**
	 * Built in the constructor; open asks it for the database handle.
	 */
	private final MyDBhelper dbhelper;
	/**
	 * Kept only so the argument-based insert overloads can read the current user id from shared
	 * preferences.
	 */
	private final Context context;
	/**
	 * Null until open runs; every other method dereferences it, so calling any of them first
	 * throws NullPointerException.
	 */
	private SQLiteDatabase db;
	public MyDB(Context context) {
		this.context = context;
		// Passes the database name "app360db", a null third argument and version 2 to the helper.
		dbhelper = new MyDBhelper(this.context, "app360db", null, 2);

	}

	/**
	 * Closes the handle that open set; calling this before open throws, since db is still null.
	 */
	public void close() {
		db.close();
	}

	/**
	 * Tries a writable handle first and falls back to a readable one if that throws
	 * SQLiteException; if the fallback also fails, its exception reaches the caller.
	 */
	public void open(boolean writing) throws SQLiteException {
		try {
			db = dbhelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbhelper.getReadableDatabase();
		}
	}

	/**
	 * Passes straight to the open database: call beginTransaction, then setTransactionSuccessful
	 * after all writes succeed, then endTransaction; ending without the success mark rolls the
	 * writes back.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	/**
	 * Writes every Video field, keyed by VIDEO_ID, and stores both dates as epoch milliseconds via
	 * getTime. A null date therefore throws NullPointerException, which the SQLiteException catch
	 * does not stop.
	 */
	public long insertVideo(Video item) {
		long _return;
		try {
			ContentValues values = new ContentValues();
			values.put("VIDEO_ID", item.videoGuid);
			values.put("VIDEO_NAME", item.name);
			values.put("VIDEO_PROGRESSION", item.progression);
			values.put("VIDEO_STATUS", item.status);
			values.put("VIDEO_DURATION", item.duration);
			values.put("VIDEO_READ_CODE", item.videoCode);
			values.put("VIDEO_STATUS", item.status);
			values.put("VIDEO_ORDER", item.order);
			values.put("VIDEO_UPDATED", item.dateUpdated.getTime());
			values.put("VIDEO_CREATED", item.dateCreated.getTime());
			_return = db.insert("VIDEO", null, values);
		} catch (SQLiteException e) {
			_return = -1;
		}
		return _return;
	}

	/**
	 * Rewrites every column except VIDEO_ID for the row whose VIDEO_ID equals videoGuid. Returns
	 * true only when at least one row changed; a swallowed SQLiteException or an unknown id both
	 * give false.
	 */
	public boolean updateVideo(Video item) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put("VIDEO_NAME", item.name);
			values.put("VIDEO_PROGRESSION", item.progression);
			values.put("VIDEO_STATUS", item.status);
			values.put("VIDEO_DURATION", item.duration);
			values.put("VIDEO_STATUS", item.status);
			values.put("VIDEO_ORDER", item.order);
			values.put("VIDEO_READ_CODE", item.videoCode);
			values.put("VIDEO_UPDATED", item.dateUpdated.getTime());
			values.put("VIDEO_CREATED", item.dateCreated.getTime());
			int count = db.update("VIDEO", values, 
					"VIDEO_ID=?", new String[] { String.valueOf(item.videoGuid) });
			if (count > 0) bReturn = true;
		} catch (SQLiteException e) {
		}
		return bReturn;
	}

	/**
	 * Inserts one camera kit keyed by CAMERA_KIT_REF. The stored lens and field-of-view numbers
	 * are copied as given, with no checks.
	 */
	public long insertCameraKit(CameraKit item) {
		long _return;
		try {
			ContentValues values = new ContentValues();
			values.put("CAMERA_KIT_REF", item.reference);
			values.put("CAMERA_KIT_NAME", item.name);
			values.put("CAMERA_MAKE", item.make);
			values.put("CAMERA_MODEL", item.model);
			values.put("LENS_HFOV", item.lensHfov);
			values.put("LENS_VFOV", item.lensVfov);
			values.put("FV_HFOV", item.fvHfov);
			values.put("FV_VFOV", item.fvVfov);
			values.put("LENS_DX", item.lensDX);
			values.put("LENS_DY", item.lensDY);
			values.put("LENS_DS", item.lensDS);
			_return = db.insert("CAMERA_KIT", null, values);
		} catch (SQLiteException e) {
			_return = -1;
		}
		return _return;
	}

	/**
	 * Matches the row on CAMERA_KIT_REF equal to item.reference and rewrites every other column,
	 * so the reference itself can't be changed here.
	 */
	public boolean updateCameraKit(CameraKit item) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put("CAMERA_KIT_NAME", item.name);
			values.put("CAMERA_MAKE", item.make);
			values.put("CAMERA_MODEL", item.model);
			values.put("LENS_HFOV", item.lensHfov);
			values.put("LENS_VFOV", item.lensVfov);
			values.put("FV_HFOV", item.fvHfov);
			values.put("FV_VFOV", item.fvVfov);
			values.put("LENS_DX", item.lensDX);
			values.put("LENS_DY", item.lensDY);
			values.put("LENS_DS", item.lensDS);
			int count = db.update("CAMERA_KIT", values, 
					"CAMERA_KIT_REF=?", new String[] { String.valueOf(item.reference) });
			if (count > 0) bReturn = true;
		} catch (SQLiteException e) {
		}
		return bReturn;
	}

	/**
	 * Stores a hotspot linking SOURCE_ID to DEST_ID, with THETA and PHI copied as given; dates are
	 * converted to milliseconds as in insertVideo.
	 */
	public long insertHotspot(Hotspot item) {
		long _return;
		try {
			ContentValues values = new ContentValues();
			values.put("HOTSPOT_ID", item.hotspotGuid);
			values.put("SOURCE_ID", item.sourceGuid);
			values.put("DEST_ID", item.destGuid);
			values.put("THETA", item.theta);
			values.put("PHI", item.phi);
			values.put("HOTSPOT_STATUS", item.status);
			values.put("HOTSPOT_UPDATED", item.dateUpdated.getTime());
			values.put("HOTSPOT_CREATED", item.dateCreated.getTime());
			_return = db.insert("HOTSPOT", null, values);
		} catch (SQLiteException e) {
			_return = -1;
		}
		return _return;
	}

	/**
	 * Matches on HOTSPOT_ID and rewrites source, destination, THETA, PHI, status and both dates.
	 */
	public boolean updateHotspot(Hotspot item) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put("SOURCE_ID", item.sourceGuid);
			values.put("DEST_ID", item.destGuid);
			values.put("THETA", item.theta);
			values.put("PHI", item.phi);
			values.put("HOTSPOT_STATUS", item.status);
			values.put("HOTSPOT_UPDATED", item.dateUpdated.getTime());
			values.put("HOTSPOT_CREATED", item.dateCreated.getTime());
			int count = db.update("HOTSPOT", values, 
					"HOTSPOT_ID=?", new String[] { String.valueOf(item.hotspotGuid) });
			if (count > 0) bReturn = true;
		} catch (SQLiteException e) {
		}
		return bReturn;
	}

	/**
	 * Binds hid as a parameter to the DELETE. Every exception is swallowed, so a missing row and a
	 * failed delete look the same to the caller.
	 */
	public void deleteHotspot(String hid) {
		try {
			db.execSQL("DELETE FROM HOTSPOT" + 
					" WHERE HOTSPOT_ID=?", new Object[] { String.valueOf(hid) });
		} catch (Exception e) {
		}
	}

	/**
	 * Starts at -1 so a caught SQLiteException returns -1. Unlike Video and Hotspot, the album
	 * dates are put as the fields hold them rather than through getTime.
	 */
	public long insertAlbum(Album album) {
		long _return = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("USER_ID", album.userGuid);
			values.put("ALBUM_ID", album.albumGuid);
			values.put("ALBUM_NAME", album.name);
			values.put("ALBUM_READ_CODE", album.albumCode);
			values.put("ALBUM_UPDATED", album.dateUpdated);
			values.put("ALBUM_CREATED", album.dateCreated);
			values.put("ALBUM_ORDER", album.order);
			values.put("ALBUM_STATUS", album.status);
			_return = db.insert("ALBUM", null, values);
		} catch (SQLiteException e) {
		}
		return _return;
	}

	/**
	 * Matches on ALBUM_ID and rewrites every other column, including USER_ID.
	 */
	public boolean updateAlbum(Album album) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put("USER_ID", album.userGuid);
			values.put("ALBUM_NAME", album.name);
			values.put("ALBUM_READ_CODE", album.albumCode);
			values.put("ALBUM_UPDATED", album.dateUpdated);
			values.put("ALBUM_CREATED", album.dateCreated);
			values.put("ALBUM_ORDER", album.order);
			values.put("ALBUM_STATUS", album.status);
			int count = db.update("ALBUM", values,
					"ALBUM_ID=?", new String[] { String.valueOf(album.albumGuid) });
			if (count > 0) bReturn = true;
		} catch (SQLiteException e) {
		}
		return bReturn;

	}

	/**
	 * Takes the user id from the "app360" preferences key "user_id", which is an empty string when
	 * unset. ALBUM_READ_CODE and ALBUM_ORDER are left out, so they get whatever the table defines.
	 * The two currentTimeMillis calls are separate and may differ by a millisecond.
	 */
	public long insertAlbum(String aid, String name, int status) {
		long _return = -1;
		try {
			String userId = context.getSharedPreferences("app360", Context.MODE_PRIVATE).getString("user_id", "");
			ContentValues values = new ContentValues();
			values.put("USER_ID", userId);
			values.put("ALBUM_ID", aid);
			values.put("ALBUM_NAME", name);
			values.put("ALBUM_UPDATED", System.currentTimeMillis());
			values.put("ALBUM_CREATED", System.currentTimeMillis());
			values.put("ALBUM_STATUS", status);
			_return = db.insert("ALBUM", null, values);
		} catch (SQLiteException e) {
		}
		return _return;
	}

	/**
	 * Copies every Picture field except description and always writes PICTURE_RICOTHETA as false,
	 * whatever the object holds.
	 */
	public long insertPicture(Picture picture) {
		long _return = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("USER_ID", picture.userGuid);
			values.put("PICTURE_ID", picture.pictureGuid);
			values.put("ALBUM_ID", picture.albumGuid);
			values.put("PICTURE_NAME", picture.name);
			values.put("PICTURE_READ_CODE", picture.pictureCode);
			values.put("PICTURE_HFOV", picture.hfov);
			values.put("PICTURE_VFOV", picture.vfov);
			values.put("PICTURE_TYPE", picture.type);
			values.put("PICTURE_ORDER", picture.order);
			values.put("PICTURE_STATUS", picture.status);
			values.put("PICTURE_COUNT_SHOT", picture.countShot);
			values.put("PICTURE_COUNT_UPLOAD", picture.countUpload);
			values.put("PICTURE_COMPASS", picture.yaw);
			values.put("PICTURE_LAT", picture.latitude);
			values.put("PICTURE_LON", picture.longitude);
			values.put("PICTURE_PROGRESSION", picture.progression);
			values.put("PICTURE_UPDATED", picture.dateUpdated);
			values.put("PICTURE_CREATED", picture.dateCreated);
			values.put("PICTURE_RICOTHETA", false);
			_return = db.insert("PICTURE", null, values);
		} catch (SQLiteException e) {
		}
		return _return;
	}

	/**
	 * Leaves PICTURE_ID, PICTURE_DESCRIPTION and PICTURE_RICOTHETA out of the row, so those stored
	 * columns keep their values.
	 */
	public boolean updatePicture(Picture picture) {
		boolean bReturn = false;
		try {
			ContentValues values = new ContentValues();
			values.put("USER_ID", picture.userGuid);
			values.put("ALBUM_ID", picture.albumGuid);
			values.put("PICTURE_NAME", picture.name);
			values.put("PICTURE_READ_CODE", picture.pictureCode);
			values.put("PICTURE_HFOV", picture.hfov);
			values.put("PICTURE_VFOV", picture.vfov);
			values.put("PICTURE_TYPE", picture.type);
			values.put("PICTURE_ORDER", picture.order);
			values.put("PICTURE_STATUS", picture.status);
			values.put("PICTURE_COUNT_SHOT", picture.countShot);
			values.put("PICTURE_COUNT_UPLOAD", picture.countUpload);
			values.put("PICTURE_COMPASS", picture.yaw);
			values.put("PICTURE_LAT", picture.latitude);
			values.put("PICTURE_LON", picture.longitude);
			values.put("PICTURE_UPDATED", picture.dateUpdated);
			values.put("PICTURE_CREATED", picture.dateCreated);
			values.put("PICTURE_PROGRESSION", picture.progression);
			int count = db.update("PICTURE", values,
					"PICTURE_ID=?", new String[] { String.valueOf(picture.pictureGuid) });
			if (count > 0) bReturn = true;
		} catch (SQLiteException e) {
		}
		return bReturn;

	}

	/**
	 * Inserts into the table the caller names, not a fixed PICTURE table. Upload count and
	 * progression start at 0, and isTheta360 is stored as 1 or 0. Latitude and longitude are not
	 * written.
	 */
	public long insertPicture(String tableName, String pid, String aid, String name, String description, 
			double hfov, double vfov, int countShot, int status, boolean isTheta360) {
		long _return = -1;
		try {
			String userId = context.getSharedPreferences("app360", Context.MODE_PRIVATE).getString("user_id", "");
			ContentValues values = new ContentValues();
			values.put("PICTURE_ID", pid);
			values.put("USER_ID", userId);
			values.put("ALBUM_ID", aid);
			values.put("PICTURE_HFOV", hfov);
			values.put("PICTURE_VFOV", vfov);
			values.put("PICTURE_NAME", name);
			values.put("PICTURE_DESCRIPTION", description);
			values.put("PICTURE_UPDATED", System.currentTimeMillis());
			values.put("PICTURE_CREATED", System.currentTimeMillis());
			values.put("PICTURE_STATUS", status);
			values.put("PICTURE_COUNT_SHOT", countShot);
			values.put("PICTURE_COUNT_UPLOAD", 0);
			values.put("PICTURE_PROGRESSION", 0);
			values.put("PICTURE_RICOTHETA", isTheta360 ? 1 : 0);
			_return = db.insert(tableName, null, values);
		} catch (SQLiteException e) {
		}
		return _return;
	}

	/**
	 * Same as the previous overload, but also writes PICTURE_LAT and PICTURE_LON from lat and lng.
	 */
	public long insertPicture(String tableName, String pid, String aid, String name, String description, 
			double lat, double lng, double hfov, double vfov, int countShot, int status, boolean isTheta360) {
		long _return = -1;
		try {
			String userId = context.getSharedPreferences("app360", Context.MODE_PRIVATE).getString("user_id", "");
			ContentValues values = new ContentValues();
			values.put("PICTURE_ID", pid);
			values.put("USER_ID", userId);
			values.put("ALBUM_ID", aid);
			values.put("PICTURE_HFOV", hfov);
			values.put("PICTURE_VFOV", vfov);
			values.put("PICTURE_NAME", name);
			values.put("PICTURE_DESCRIPTION", description);
			values.put("PICTURE_UPDATED", System.currentTimeMillis());
			values.put("PICTURE_CREATED", System.currentTimeMillis());
			values.put("PICTURE_STATUS", status);
			values.put("PICTURE_COUNT_SHOT", countShot);
			values.put("PICTURE_COUNT_UPLOAD", 0);
			values.put("PICTURE_LAT", lat);
			values.put("PICTURE_LON", lng);
			values.put("PICTURE_PROGRESSION", 0);
			values.put("PICTURE_RICOTHETA", isTheta360 ? 1 : 0);
			_return = db.insert(tableName, null, values);
		} catch (SQLiteException e) {
		}
		return _return;
	}

	/**
	 * Has no try block, so unlike deleteHotspot a SQLiteException reaches the caller.
	 */
	public void deletePicture(String pid) {
		db.delete("PICTURE", "PICTURE_ID=?", new String[] { String.valueOf(pid) });
	}	

	/**
	 * Changes only PICTURE_STATUS. The matched-row count is dropped, so an unknown pid does
	 * nothing without any signal.
	 */
	public void updatePictureStatus(String pid, int status) {
		ContentValues args = new ContentValues();
		args.put("PICTURE_STATUS", status);
		db.update("PICTURE", args, "PICTURE_ID=?", new String[] { String.valueOf(pid) });
	}

	/**
	 * Empties the five tables one at a time and stops at the first exception, which is swallowed.
	 * For example, if the ALBUM delete fails, PICTURE is already empty while HOTSPOT, VIDEO and
	 * CAMERA_KIT keep their rows, unless the caller wrapped the call in a transaction.
	 */
	public void purgeTables() {
		try {
			db.execSQL("DELETE FROM PICTURE");
			db.execSQL("DELETE FROM ALBUM");
			db.execSQL("DELETE FROM HOTSPOT");
			db.execSQL("DELETE FROM VIDEO");
			db.execSQL("DELETE FROM CAMERA_KIT");
		} catch (Exception e) {
		}
	}

	/**
	 * Empties whichever table is named; any failure is swallowed.
	 */
	public void purgeTable(String tableName) {
		try {
			db.execSQL("DELETE FROM " + tableName);
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes only pictures whose status is 5 or more; rows with lower statuses stay.
	 */
	public void purgePictures() {
		try {
			db.execSQL("DELETE FROM PICTURE WHERE PICTURE_STATUS >= 5");
		} catch (Exception e) {
		}
	}

	/**
	 * Returns every column of the rows matching pid, with the cursor before the first row; the
	 * caller must move it and close it.
	 */
	public Cursor getPicture(String pid) {
		Cursor cursor =
				db.query("PICTURE", null,
						"PICTURE_ID=?", new String[] { String.valueOf(pid) }, null, null, null);
		return cursor;
	}

	public int getAlbumPictureCount(String aid) {
		Cursor cursor =
				db.query("PICTURE", null, "ALBUM_ID=? AND PICTURE_STATUS > '-1'",
						new String[] { String.valueOf(aid) }, null, null, null);
		// Counts by loading a full cursor, closed once counted.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Returns the first visible picture of an album, built from the cursor row. Album rows come
	 * ordered by PICTURE_ORDER ascending over an inner newest-first list, so a picture with order
	 * 0 comes before one with order 1 however recent the latter is.
	 */
	public Picture getAlbumPicture(String aid) {
		Picture picture = null;
		String queryStrForAlbum  = "SELECT * FROM (SELECT * FROM PICTURE" +
				" WHERE ALBUM_ID=? AND PICTURE_STATUS > '-1'" +
				" ORDER BY PICTURE_CREATED DESC) ORDER BY PICTURE_ORDER ASC";
		String queryStrForLatest = "SELECT * FROM PICTURE" +
				" WHERE ALBUM_ID=? AND PICTURE_STATUS > '-1'" +
				" ORDER BY PICTURE_CREATED DESC";
		// Only the fixed all-F id switches to plain newest-first order, and the query still
		// filters on ALBUM_ID equal to that id. A null aid throws NullPointerException here.
		String queryStr = aid.equals("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF") ? queryStrForLatest : queryStrForAlbum;
		Cursor cursor = db.rawQuery(queryStr, new String[] { aid });
		// Returns null when the album has no visible picture. The cursor is closed either way.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			picture = new Picture(cursor);
		}
		cursor.close();
		return picture;
	}

	/**
	 * Counts one user's pictures with the same status filter as getAlbumPictureCount, loading the
	 * rows and closing the cursor.
	 */
	public int getPicturesCount(String uid) {
		Cursor cursor =
				db.query("PICTURE", null, "USER_ID=? AND PICTURE_STATUS > '-1'",
						new String[] { String.valueOf(uid) }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Returns an open cursor over the album rows matching aid; the caller closes it.
	 */
	public Cursor getAlbum(String aid) {
		Cursor cursor =
				db.query("ALBUM", null,
						"ALBUM_ID=?", new String[] { String.valueOf(aid) }, null, null, null);
		return cursor;
	}

	/**
	 * Counts a user's albums whose ALBUM_STATUS passes the > '-1' filter.
	 */
	public int getAlbumsCount(String uid) {
		Cursor cursor =
				db.query("ALBUM", null, "USER_ID=? AND ALBUM_STATUS > '-1'",
						new String[] { String.valueOf(uid) }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Uses the same nested ordering as the album branch of getAlbumPicture, but returns every row;
	 * the caller closes the cursor.
	 */
	public Cursor getAlbumPictures(String aid) {
		String queryStr  = "SELECT * FROM (SELECT * FROM PICTURE" +
				" WHERE ALBUM_ID=? AND PICTURE_STATUS > '-1'" +
				" ORDER BY PICTURE_CREATED DESC) ORDER BY PICTURE_ORDER ASC";
		Cursor cursor = db.rawQuery(queryStr, new String[] { String.valueOf(aid) });
		return cursor;
	}

	/**
	 * With isPurge true, no WHERE clause is used, so pictures of every status are returned.
	 * Otherwise the status filter applies. Rows are ordered by PICTURE_ID either way.
	 */
	public Cursor getAllPictures(boolean isPurge) {
		Cursor cursor =
				db.query("PICTURE", null,
						isPurge ? null : "PICTURE_STATUS > - 1",
								null, null, null, "PICTURE_ID");
		return cursor;
	}

	/**
	 * Purge mode returns every album ordered by ALBUM_ID. Otherwise only albums passing the status
	 * filter are returned, most recently updated first, with ties ordered by name.
	 */
	public Cursor getAllAlbums(boolean isPurge) {
		Cursor cursor =
				db.query("ALBUM", null,
						isPurge ? null : "ALBUM_STATUS > - 1", 
								null, null, null, isPurge ? "ALBUM_ID" : "ALBUM_UPDATED DESC, ALBUM_NAME");
		return cursor;
	}

	/**
	 * Returns true when at least one ALBUM row was deleted. Pictures with that ALBUM_ID are not
	 * touched here.
	 */
	public boolean removeAlbum(String aid) {
		return db.delete("ALBUM",
				"ALBUM_ID=?", new String[] { String.valueOf(aid) }) > 0;
	}

	/**
	 * Follows the same purge rule as getAllPictures, ordered by HOTSPOT_ID.
	 */
	public Cursor getAllHotspots(boolean isPurge) {
		Cursor cursor =
				db.query("HOTSPOT", null, isPurge ? null : "HOTSPOT_STATUS > - 1",
						null, null, null, "HOTSPOT_ID");
		return cursor;
	}

	/**
	 * Selects hotspots whose SOURCE_ID is pid, meaning those leading out of that picture, that
	 * pass the status filter.
	 */
	public Cursor getPictureHotspots(String pid) {
		Cursor cursor =
				db.query("HOTSPOT", null,
						"SOURCE_ID=? AND " + 
						"HOTSPOT_STATUS > '-1'", new String[] { String.valueOf(pid) }, null, null, null);
		return cursor;
	}

	/**
	 * Follows the same purge rule as getAllPictures, ordered by VIDEO_ID.
	 */
	public Cursor getAllVideos(boolean isPurge) {
		Cursor cursor =
				db.query("VIDEO", null,
						isPurge ? null : "VIDEO_STATUS > - 1",
								null, null, null, "VIDEO_ID");
		return cursor;
	}

	/**
	 * Returns every camera kit ordered by make and then model, with no WHERE clause in either
	 * mode.
	 */
	public Cursor getAllCameraKits(boolean isPurge) {
		Cursor cursor =
				db.query("CAMERA_KIT", null,
						null, null, null, null, "CAMERA_MAKE,CAMERA_MODEL");
		return cursor;
	}

}
