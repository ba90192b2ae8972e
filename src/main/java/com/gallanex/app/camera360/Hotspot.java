/*
 * Holds one hotspot: its own id, source and destination ids, theta and phi angles in degrees as
 * GLSurface compares them, timestamps, status, type and info.
 */
package com.gallanex.app.camera360;

import android.database.Cursor;

import java.util.Date;

public class Hotspot {
  String hotspotGuid;
  String sourceGuid;
  String destGuid;  
  double theta;
  double phi;
  Date dateCreated;
  Date dateUpdated;
  int status;
  int type;
  String info;
  
  public Hotspot() {
    dateCreated = new Date(System.currentTimeMillis());
    dateUpdated = new Date(System.currentTimeMillis());
  }
  
  /**
   * Reads the cursor's current row by column name; the dates are not read and stay null.
   */
  public Hotspot(Cursor cursor) {
    hotspotGuid = cursor.getString(cursor.getColumnIndex("HOTSPOT_ID"));
	  sourceGuid = cursor.getString(cursor.getColumnIndex("SOURCE_ID"));
	  destGuid = cursor.getString(cursor.getColumnIndex("DEST_ID"));
	  theta = cursor.getDouble(cursor.getColumnIndex("THETA"));
	  phi = cursor.getDouble(cursor.getColumnIndex("PHI"));
    status = cursor.getInt(cursor.getColumnIndex("HOTSPOT_STATUS"));
    type = cursor.getInt(cursor.getColumnIndex("HOTSPOT_TYPE"));
    info = cursor.getString(cursor.getColumnIndex("HOTSPOT_INFO"));
  }
}
