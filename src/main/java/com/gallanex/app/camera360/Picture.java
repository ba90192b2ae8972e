/*
 * Holds one panorama picture and its hotspot links, and converts it to and from three forms. The
 * forms are a database row, the server's upper-case JSON object, and a camelCase JSON string that
 * pictureToJSON writes and Picture(String) reads back. serverJSON sends lower-case keys to the
 * server and formats dates with the same pattern that getDateFromUTCString parses. Both JSON
 * constructors swallow every exception, so a bad input yields a partly filled object rather than
 * an error.
 */
package com.gallanex.app.camera360;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Picture{

	public String pictureCode;
	public String pictureGuid;
	String albumGuid;
	String userGuid;
	String name;
	/**
	 * Milliseconds since the epoch; 0 means unknown, and PictureAdapter then shows "No date".
	 */
	public long dateCreated;
	long dateUpdated;
	int views;
	/**
	 * The server constructor sets this to 1, 2 or 3 from PICTURE_TYPE and PICTURE_HFOV.
	 */
	int type;
	String kit;
	double latitude;
	double longitude;
	double hfov;
	double vfov;
	double yaw;
	int status;
	int order;
	int audio;
	int countShot;
	public int countUpload;
	/**
	 * A percentage: PictureAdapter truncates it to an int and scales the status bar width by it
	 * over 100.
	 */
	double progression;
	String address;
	public boolean isTheta360;
	ArrayList<Hotspot> hotspots;

	public Picture(){
		hotspots = new ArrayList<Hotspot>();
		// Both timestamps start at the current clock, unlike the JSON constructors, which leave
		// them at 0 when the keys are absent.
		dateCreated = System.currentTimeMillis();
		dateUpdated = System.currentTimeMillis();
	}
	/**
	 * The cursor must sit on a row whose projection has every column read here, because
	 * getColumnIndex returns -1 for a missing column. Hotspots are not loaded from the row, so the
	 * list starts empty, and address and views keep their defaults.
	 */
	public Picture(Cursor c) {
		this.hotspots = new ArrayList<Hotspot>();
		this.name = c.getString(c.getColumnIndex("PICTURE_NAME"));
		this.albumGuid = c.getString(c.getColumnIndex("ALBUM_ID"));
		this.pictureGuid = c.getString(c.getColumnIndex("PICTURE_ID"));
		this.userGuid = c.getString(c.getColumnIndex("USER_ID"));
		this.pictureCode = c.getString(c.getColumnIndex("PICTURE_READ_CODE"));
		this.status = c.getInt(c.getColumnIndex("PICTURE_STATUS"));
		this.hfov = c.getDouble(c.getColumnIndex("PICTURE_HFOV"));
		this.vfov = c.getDouble(c.getColumnIndex("PICTURE_VFOV"));
		this.yaw = c.getDouble(c.getColumnIndex("PICTURE_COMPASS"));
		this.latitude = c.getDouble(c.getColumnIndex("PICTURE_LAT"));
		this.longitude = c.getDouble(c.getColumnIndex("PICTURE_LON"));
		this.countShot = c.getInt(c.getColumnIndex("PICTURE_COUNT_SHOT"));
		this.countUpload = c.getInt(c.getColumnIndex("PICTURE_COUNT_UPLOAD"));
		this.progression = c.getDouble(c.getColumnIndex("PICTURE_PROGRESSION"));
		this.audio = c.getInt(c.getColumnIndex("PICTURE_AUDIO"));
		this.dateCreated = c.getLong(c.getColumnIndex("PICTURE_CREATED"));
		this.dateUpdated = c.getLong(c.getColumnIndex("PICTURE_UPDATED"));
		this.order = c.getInt(c.getColumnIndex("PICTURE_ORDER"));
		this.type = c.getInt(c.getColumnIndex("PICTURE_TYPE"));
		this.kit = c.getString(c.getColumnIndex("PICTURE_KIT"));
		// Only a stored value of exactly 1 gives true; 0, NULL or any other number gives false.
		this.isTheta360 = (c.getInt(c.getColumnIndex("PICTURE_RICOTHETA"))==1) ? true:false;
	}
	
	/**
	 * Each key is optional except PICTURE_TYPE. If it is absent, getString throws, and the type,
	 * the counts and the hotspot list are skipped, leaving hotspots null.
	 */
	public Picture(JSONObject jsonObj){
		try {
			if (jsonObj.has("PICTURE_NAME"))
				this.name = jsonObj.getString("PICTURE_NAME");
			if (jsonObj.has("ALBUM_ID"))
				this.albumGuid = jsonObj.getString("ALBUM_ID");
			if (jsonObj.has("PICTURE_ID"))
				this.pictureGuid = jsonObj.getString("PICTURE_ID");
			if (jsonObj.has("USER_ID"))
				this.userGuid = jsonObj.getString("USER_ID");
			if (jsonObj.has("PICTURE_STATUS"))
				this.status = jsonObj.getInt("PICTURE_STATUS");
			if (jsonObj.has("PICTURE_HFOV"))
				this.hfov = jsonObj.getDouble("PICTURE_HFOV");
			if (jsonObj.has("PICTURE_VFOV"))
				this.vfov = jsonObj.getDouble("PICTURE_VFOV");
			if (jsonObj.has("PICTURE_COMPASS"))
				this.yaw = jsonObj.getDouble("PICTURE_COMPASS");
			if (jsonObj.has("PICTURE_LAT"))
				this.latitude = jsonObj.getDouble("PICTURE_LAT");
			if (jsonObj.has("PICTURE_LON"))
				this.longitude = jsonObj.getDouble("PICTURE_LON");
			if (jsonObj.has("PICTURE_AUDIO"))
				this.audio = jsonObj.getInt("PICTURE_AUDIO");
			if (jsonObj.has("PICTURE_COUNT_SHOT"))
				this.countShot = jsonObj.getInt("PICTURE_COUNT_SHOT");
			if (jsonObj.has("PICTURE_COUNT_UPLOAD"))
				this.countUpload = jsonObj.getInt("PICTURE_COUNT_UPLOAD");
			if (jsonObj.has("PICTURE_CREATED"))
				this.dateCreated = getDateFromUTCString(jsonObj.getString("PICTURE_CREATED")).getTime();
			if (jsonObj.has("PICTURE_UPDATED"))
				this.dateUpdated = getDateFromUTCString(jsonObj.getString("PICTURE_UPDATED")).getTime();
			if (jsonObj.has("PICTURE_READ_CODE"))
				this.pictureCode = jsonObj.getString("PICTURE_READ_CODE");
			// The counts read above are overwritten here. "EQUI360" gives type 1 with one shot.
			// Any other type whose PICTURE_HFOV is exactly 360 gives type 3 with four shots and
			// four uploads; for example, HFOV 360.0 takes this branch. Anything else gives type 2.
			// The else branch needs PICTURE_HFOV, or getDouble throws and the hotspots are
			// skipped.
			if (jsonObj.getString("PICTURE_TYPE").equals("EQUI360")){
				this.type = 1;
				this.countUpload = 1;
				this.countShot = 1;
			}else if (jsonObj.getDouble("PICTURE_HFOV") == 360){
				this.type = 3;
				this.countUpload = 4;
				this.countShot = 4;
			}else{
				this.countUpload = 1;
				this.countShot = 1;
				this.type = 2;
			}

			this.hotspots = new ArrayList<Hotspot>();
			// Hotspot status is not read from the server form, unlike in Picture(String).
			if (jsonObj.has("PICTURE_HOTSPOT")){
				JSONArray hotspot_objects = jsonObj.getJSONArray("PICTURE_HOTSPOT");
				for (int i = 0; i < hotspot_objects.length(); i++) {
			        JSONObject link = hotspot_objects.getJSONObject(i);
			        Hotspot newHotspot = new Hotspot();
			        if (link.has("HOTSPOT_ID"))
			        	newHotspot.hotspotGuid = link.getString("HOTSPOT_ID");
			        if (link.has("SOURCE_ID"))
			        	newHotspot.sourceGuid = link.getString("SOURCE_ID");
			        if (link.has("DEST_ID"))
			        	newHotspot.destGuid = link.getString("DEST_ID");
			        if (link.has("THETA"))
			        	newHotspot.theta = link.getDouble("THETA");
			        if (link.has("PHI"))
			        	newHotspot.phi = link.getDouble("PHI");
			        if (link.has("HOTSPOT_TYPE"))
			        	newHotspot.type = link.getInt("HOTSPOT_TYPE");
			        if (link.has("HOTSPOT_INFO"))
			        	newHotspot.info = link.getString("HOTSPOT_INFO");
			        this.hotspots.add(newHotspot);
			    }
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Returns an empty string if any put throws. org.json removes a key whose value is null, so a
	 * missing name or kit is left out rather than sent as null. countShot is sent both as
	 * picture_min and picture_count. countUpload, audio, progression and isTheta360 are not sent.
	 */
	public String serverJSON(){
		String result = "";
		JSONObject object = new JSONObject();
		try {
			object.put("user_id",  userGuid);
			object.put("picture_id", pictureGuid);
			object.put("album_id", albumGuid);
			object.put("picture_name", name);
			object.put("picture_lat", latitude);
			object.put("picture_lon", longitude);
			object.put("picture_hfov", hfov);
			object.put("picture_vfov", vfov);
			object.put("picture_min", countShot);
			object.put("picture_count", countShot); 
			object.put("picture_type", type);
			object.put("picture_projection", "");
			object.put("picture_info", "");
			object.put("picture_compass", yaw);
			object.put("picture_order", order);
			object.put("picture_status", status);
			object.put("picture_camera", kit); 
			object.put("picture_code", pictureCode);
			// The long millisecond values are accepted by DateFormat.format(Object) as Numbers.
			// The pattern has no zone, so the device's default time zone is used both here and
			// when parsing.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			object.put("picture_created",df.format(dateCreated));
			object.put("picture_updated",df.format(dateUpdated));	
			object.put("picture_address",address);
			result = object.toString();
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Local round-trip form that the Picture(String) constructor reads back.
	 */
	public String pictureToJSON(){
		String result = "";
		JSONObject object = new JSONObject();
		try {
			object.put("pictureCode", pictureCode);
			object.put("pictureGuid", pictureGuid);
			object.put("albumGuid", albumGuid);
			object.put("userGuid", userGuid);
			object.put("name", name);
			object.put("views", views);
			object.put("type",type);
			object.put("kit",kit);
			object.put("dateCreated",dateCreated);
			object.put("dateUpdated",dateUpdated);
			object.put("latitude",latitude);
			object.put("longitude",longitude);
			object.put("hfov",hfov);
			object.put("vfov",vfov);
			object.put("yaw",yaw);
			object.put("audio",audio);
			object.put("status",status);
			object.put("order",order);
			object.put("countShot",countShot);
			object.put("countUpload",countUpload);
			object.put("address",address);
			object.put("isTheta360",isTheta360);
			
			JSONArray hotspot_objects = new JSONArray();
			// A null list, left by a failed server parse, is written as an empty array, so
			// Picture(String) reads it back as an empty list.
			if (hotspots != null){
				for (int i = 0; i < hotspots.size(); i++) {
					JSONObject link = new JSONObject();
					link.put("hotspotGuid",hotspots.get(i).hotspotGuid);
					link.put("sourceGuid",hotspots.get(i).sourceGuid);
					link.put("destGuid",hotspots.get(i).destGuid);
					link.put("theta",hotspots.get(i).theta);
					link.put("phi",hotspots.get(i).phi);
					link.put("status",hotspots.get(i).status);
					link.put("type",hotspots.get(i).type);
					link.put("info",hotspots.get(i).info);
					hotspot_objects.put( link );
				}
			}
			object.put("hotspots",hotspot_objects);

			result = object.toString();
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * progression is not part of this form, so it reads back as 0. A missing dateCreated also
	 * stays 0. On malformed JSON the exception is swallowed before hotspots is assigned, leaving
	 * it null.
	 */
	public Picture(String jsonString){
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			if (jsonObj.has("pictureCode"))
				this.pictureCode = jsonObj.getString("pictureCode");
			if (jsonObj.has("pictureGuid"))
				this.pictureGuid = jsonObj.getString("pictureGuid");
			if (jsonObj.has("albumGuid"))
				this.albumGuid = jsonObj.getString("albumGuid");
			if (jsonObj.has("userGuid"))
				this.userGuid = jsonObj.getString("userGuid");
			if (jsonObj.has("name"))
				this.name = jsonObj.getString("name");
			if (jsonObj.has("views"))
				this.views = jsonObj.getInt("views");
			if (jsonObj.has("type"))
				this.type = jsonObj.getInt("type");
			if (jsonObj.has("kit"))
				this.kit = jsonObj.getString("kit");
			if (jsonObj.has("dateCreated"))
				this.dateCreated = jsonObj.getLong("dateCreated");
			if (jsonObj.has("dateUpdated"))
				this.dateUpdated = jsonObj.getLong("dateUpdated");
			if (jsonObj.has("latitude"))
				this.latitude = jsonObj.getDouble("latitude");
			if (jsonObj.has("longitude"))
				this.longitude = jsonObj.getDouble("longitude");
			if (jsonObj.has("hfov"))
				this.hfov = jsonObj.getDouble("hfov");
			if (jsonObj.has("vfov"))
				this.vfov = jsonObj.getDouble("vfov");
			if (jsonObj.has("yaw"))
				this.yaw = jsonObj.getDouble("yaw");
			if (jsonObj.has("status"))
				this.status = jsonObj.getInt("status");
			if (jsonObj.has("audio"))
				this.audio = jsonObj.getInt("audio");
			if (jsonObj.has("order"))
				this.order = jsonObj.getInt("order");
			if (jsonObj.has("countShot"))
				this.countShot = jsonObj.getInt("countShot");
			if (jsonObj.has("countUpload"))
				this.countUpload = jsonObj.getInt("countUpload");
			if (jsonObj.has("address"))
				this.address = jsonObj.getString("address");
			if (jsonObj.has("isTheta360"))
				this.isTheta360 = jsonObj.getBoolean("isTheta360");
			// The list is replaced only once all scalar keys have parsed; any earlier throw skips
			// it.
			this.hotspots = new ArrayList<Hotspot>();
			if (jsonObj.has("hotspots")){
				JSONArray hotspot_objects = jsonObj.getJSONArray("hotspots");
				for (int i = 0; i < hotspot_objects.length(); i++) {
			        JSONObject link = hotspot_objects.getJSONObject(i);
			        Hotspot newHotspot = new Hotspot();
			        if (link.has("hotspotGuid"))
			        	newHotspot.hotspotGuid = link.getString("hotspotGuid");
			        if (link.has("sourceGuid"))
			        	newHotspot.sourceGuid = link.getString("sourceGuid");
			        if (link.has("destGuid"))
			        	newHotspot.destGuid = link.getString("destGuid");
			        if (link.has("theta"))
			        	newHotspot.theta = link.getDouble("theta");
			        if (link.has("phi"))
			        	newHotspot.phi = link.getDouble("phi");
			        if (link.has("status"))
			        	newHotspot.status = link.getInt("status");
			        if (link.has("type"))
			        	newHotspot.type = link.getInt("type");
			        if (link.has("info"))
			        	newHotspot.info = link.getString("info");
			        this.hotspots.add(newHotspot);
			    }
			}
		} catch (Exception e) {}
	}
	

	/**
	 * Parsing uses the default time zone, not UTC, despite the name. A string that lacks the time
	 * part, or is otherwise unparsable, returns the current time instead of failing.
	 */
	private Date getDateFromUTCString(String str){
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date date;
		try {
			date = formatter.parse(str);
		} catch (Exception e) {
			date = new Date(System.currentTimeMillis());
		}
		return date;
	}

}
