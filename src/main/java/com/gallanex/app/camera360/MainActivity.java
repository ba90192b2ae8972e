package com.gallanex.app.camera360;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.gallanex.app.hardware.HardwareListActivity;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: opens the albums list and the hardware picker, and refreshes the open lists.
 */
public class MainActivity extends Activity {

	Button btnAlbums,
	btnHardware;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static MainActivity myInstance;

	public static MainActivity getMyActivity() {
		return myInstance;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		myInstance = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// The screens write their files into this folder
		File directory = new File(Environment.getExternalStorageDirectory() + "/Vieweet");
		directory.mkdirs();

		btnAlbums = (Button) findViewById(R.id.row_manage_tour);
		btnAlbums.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AlbumsActivity.class));
			}
		});

		btnHardware = (Button) findViewById(R.id.textHardwareLabel);
		btnHardware.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, HardwareListActivity.class));
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		myInstance = null;
	}

	/**
	 * Refreshes the open lists after a picture is saved.
	 */
	public void refreshLists() {
		AlbumsActivity albumsActivity = AlbumsActivity.getMyActivity();
		if (albumsActivity != null)
			albumsActivity.refreshList();
	}

	/**
	 * Brings the user's settings, albums, pictures and hotspots from the web service. The stored
	 * MD5 values are sent, so a collection comes back only when it changed.
	 */
	public void synchronizeData() {
		final AlbumsActivity albumsActivity = AlbumsActivity.getMyActivity();
		albumsActivity.showProgression();
		new AsyncTask<Void, Void, JSONObject>() {
			@Override protected JSONObject doInBackground(Void... params) {
				JSONObject jsonObj = null;
				SharedPreferences prefs = getSharedPreferences("app360", MODE_PRIVATE);
				StringAdditional pathConstructor = new StringAdditional(true);
				String fullUrl = pathConstructor.prepareInfoUrl(getApplicationContext(), pathConstructor.getServerUrl("/service/mobile_sync"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost postRequest = new HttpPost(fullUrl);
				postRequest.setHeader("User-Agent", pathConstructor.getUserAgent());
				try {
					JSONObject json = new JSONObject();
					json.put("MD5_ALBUMS", prefs.getString("MD5_ALBUMS", ""));
					json.put("MD5_PICTURES", prefs.getString("MD5_PICTURES", ""));
					json.put("MD5_HOTSPOTS", prefs.getString("MD5_HOTSPOTS", ""));
					MultipartEntity multipartContent = new MultipartEntity();
					multipartContent.addPart("data", new StringBody(json.toString()));
					postRequest.setEntity(multipartContent);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					jsonObj = new JSONObject(httpClient.execute(postRequest, responseHandler));
				} catch (Exception e) {
				}
				return jsonObj;
			}
			@Override protected void onPostExecute(JSONObject jsonObj) {
				albumsActivity.hideProgression();
				SharedPreferences prefs = getSharedPreferences("app360", MODE_PRIVATE);
				MyDB dba = new MyDB(MainActivity.this);
				dba.open(true);
				dba.beginTransaction();
				try {
					// No reply or a reply other than 200 changes nothing
					if (jsonObj == null || jsonObj.getInt("result") != 200)
						throw new JSONException("no sync");
					JSONObject data = jsonObj.getJSONObject("response");
					// settings
					new Settings().parseSettings(data.getJSONObject("settings"), prefs);
					// albums
					JSONArray albums = data.getJSONArray("albums");
					for (int i = 0; i < albums.length(); i++) {
						Album album = new Album(albums.getJSONObject(i).toString());
						if (!dba.updateAlbum(album))
							dba.insertAlbum(album);
					}
					// pictures and their hotspots
					JSONArray pictures = data.getJSONArray("pictures");
					for (int i = 0; i < pictures.length(); i++) {
						Picture picture = new Picture(pictures.getJSONObject(i));
						if (!dba.updatePicture(picture))
							dba.insertPicture(picture);
						for (Hotspot hotspot : picture.hotspots) {
							if (!dba.updateHotspot(hotspot))
								dba.insertHotspot(hotspot);
						}
					}
					// keep the new MD5 values for the next call
					SharedPreferences.Editor mEditor = prefs.edit();
					mEditor.putString("MD5_ALBUMS", data.getString("MD5_ALBUMS"));
					mEditor.putString("MD5_PICTURES", data.getString("MD5_PICTURES"));
					mEditor.putString("MD5_HOTSPOTS", data.getString("MD5_HOTSPOTS"));
					mEditor.commit();
					dba.setTransactionSuccessful();
				} catch (Exception e) {
					Toast t = Toast.makeText(getApplicationContext(), R.string.General_ErrMsgNetwork, Toast.LENGTH_LONG);
					t.show();
				}
				dba.endTransaction();
				dba.close();
				refreshLists();
			}
		}.execute();
	}
}
