/*
 * Lists the local albums and lets the user open, fill or delete one. onCreate builds the views and
 * the adapter, then populateList loads rows from MyDB into albumItems, the list the adapter shows.
 * Deleting an album is a chain of steps. removeAlbum stores selectedAlbum and shows the
 * confirmation bar, and the validate button calls startSyncCheck. IsOnline then pings a host,
 * DeleteTask posts the request to the server, and parseDeleteResponse removes the album locally.
 * isCheckingInternetConnection and selectedAlbum carry state between these steps, and child
 * screens report back through onActivityResult.
 */
package com.gallanex.app.camera360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallanex.app.ricotheta.panorama.CreatePanoramaActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumsActivity extends Activity {

    /**
     * Set by removeAlbum and read by the validate button, so it holds the album whose confirmation
     * bar is showing.
     */
    public Album selectedAlbum;

    // Database
	MyDB dba;

	// View objects
	Cursor albumListCursor;

	Button 	btnCancelRemove,
	btnValidateRemove,
	btnAction,
	btnBack;

	TextView lblAction,
	lblBack;

	ProgressBar barProgression;

	TableLayout layoutRemove;

	/**
	 * This same list instance is given to the adapter. updateArray clears and refills it in place,
	 * so assigning a new list here would leave the adapter showing the old one.
	 */
	private ArrayList<Album> albumItems;  
	private AlbumAdapter adapter;  
	boolean isCheckingInternetConnection = false;
	private ListView myListView;

	/**
	 * Set in onCreate and cleared in onDestroy, so getMyActivity returns null whenever no instance
	 * of this screen is alive.
	 */
	public static AlbumsActivity myInstance;  

	public static AlbumsActivity getMyActivity() {  
		return myInstance;
	}  

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		myInstance = this;

		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_albums);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/gillsans.ttf");

		barProgression = (ProgressBar) findViewById(R.id.bar_progression);

		layoutRemove = (TableLayout) findViewById(R.id.remove_bar);
		
		btnCancelRemove = (Button) findViewById(R.id.btn_cancel_remove); 
		btnValidateRemove = (Button) findViewById(R.id.btn_validate_remove);
		btnCancelRemove.setTypeface(tf);
		btnValidateRemove.setTypeface(tf);

		btnAction = (Button) findViewById(R.id.btn_action);
		lblAction = (TextView) findViewById(R.id.lbl_action);
		
		btnBack 	= (Button) findViewById(R.id.btn_back);
		lblBack 	= (TextView) findViewById(R.id.lbl_back);

		myListView 		= 	(ListView) findViewById(R.id.list); 

		// The removal bar starts hidden. Only removeAlbum shows it, and cancelling, a finished
		// connectivity check or a finished deletion hides it again.
		layoutRemove.setVisibility(View.GONE);

		hideProgression();

		// Synchronisation is run by the current MainActivity instance, not by this screen.
		btnAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity parentActivity = MainActivity.getMyActivity();
				parentActivity.synchronizeData();
			}
		});
		lblAction.setVisibility(View.VISIBLE);
		
		lblAction.setVisibility(View.VISIBLE);

		lblAction.setTypeface(tf);
		btnAction.setTypeface(tf);

		btnCancelRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hide the removal confirmation bar
				layoutRemove.setVisibility(View.GONE);
			}
		});

		btnValidateRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Check connectivity, then delete the selected album on the server
				startSyncCheck(selectedAlbum);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeScreen();
			}
		});
		btnBack.setVisibility(View.VISIBLE);
		lblBack.setVisibility(View.VISIBLE);
		lblBack.setTypeface(tf);
		btnBack.setTypeface(tf);

		// The adapter must exist before populateList, because updateArray calls
		// adapter.notifyDataSetChanged.
		albumItems = new ArrayList<Album>();
		adapter = new AlbumAdapter(this, R.layout.list_album_item, albumItems, false);  
		myListView.setAdapter(adapter);  

		// The database must be open before populateList, which reads from it. It stays open until
		// onDestroy closes it.
		dba = new MyDB(AlbumsActivity.this);
		dba.open(true);
		populateList();

		myListView.setClickable(true);
		// An album with pictures opens its picture list. An empty album picks a capture screen
		// from saved preferences: the Vieweet flag is checked before the Theta flag, and if
		// neither is set the tap does nothing. Any exception is swallowed.
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {    
				try
				{
					Album album = albumItems.get(position);
					if (album.countPic > 0) {

						// There are pictures in this album
						startListPanos(album.albumGuid,album.name);

						System.out.println("Yay, setOnItemClickListener index "+album.albumGuid);

					}
					else{
						// No picture in album

						SharedPreferences setupPreference = getSharedPreferences("app360", MODE_PRIVATE);
						boolean bViewetLensUserd = setupPreference.getBoolean("IS_VIEWEET_LENS_USED", false);
						boolean bThetaLensUsed = setupPreference.getBoolean("IS_THETA_LENS_USED", false);

						if(bViewetLensUserd)
							startMenuCamera(album); // Start the camera menu
						else if (bThetaLensUsed)
							createThetaPanorama(album);
					}
				}
				catch(Exception ex){    
				}
			}  
		});

	}  

	/**
	 * Passes the album as JSON under "ALBUM" with request code 0, so the result comes back to case
	 * 0 of onActivityResult.
	 */
	private void createThetaPanorama(Album album) {
		Intent reviewPicture = new Intent(AlbumsActivity.this, CreatePanoramaActivity.class);
		reviewPicture.putExtra("ALBUM",album.albumToJSON());
		startActivityForResult(reviewPicture, 0); 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 0 : {
			if (resultCode == RESULT_OK) {

				if(data.getExtras().getString("source").equals("PICTURES")){

					if(data.getExtras().getString("todo").equalsIgnoreCase("delete_album")){

						String album_id = data.getExtras().getString("album_id");
						// An empty id skips the search. The match ignores case, so an album_id of
						// "A1" selects the album whose albumGuid is "a1".
						if(album_id.length()>0){
							for (Album album : albumItems) {
								if(album.albumGuid.equalsIgnoreCase(album_id)){
									removeAlbum(album);
									break;
								}
							}
						}

					}
					else{
						// Refresh the current screen
						populateList();

					}
				}
			}
		}
		break; 
		}
	} 

	/**
	 * Each call fetches a fresh cursor, which the activity then manages through its lifecycle.
	 * updateArray then rebuilds the items from it.
	 */
	public void populateList()
	{
		albumListCursor = dba.getAllAlbums(false);
        startManagingCursor(albumListCursor);
        updateArray();
	}
	
	/**
	 * For each row, the album's picture count and one picture from it are read from the database.
	 * With them, each row becomes an Album that updateArray adds to the list.
	 */
	private void updateArray() {
        albumListCursor.requery();
       
    	// Clear the old list
    	albumItems.clear();

        // Return all panoramas
        if (albumListCursor.moveToFirst()) {
            do { 
                int countPic;
                String guid;
                	String guidA = albumListCursor.getString(albumListCursor.getColumnIndex("ALBUM_ID"));
                	countPic = dba.getAlbumPictureCount(guidA);
                	Picture pictureObj = dba.getAlbumPicture(guidA);
                	if(pictureObj != null){
                		guid = pictureObj.pictureGuid;
                	}
                	else{
                		// An album with no picture gets an empty picture guid instead of null.
                		guid = "";
                	}
                	Album newItem = new Album(albumListCursor, guid, countPic);
                	// When the album has a picture, that picture's user guid replaces the USER_ID
                	// read from the cursor.
                	if(pictureObj != null) newItem.userGuid = pictureObj.userGuid; 

                	// Add a new item in albums list items 
                	albumItems.add(newItem);  
            } while (albumListCursor.moveToNext());
        }

    	// The list was cleared and refilled in place, so the adapter must be told to redraw.
    	adapter.notifyDataSetChanged();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Close Database
		dba.close();
		myInstance = null;
	}
	
	public void removeAlbum(Album album){
		this.selectedAlbum = album;
		layoutRemove.setVisibility(View.VISIBLE);
	}

	/**
	 * Only parseDeleteResponse calls this, after the server reports success. The album is deleted
	 * from the local database, the list is rebuilt, and the confirmation bar is hidden.
	 */
	private void removeItem(String album_id) {
		dba.removeAlbum(album_id);
		updateArray();
		adapter.notifyDataSetChanged();
		layoutRemove.setVisibility(View.GONE);
	}

	/**
	 * Reloads the open pictures screen, if there is one, and then this list.
	 */
	public void refreshList(){
		PicturesActivity panoActivity = PicturesActivity.getMyActivity();
		if(panoActivity != null)
			panoActivity.populateList();
		populateList();
	}
	
	private void startListPanos(String id, String name) {

		Intent reviewPicture = new Intent(AlbumsActivity.this, PicturesActivity.class);
		reviewPicture.putExtra("id", id);
		reviewPicture.putExtra("name", name);
		startActivityForResult(reviewPicture, 0); 
	}

	/**
	 * This screen receives the album JSON under the lowercase key "album", unlike the "ALBUM" key
	 * used for panorama creation.
	 */
	private void startMenuCamera(Album album) {
		Intent cameraMenu = new Intent(AlbumsActivity.this, CameraManager.class); 
		cameraMenu.putExtra("album", album.albumToJSON());
		startActivityForResult(cameraMenu, 0); 
	}


	public void showProgression(){
		barProgression.setVisibility(View.VISIBLE);	
	}

	public void hideProgression(){
		barProgression.setVisibility(View.GONE);	
	}

	public void closeScreen(){
		finish();	
	}

	/**
	 * The flag stops a new check from starting while one is running. The flag is raised here,
	 * before the check starts, and lowered in onPostExecute.
	 */
	public void startSyncCheck(Album album) {
		// A tap that comes while a check is running is ignored; its album is not queued.
		if(!isCheckingInternetConnection){
			isCheckingInternetConnection = true;
			showProgression();	
			// Test if internet is accessible
			new IsOnline().execute(album);
		}
	}

	/**
	 * Runs one ping, with a count of 1 and a 1-second wait, to the host given by the "ping.host"
	 * system property or to the default. The result is true only when ping exits with 0. An
	 * interruption or an I/O error gives false. The album is kept in a field so that onPostExecute
	 * can pass it on to DeleteTask.
	 */
	private class IsOnline extends AsyncTask<Album, Void, Boolean> {

		Album album;
		@Override
		protected Boolean doInBackground(Album... parameters) {
			album = parameters[0];

			System.out.println("executeCommand"); 
			Runtime runtime = Runtime.getRuntime(); 
			try 
			{ 
				Process mIpAddrProcess = runtime.exec("/system/bin/ping -c1 -W1 " + System.getProperty("ping.host", "8.8.8.8")); 
				System.out.println("waiting for ping answer"); 
				// waitFor blocks this background thread until the ping process exits.
				int mExitValue = mIpAddrProcess.waitFor(); 
				mIpAddrProcess.destroy();
				System.out.println("PING found");
				System.out.println(" mExitValue "+mExitValue); 
				if(mExitValue == 0){
					return true; 
				}else{ 
					return false; 
				} 
			} 
			catch (InterruptedException ignore) 
			{ 
				ignore.printStackTrace(); 
				System.out.println(" Exception:"+ignore); 
			} 
			catch (IOException e) 
			{ 
				e.printStackTrace(); 
				System.out.println(" Exception:"+e); 
			} 
			return false; 
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The flag is lowered before anything else, so a later tap can start a new check. The
			// progress bar is shown again only if the deletion goes ahead, and the confirmation
			// bar is hidden either way.
			isCheckingInternetConnection = false;
			hideProgression();
			if(result){
				// Internet is accessible
				showProgression();	
				new DeleteTask().execute(album); 
			}
			else {
				// Internet is not accessible
				Toast t = Toast.makeText(getApplicationContext(),"Sorry, you need Internet connection to manage your panoramas",Toast.LENGTH_LONG);
				t.show();
			}
			layoutRemove.setVisibility(View.GONE);

		}
	}

	private class DeleteTask extends AsyncTask<Album, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Album... theParam) {

			JSONObject jsonObj  = null;
			Album theAlbum  = theParam[0];

			JSONObject data     = new JSONObject();  
			try {  
				data.put("user_id", theAlbum.getUserGuid());  
				data.put("album_id", theAlbum.getAlbumGuid());  
				data.put("todo", "delete_album");

				StringAdditional SA = new StringAdditional(true);

				String url = SA.prepareInfoUrl(getApplicationContext(),SA.getServerUrl("/service/mobile_update"));
				
				// Launch service
				// Create a new HttpClient and Post Header  
				HttpParams httpParameters 	= new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.  
				int timeoutConnection = 3000;  
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);  
				// Set the default socket timeout (SO_TIMEOUT)   
				// in milliseconds which is the timeout for waiting for data.  
				int timeoutSocket = 3000;  
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  

				HttpClient httpClient 	= new DefaultHttpClient(httpParameters);  
				HttpPost httppost 		= new HttpPost(url);   
				
		    	httppost.setHeader("User-Agent", SA.getUserAgent());
				try {  
					// Add your data  
					MultipartEntity entity	= new MultipartEntity();

					entity.addPart("data", new StringBody(data.toString()));
					httppost.setEntity(entity);

					// Execute HTTP Post Request  
					ResponseHandler<String> handler = new BasicResponseHandler();  
					// BasicResponseHandler throws for HTTP status 300 and above. That exception is
					// caught below, so jsonObj stays null.
					String response = httpClient.execute(httppost, handler);

					if (response != null) {
						if(response.length()>0){
							try {
								// It's JSON
								jsonObj = new JSONObject(response);
							} catch (JSONException e) {
								e.printStackTrace();
							} 
						}   		
					}			


				} catch (ClientProtocolException e) {  
				} catch (IOException e) {  
				} 
			} catch (Exception e) {
			}

			return jsonObj;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			// Runs on the UI thread, so the views can be updated there.
			parseDeleteResponse(jsonObj);		    
		} 

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * When Wi-Fi is enabled, the user is offered mobile data, which turnOnMobileData sets up only
	 * by switching Wi-Fi off. Otherwise the dialog only gives information.
	 */
	public void alertNotConnected(int msgIndex){
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean connected = wifiManager.isWifiEnabled();
		if(connected){

			new AlertDialog.Builder(this)
			.setTitle("Unable to load preferences")
			.setMessage("Would you like to turn-on your 3/4G connexion?")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					turnOnMobileData();
				}})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
					}})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();

		}
		else
		{


			new AlertDialog.Builder(this)
			.setTitle("Unable to load preferences")
			.setMessage("Wi-Fi disabled and 3/4G connection not working, the preferences have not been loaded.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				}})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();

		}
	}


	public void turnOnMobileData(){
		turnOffWifi();
	}


	public void turnOffWifi(){

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(false);
	}

	public void parseDeleteResponse(JSONObject jsonObj){
		hideProgression();

		if (jsonObj == null)
		{
			Toast t = Toast.makeText(getApplicationContext(),R.string.General_ErrMsgNetwork,Toast.LENGTH_LONG);
			t.show();
		}
		else
		{
			try{
				if(jsonObj.getInt("result")==200)
				{
					JSONObject response = jsonObj.getJSONObject("response");
					if(response != null){
						JSONObject obj = response.getJSONObject("data");
						if(obj != null){
							if(obj.getString("todo").equalsIgnoreCase("delete_album")){
								removeItem(obj.getString("album_id"));
							}
							
						}
					}

				}else
				{				
					String error = jsonObj.getString("errmess");

					// An empty "errmess" falls back to the generic not-available string.
					if (error == null||error.length()==0)
						error = getString(R.string.General_ErrNotAvailable);

					Toast t = Toast.makeText(getApplicationContext(),error,Toast.LENGTH_LONG);
					t.show();
				}
			}
			catch (JSONException e) {

			}

		}
	}


}
