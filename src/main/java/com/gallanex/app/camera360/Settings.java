/*
 * Copies account settings from a JSON object into SharedPreferences through a single editor
 * commit. Each key is written only if the JSON has it, so absent keys keep their stored values.
 * Ten values are stored as ints, and ENABLE_STREET and ENABLE_CAMERA as booleans. Any parse
 * failure is rethrown as a RuntimeException before commit, so none of that call's edits are saved.
 */
package com.gallanex.app.camera360;

import android.content.SharedPreferences;

import org.json.JSONObject;

public class Settings {

	public void parseSettings(JSONObject jsonObj, SharedPreferences prefs) {
		try {
			SharedPreferences.Editor mEditor = prefs.edit();
			
			// USER_PRO_LEVEL
			if (jsonObj.has("USER_PRO_LEVEL")) {
				mEditor.putInt("USER_PRO_LEVEL", jsonObj.getInt("USER_PRO_LEVEL"));
			}
			
			// TOUR_CONSO
			if (jsonObj.has("TOUR_CONSO")) {
				mEditor.putInt("TOUR_CONSO", jsonObj.getInt("TOUR_CONSO"));
			}
			// TOUR_LIMIT
			if (jsonObj.has("TOUR_LIMIT")) {
				mEditor.putInt("TOUR_LIMIT", jsonObj.getInt("TOUR_LIMIT"));
			}
			
			// IMAGE_CONSO
			if (jsonObj.has("IMAGE_CONSO")) {
				mEditor.putInt("IMAGE_CONSO", jsonObj.getInt("IMAGE_CONSO"));
			}
			// IMAGE_LIMIT
			if (jsonObj.has("IMAGE_LIMIT")) {
				mEditor.putInt("IMAGE_LIMIT", jsonObj.getInt("IMAGE_LIMIT"));
			}
			
			// STORAGE_CONSO
			if (jsonObj.has("STORAGE_CONSO")) {
				mEditor.putInt("STORAGE_CONSO", jsonObj.getInt("STORAGE_CONSO"));
			}
			// STORAGE_LIMIT
			if (jsonObj.has("STORAGE_LIMIT")) {
				mEditor.putInt("STORAGE_LIMIT", jsonObj.getInt("STORAGE_LIMIT"));
			}
			
			// VIDEO_CONSO
			if (jsonObj.has("VIDEO_CONSO")) {
				mEditor.putInt("VIDEO_CONSO", jsonObj.getInt("VIDEO_CONSO"));
			}
			// VIDEO_LIMIT
			if (jsonObj.has("VIDEO_LIMIT")) {
				mEditor.putInt("VIDEO_LIMIT", jsonObj.getInt("VIDEO_LIMIT"));
			}
			
			// TOUR_PANO_LIMIT
			if (jsonObj.has("TOUR_PANO_LIMIT")) {
				mEditor.putInt("TOUR_PANO_LIMIT", jsonObj.getInt("TOUR_PANO_LIMIT"));
			}
			
			// ENABLE_STREET
			if (jsonObj.has("ENABLE_STREET")) {
				// Any value above zero is stored as true: 1 or 2 gives true, while 0 or -1 gives
				// false.
				mEditor.putBoolean("ENABLE_STREET", jsonObj.getInt("ENABLE_STREET") > 0);
			}
			
			// ENABLE_CAMERA
			if (jsonObj.has("ENABLE_CAMERA")) {
				mEditor.putBoolean("ENABLE_CAMERA", jsonObj.getInt("ENABLE_CAMERA") > 0);
			}

			// commit writes synchronously and is reached only when every key present parsed as an
			// int.
			mEditor.commit();
		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
}
