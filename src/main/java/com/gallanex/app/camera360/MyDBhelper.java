/*
 * Creates the local SQLite tables for pictures, albums, hotspots, videos and camera kits, and
 * rebuilds them when the schema version changes. SQLiteOpenHelper calls onCreate the first time a
 * database is opened, and onUpgrade when the version passed to the constructor is higher than the
 * stored one. onUpgrade drops every table, so all local rows are lost, then calls onCreate. It
 * also blanks five MD5_ entries in the "app360" preferences, the same file the constructor opens.
 */
package com.gallanex.app.camera360;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDBhelper extends SQLiteOpenHelper {
	
	/**
	 * Opened once in the constructor and used only by onUpgrade to reset the stored MD5_ strings.
	 */
	SharedPreferences prefs;

	public MyDBhelper(Context context, String name, CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
		prefs = context.getSharedPreferences("app360", Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v("open onCreate","Creating all the tables");        
		// Any SQLiteException is logged and swallowed, so statements after the failing one are not
		// run while onCreate still returns normally.
		try {
			// execSQL runs a single statement, so each CREATE INDEX goes in its own call.
			String sql = "create table PICTURE " + 
					"(PICTURE_ID text primary key "+
					",USER_ID text not null "+
					",ALBUM_ID text not null "+
					",PICTURE_NAME text "+
					",PICTURE_READ_CODE text "+
					",PICTURE_KIT text "+
					",PICTURE_COPYRIGHT text "+
					",PICTURE_LOGO text "+
					",PICTURE_DESCRIPTION text "+
					",PICTURE_HFOV double "+
					",PICTURE_VFOV double "+
					",PICTURE_LAT double "+
					",PICTURE_LON double "+
					",PICTURE_COMPASS double "+
					",PICTURE_AUDIO int "+
					",PICTURE_STATUS int "+
					",PICTURE_COUNT_SHOT int "+
					",PICTURE_COUNT_UPLOAD int "+
					",PICTURE_PROGRESSION double "+
					",PICTURE_TYPE int "+
					",PICTURE_ORDER int "+
					",PICTURE_RICOTHETA int "+
					",PICTURE_CREATED long "+
					",PICTURE_UPDATED long "+
					");";
			db.execSQL(sql);    
			// Lets lists of pictures be sorted on PICTURE_ORDER without a full table scan; ALBUM
			// gets the same kind of index below.
			db.execSQL("CREATE INDEX picture_sort_idx ON PICTURE(PICTURE_ORDER);");
			
			sql = "create table ALBUM "+
					"(ALBUM_ID text primary key "+
					",USER_ID text not null "+
					",ALBUM_NAME text not null "+
					",ALBUM_READ_CODE text "+
					",ALBUM_STATUS int "+
					",ALBUM_ORDER int "+
					",ALBUM_CREATED long "+
					",ALBUM_UPDATED long "+
					");";
			db.execSQL(sql);    
			db.execSQL("CREATE INDEX album_sort_idx ON ALBUM(ALBUM_ORDER);");
			
			sql = "create table HOTSPOT "+
					"(HOTSPOT_ID text primary key "+
					",SOURCE_ID text not null "+
					",DEST_ID text not null "+
					",THETA double "+
					",PHI double "+
					",HOTSPOT_STATUS int "+
					",HOTSPOT_TYPE int "+
					",HOTSPOT_INFO text null "+
					",HOTSPOT_CREATED long "+
					",HOTSPOT_UPDATED long "+
					");";
			db.execSQL(sql);   
			
			sql = "create table VIDEO "+
					"(VIDEO_ID text primary key "+
					",USER_ID text "+
					",VIDEO_READ_CODE text "+
					",VIDEO_NAME text "+
					",VIDEO_DURATION int "+
					",VIDEO_PROGRESSION int "+
					",VIDEO_STATUS int "+
					",VIDEO_ORDER int "+
					",VIDEO_CREATED long "+
					",VIDEO_UPDATED long "+
					");";
			db.execSQL(sql);   
			
			sql = "create table CAMERA_KIT"+
					"(CAMERA_KIT_REF text primary key "+
					",CAMERA_KIT_NAME text "+
					",CAMERA_MAKE text "+
					",CAMERA_MODEL text "+
					",LENS_HFOV double "+
					",LENS_VFOV double "+
					",LENS_DS double "+
					",LENS_DX double "+
					",LENS_DY double "+
					",FV_VFOV double "+
					",FV_HFOV double "+
					",CAMERA_KIT_ORDER int "+
					");";
			db.execSQL(sql);   
			
		} catch (SQLiteException e) {
			Log.v("open exception caught", e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	  
		db.execSQL("DROP TABLE IF EXISTS PICTURE");
		// PICTURE_UPLOAD is dropped here but is not recreated by onCreate.
		db.execSQL("DROP TABLE IF EXISTS PICTURE_UPLOAD");
		db.execSQL("DROP TABLE IF EXISTS ALBUM");
		db.execSQL("DROP TABLE IF EXISTS HOTSPOT");
		db.execSQL("DROP TABLE IF EXISTS VIDEO");
		db.execSQL("DROP TABLE IF EXISTS CAMERA_KIT");
		// The old and new version numbers are ignored; every upgrade rebuilds the same empty
		// schema.
		onCreate(db);
		
		// The digests are blanked only after the tables are rebuilt, and commit writes them
		// synchronously before onUpgrade returns.
		SharedPreferences.Editor mEditor = prefs.edit();		
		mEditor.putString("MD5_PICTURES", "");
		mEditor.putString("MD5_ALBUMS", "");
		mEditor.putString("MD5_VIDEOS", "");
		mEditor.putString("MD5_HOTSPOTS", "");
		mEditor.putString("MD5_CAMERAS", "");
		mEditor.commit();
	}

}
