/*
 * Holds one phone camera's description: identifiers, maker and model, two pairs of field-of-view
 * values, and lens correction offsets and scale, filled from one database row or left at their
 * defaults.
 */
package com.gallanex.app.camera360;

import android.database.Cursor;

public class CameraKit {
	// reference
	String reference;
	String name;

	// Phone name
	String make;
	String model;

	// largest FOV shapes
	double lensHfov;
	double lensVfov;

	// final FOV shapes
	double fvHfov;
	double fvVfov;

	// lens correction offsets and scale
	double lensDX;
	double lensDY;
	double lensDS;

	public CameraKit() {
	}

	/**
	 * Load Phone Camera characteristics from database
	 */
	public CameraKit(Cursor cursor) {
		// Reads only the current row, so the cursor must already be positioned on a row; each
		// named column must exist, since getColumnIndex returns -1 for a missing one.
		reference = cursor.getString(cursor
				.getColumnIndex("CAMERA_KIT_REF"));
		name = cursor.getString(cursor
				.getColumnIndex("CAMERA_KIT_NAME"));

		make = cursor.getString(cursor
				.getColumnIndex("CAMERA_MAKE"));
		model = cursor.getString(cursor
				.getColumnIndex("CAMERA_MODEL"));

		lensHfov = cursor.getDouble(cursor
				.getColumnIndex("LENS_HFOV"));
		lensVfov = cursor.getDouble(cursor
				.getColumnIndex("LENS_VFOV"));
		fvHfov = cursor.getDouble(cursor
				.getColumnIndex("FV_HFOV"));
		fvVfov = cursor.getDouble(cursor
				.getColumnIndex("FV_VFOV"));
		lensDX = cursor.getDouble(cursor.getColumnIndex("LENS_DX"));
		lensDY = cursor.getDouble(cursor.getColumnIndex("LENS_DY"));
		lensDS = cursor.getDouble(cursor.getColumnIndex("LENS_DS"));
	}
}
