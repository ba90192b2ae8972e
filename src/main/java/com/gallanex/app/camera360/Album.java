package com.gallanex.app.camera360;

import android.database.Cursor;

import org.json.JSONObject;

/**
 * Object to manage the I360 model and its JSON translation 
 *
 */



public class Album {

	/**
	 * Both timestamps are epoch milliseconds. The first two constructors stamp the current time,
	 * and the cursor constructor copies the stored values.
	 */
	long 	dateCreated,
					dateUpdated;

	public String 	name;

	String 	albumGuid,
					userGuid,
					pictureGuid,
					albumCode;
					
	int 	status;
	int 			order;
	
	/**
	 * Public empty initializer
	 */
	public Album(){
		dateCreated = System.currentTimeMillis();
		dateUpdated = System.currentTimeMillis();
	}
	
	/**
	 * Initializer
	 * @param uid The user ID owner of the album
	 * @param aid The album ID
	 * @param _name The album name
	 * @param count The album picture count
	 */
	public Album(String uid, String aid, String _name, int count){
		name = _name;
		status = 1;
		albumGuid = aid;
		userGuid = uid;
		// countPic is declared at the bottom of the class. It is only set here, in the cursor
		// constructor or through setCountPic, and is never written to JSON.
		countPic = count;
		dateCreated = System.currentTimeMillis();
		dateUpdated = System.currentTimeMillis();
	}

	/**
	 * Initializer
	 * @param c The cursor
	 * @param pid The picture ID
	 * @param count The picture count of the album
	 */
	public Album(Cursor c, String pid, int count){
		// Reads the row the cursor is currently on, so the caller must position it first. Every
		// listed column must exist, because getColumnIndex returns -1 for a missing one and the
		// getter then fails.
		countPic = count;
		name = c.getString(c.getColumnIndex("ALBUM_NAME"));
		albumGuid = c.getString(c.getColumnIndex("ALBUM_ID"));
		userGuid = c.getString(c.getColumnIndex("USER_ID"));
		albumCode = c.getString(c.getColumnIndex("ALBUM_READ_CODE"));
		status = c.getInt(c.getColumnIndex("ALBUM_STATUS"));
		dateCreated = c.getLong(c.getColumnIndex("ALBUM_CREATED"));
		dateUpdated = c.getLong(c.getColumnIndex("ALBUM_UPDATED"));
		
		pictureGuid = pid;
	}
	
	/**
	 * Translate the model into a JSON
	 * @return the JSON string, or an empty string on failure
	 */
	public String albumToJSON(){
		// Returns "" if any put throws. countPic, order and pictureGuid are never included, so a
		// round trip through JSON loses them.
		String result = "";
		JSONObject object = new JSONObject();  
        try { object.put("user_id", userGuid);
        	 object.put("album_id", albumGuid);
        	  object.put("album_name", name);
        	  	object.put("album_code", albumCode);
        	  		object.put("album_status", status);
        	  			object.put("album_created", dateCreated);
        	  				object.put("album_updated", dateUpdated);
              result = object.toString();    
        }
        catch (Exception ex) {    
        }
        
        return result;
	}
	
	/**
	 * Initializer
	 * @param jsonString The JSON of object
	 */
	public Album(String jsonString){
		// Each key is optional. A missing key leaves the Java default: null strings, status 0, and
		// dates 0, since this constructor does not stamp the time. Malformed JSON or a wrong type
		// is swallowed, and fields read before the failure keep their values.
		try {
			JSONObject jsonObj       = new JSONObject(jsonString);
			if(jsonObj.has("album_code"))
			albumCode  = jsonObj.getString("album_code");
			if(jsonObj.has("user_id"))
			userGuid  = jsonObj.getString("user_id");
			if(jsonObj.has("album_id"))
			albumGuid  = jsonObj.getString("album_id");
			if(jsonObj.has("album_name"))
			name  = jsonObj.getString("album_name");
			if(jsonObj.has("album_status"))
			status  = jsonObj.getInt("album_status");
			if(jsonObj.has("album_created"))
			dateCreated  = jsonObj.getLong("album_created");
			if(jsonObj.has("album_updated"))
			dateUpdated  = jsonObj.getLong("album_updated");
			
		} catch (Exception e) {
		}		
	}

	public String getAlbumCode() {
		return albumCode;
	}

	public void setAlbumCode(String albumCode) {
		this.albumCode = albumCode;
	}
	
	public long getDateUpdated() {
		return dateUpdated;
	}

	public void setDateUpdated(long dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getPictureGuid() {
		return pictureGuid;
	}

	public void setPictureGuid(String pictureGuid) {
		this.pictureGuid = pictureGuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserGuid() {
		return userGuid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

	public String getAlbumGuid() {
		return albumGuid;
	}

	public void setAlbumGuid(String albumGuid) {
		this.albumGuid = albumGuid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the countPic
	 */
	public int getCountPic() {
		return countPic;
	}

	/**
	 * @param countPic the countPic to set
	 */
	public void setCountPic(int countPic) {
		this.countPic = countPic;
	}

	int countPic;
	
	
}
