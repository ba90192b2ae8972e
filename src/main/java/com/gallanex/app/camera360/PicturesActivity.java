/*
 * Shows one album's panoramas from the local database in a list and manages their lifecycle:
 * capture through a camera screen chosen by saved preferences, multipart upload of each shot,
 * polling the server for processing progress, viewing, and deletion. Every network action first
 * runs IsOnline, a background ping, whose callback starts either startQueueUpload (id 0) or a
 * DeleteTask (id 1). Uploads go one picture and one shot at a time: UploadTask posts a shot, then
 * parseUploadResponse either posts the next shot or moves the picture to status 2 and restarts the
 * queue. A Handler runs checkQueueProcessing five seconds after each startProcessing call, and
 * parseProcessingResponse writes server status back into items and the database. The callbacks
 * share isUploading, uploadPicture, items and the draft counters, so onDestroy stops tasks and the
 * timer before it closes the database.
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
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallanex.app.camera360.utils.MLog;
import com.gallanex.app.ricotheta.panorama.CreatePanoramaActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicturesActivity extends Activity {

	boolean ischeckingInternetConnection = false;
	/**
	 * Set only in onDestroy; the IsOnline and DeleteTask callbacks return early on it so that they
	 * do not touch the closed database.
	 */
	boolean isDatabaseClosed = false;
	/**
	 * Static handle to the live screen, set in onCreate and cleared in onDestroy.
	 */
	public static PicturesActivity myInstance;
	public static PicturesActivity getMyActivity() {
		return myInstance;
	}

	MyDB database;
	/**
	 * Cursor over this album's pictures, refreshed by updateArray and tied to the activity
	 * lifecycle by startManagingCursor.
	 */
	Cursor listCursor;
	private Album album;
	private String albumGuid;
	private ArrayList<Picture> items;
	/**
	 * Picture waiting for removal confirmation, set by removePicture and read by the remove bar
	 * and by IsOnline when id is 1.
	 */
	public Picture selectedPicture;
	private PictureAdapter adapter;
	private ListView myListView;

	private TextView lblBack;
	private Button btnBack;
	private TextView lblTitle;
	LinearLayout layoutAction;
	private Button btnAdd;
	private Button btnSend;
	private Button btnCancel;
	private Button btnEdit;
	private TextView lblEdit;
	TableLayout layoutRemove;
	Button btnValidateRemove;
	Button btnCancelRemove;
	ProgressBar barProgression;

	/**
	 * Recomputed from items by updateArray; countDraft decides whether Send is shown, and a
	 * finished upload decrements it.
	 */
	private int countDraft;
	private int countProcessing;
	private int countCompleted;
	/**
	 * True from the start of an UploadTask until its response is parsed or the upload is
	 * cancelled; startQueueCheck and updateButtons branch on it.
	 */
	boolean isUploading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myInstance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pictures);
		// Album key passed in the "id" extra; every album and picture query here is keyed on it.
		albumGuid = getIntent().getStringExtra("id");

		// get action bar
		layoutAction = (LinearLayout) findViewById(R.id.layout_action);

		// set a custom font
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/gillsans.ttf");
		
		// progression bar
		barProgression = (ProgressBar) findViewById(R.id.bar_progression);
		// The bar stays hidden until a check, upload or poll shows it.
		hideProgression();

		// title text
		lblTitle = (TextView) findViewById(R.id.lbl_title);
		lblTitle.setText("");
		lblTitle.setTypeface(tf);
		
		// back button
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		lblBack = (TextView) findViewById(R.id.lbl_back);
		lblBack.setTypeface(tf);
		btnBack.setTypeface(tf);

		// take picture button
		btnAdd = (Button) findViewById(R.id.btn_add);
		btnAdd.setTypeface(tf);
		btnAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The Vieweet lens preference is checked first, so it wins when both are set; if
				// neither is set, the tap does nothing.
				SharedPreferences prefs = getSharedPreferences("app360", MODE_PRIVATE);
				if (prefs.getBoolean("IS_VIEWEET_LENS_USED", false)) {
					startMenuCamera();
				} else if (prefs.getBoolean("IS_THETA_LENS_USED", false)) {
					createThetaPanorama();
				}
			}
		});
		btnAdd.setVisibility(View.VISIBLE);

		// send pictures button
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setTypeface(tf);
		btnSend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Id 0 means the connectivity check is followed by an upload of the draft queue.
				startQueueCheck(0);
			}
		});
		// Hidden at start; updateArray then calls updateButtons, which shows Send only when drafts
		// exist.
		btnSend.setVisibility(View.GONE);
		
		// cancel upload button
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setTypeface(tf);
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancelQueueUpload();
			}
		});
		btnCancel.setVisibility(View.GONE);
		
		// edit menu button
		btnEdit = (Button) findViewById(R.id.btn_edit);
		btnEdit.setTypeface(tf);
		lblEdit = (TextView) findViewById(R.id.lbl_edit);
		lblEdit.setTypeface(tf);
		btnEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		// init layout
		initRemoveBar();

		// get the listview
		myListView = (ListView) findViewById(R.id.list);
		myListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// populate array
		items = new ArrayList<Picture>();
		// The adapter wraps the same items list, so each change to items or to a Picture in it is
		// followed by notifyDataSetChanged.
		adapter = new PictureAdapter(this, R.layout.list_picture_item, items, false);
		myListView.setAdapter(adapter);
		registerForContextMenu(myListView);

		// open database
		database = new MyDB(this);
		database.open(true);

		// populate list
		populateList();

		// add listener to each clic on data row
		myListView.setClickable(true);
		myListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				try {
					Picture picture = items.get(position);
					MLog.e("onItemClick picture status:" + picture.status);
					// Status 5 or more is a finished panorama, 2 to 4 are still on the server, and
					// 0 or 1 are local drafts. Taps on pictures at 2 to 4 do nothing. A Theta
					// draft opens in the viewer, and any other draft starts an upload check.
					if (picture.status >= 5 ) {
						startViewer(picture);
					} else {
						if (picture.status == 0 || picture.status == 1) {
							if (picture.isTheta360) {
								startViewer(picture);
							} else {
								startQueueCheck(0);
							}
						}
					}
				} catch (Exception e) {
					MLog.e("onItemClick exception: " + e.getMessage());
				}
			}
		});

		// start processing timer
		startProcessing();
	}

	// create Edit menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pictures, menu);
		return true;
	}

	// check connectivity, then upload (id 0) or delete the selected picture (id 1)
	public void startQueueCheck(final int id) {
		// Ignored while an upload runs, so neither Send nor a server delete can start a second
		// network job on top of it.
		if (!isUploading) {
			showProgression();
			new IsOnline().execute(id);
		}
	}
	/**
	 * Runs one ping off the main thread and routes the result by the id it was given: 0 leads to
	 * upload, 1 leads to deleting selectedPicture.
	 */
	private class IsOnline extends AsyncTask<Integer, Void, Boolean> {
		Integer id;
		@Override protected Boolean doInBackground(Integer... integers) {
			ischeckingInternetConnection = true;
			id = integers[0];

			System.out.println("executeCommand");
			Runtime runtime = Runtime.getRuntime();
			try
			{
				// One echo request (-c1) with a one-second wait (-W1) to the host named by the
				// ping.host system property, or to the default host shown.
				Process  mIpAddrProcess = runtime.exec("/system/bin/ping -c1 -W1 " + System.getProperty("ping.host", "8.8.8.8"));
				System.out.println("waiting for ping answer");
				int mExitValue = mIpAddrProcess.waitFor();
				mIpAddrProcess.destroy();
				System.out.println("PING found");
				System.out.println(" mExitValue "+mExitValue);
				// The ping exit code is 0 only when a reply arrived; any other code counts as
				// offline.
				if (mExitValue==0){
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
			// Interruption or a failed exec also counts as offline.
			return false;
		}
		@Override protected void onPostExecute(Boolean result) {
			// A check that ends after onDestroy starts nothing on the closed database
			if (isDatabaseClosed) return;
			ischeckingInternetConnection=false;
			hideProgression();
			// With a result of true and id 1, the progress bar is shown again for the delete, and
			// the confirm bar is hidden.
			if (result) {
				if(id==0){
					startQueueUpload();
				}
				if(id==1){
					//if well connected
					showProgression();
					DeleteTask deleter = new DeleteTask();
					deleter.execute(selectedPicture);
					layoutRemove.setVisibility(View.GONE);
				}
			} else {
				if(id==0){
					// Only a failed upload check offers the network dialog; a failed delete check
					// only shows a toast.
					alertNotConnected(id);
				}
				if(id==1){
					Toast t = Toast.makeText(getApplicationContext(), "Sorry, you need Internet connection to manage your panaromas", Toast.LENGTH_LONG);
					t.show();
				}
			}
		}
	}
	/**
	 * Chooses the dialog by whether Wi-Fi is enabled. When it is, Yes disables Wi-Fi and reruns
	 * the same check, so the retry goes over whatever other connection remains. When it is not,
	 * the dialog only informs.
	 */
	public void alertNotConnected(final int id) {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
		boolean active = wifi.isWifiEnabled();
		if(active){
			new AlertDialog.Builder(this).setTitle("You don't have a usable Wi-Fi connection...").setMessage("Would you like to turn-on your 3/4G connection?")

			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					turnOnMobileData();
					startQueueCheck(id);
				}

			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}else{
			new AlertDialog.Builder(this).setTitle("No luck...").setMessage("Your 3/4G connection is not working either...try again the Send button or wait till you have access a connection")

			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					
				}

			}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	}

	/**
	 * Gets its effect only by disabling Wi-Fi; it changes no mobile data setting itself.
	 */
	public void turnOnMobileData(){
		turnOffWifi();
	}
	public void turnOffWifi(){
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
	}

	// edit menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch ( item.getItemId() ) {
		case R.id.menu_share:
			startAlbumShare();
			break;
		case R.id.menu_edition:
			startAlbumEdition();
			break;
		case R.id.menu_delete:
			// Reuses the intent that started this screen as the result, so the caller gets back
			// its own extras plus the delete request, and deletes the album itself.
			Intent i = getIntent();
			i.putExtra("source", "PICTURES");
			i.putExtra("album_id", album.albumGuid);
			i.putExtra("todo", "delete_album");
			setResult(RESULT_OK, i);
			closeScreen();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	// init Remove Bar
	private void initRemoveBar() {
		// set a custom font
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/gillsans.ttf");

		layoutRemove = (TableLayout) findViewById(R.id.remove_bar);
		btnCancelRemove = (Button) findViewById(R.id.btn_cancel_remove);
		btnCancelRemove.setTypeface(tf);
		btnValidateRemove = (Button) findViewById(R.id.btn_validate_remove);
		btnValidateRemove.setTypeface(tf);
		btnCancelRemove.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				layoutRemove.setVisibility(View.GONE);
			}
		});
		btnValidateRemove.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Pictures below status 2 never finished uploading, so they are removed only from
				// the database; others are deleted on the server first, after a connectivity
				// check.
				if (selectedPicture.status < 2) {
					//Remove picture locally only
					removeItem(selectedPicture.pictureGuid);
				} else {
					//Delete this picture from server
					startQueueCheck(1);
				}
			}
		});
		layoutRemove.setVisibility(View.GONE);
	}

	// populate array
	public void populateList() {
		// get album
		Cursor cursor = database.getAlbum(albumGuid);
		// Uses the last matching row if several exist; with no row, album stays unchanged and the
		// title keeps its previous text.
		if (cursor.moveToLast()) {
			album = new Album(cursor,"",0);

			// update title
			lblTitle.setText(album.name);
		}
		cursor.close();
		listCursor = database.getAlbumPictures(albumGuid);
		startManagingCursor(listCursor);
		// updateArray fills items from listCursor and may finish the screen if the album is empty.
		updateArray();
	}
	private void updateArray() {
		// get cursor & requery
		listCursor.requery();

		// clear
		items.clear();
		countCompleted = 0;
		countProcessing = 0;
		countDraft = 0;

		// Each row becomes a Picture and is counted: status 5 or more as completed, 2 to 4 as
		// processing, 0 or 1 as draft. For example, statuses 0, 2 and 5 give one of each.
		if (listCursor.moveToFirst()) {
			do {
				// add new Item
				Picture newItem = new Picture(listCursor);
				items.add(newItem);
				if (newItem.status >= 5) {
					countCompleted = countCompleted + 1;
				} else {
					if (newItem.status > 1) {
						countProcessing = countProcessing + 1;
					} else {
						countDraft = countDraft + 1;
					}
				}
			} while(listCursor.moveToNext());
			// Edit is hidden when every picture is a draft, because sharing and tour editing need
			// pictures the server knows.
			if (countProcessing < 1 && countCompleted < 1) {
				btnEdit.setVisibility(View.GONE);
				lblEdit.setVisibility(View.GONE);
			} else {
				btnEdit.setVisibility(View.VISIBLE);
				lblEdit.setVisibility(View.VISIBLE);
			}
		} else {
			// An album with no pictures closes this screen.
			finish();
		}
		adapter.notifyDataSetChanged();
		updateButtons();
	}
	/**
	 * Upload running: only Cancel shows. Otherwise Add always shows, and Send shows only with at
	 * least one draft.
	 */
	private void updateButtons() {
		if (isUploading) {
			btnSend.setVisibility(View.GONE);
			btnCancel.setVisibility(View.VISIBLE);
			btnAdd.setVisibility(View.GONE);
		} else {
			if (countDraft > 0) {
				btnSend.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.GONE);
				btnAdd.setVisibility(View.VISIBLE);
			} else {
				btnSend.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnAdd.setVisibility(View.VISIBLE);
			}
		}
	}

	// clean up all things
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Running uploads and polls are stopped before the database closes, and a connectivity
		// check or delete ending later returns on the flag, so late callbacks do not query it.
		if (uploader != null)
			uploader.cancel(true);
		if (processer != null)
			processer.cancel(true);
		mHandler.removeCallbacks(mUpdateTimeProcessing);

		// close database
		database.close();
		isDatabaseClosed = true;

		// cleaning instances
		myInstance = null;
	}

	// remove item
	public void removeItem(String pid) {
		// remove picture from list
		database.deletePicture(pid);
		updateArray();

		// save data to listview
		AlbumsActivity albumsActivity = AlbumsActivity.getMyActivity();
		albumsActivity.refreshList();
		layoutRemove.setVisibility(View.GONE);
	}
	public void removePicture(Picture picture) {
		// open validation bar
		selectedPicture = picture;
		layoutRemove.setVisibility(View.VISIBLE);
	}

	//Show progression animation
	public void showProgression() {
		barProgression.setVisibility(View.VISIBLE);
	}
	public void hideProgression() {
		barProgression.setVisibility(View.GONE);
	}

	// close screen
	public void closeScreen() {
		finish();
	}

	// open mail sending
	private void startAlbumShare() {
		String subject = "";
		// The share mail carries only the tour link built from the album code, with an empty
		// subject.
		String body = StringAdditional.getTourUrl(album.albumCode);
		openNewEmail(subject, body);
	}
	private void openNewEmail(String subject, String body) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.setType("vnd.android.cursor.item/email");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
	}

	// open picture viewer
	private void startViewer(Picture picture) {
		//Try to get hotspots from DB if any
		Cursor cursor = database.getPictureHotspots(picture.pictureGuid);
		if (cursor.moveToFirst()) {
			picture.hotspots.clear();
			do {
				// add new Item
				Hotspot newHotspot = new Hotspot(cursor);
				picture.hotspots.add(newHotspot);
			} while(cursor.moveToNext());
		}
		cursor.close();

		//Start view activity
		Intent launcher = new Intent(this, Viewer360Activity.class);
		// The picture goes to the viewer as JSON; the viewer's result comes back through
		// onActivityResult with request code 0.
		String pictureString = picture.pictureToJSON();
		launcher.putExtra("picture", pictureString);
		startActivityForResult(launcher, 0);
	}

	// open web tour editor
	private void startAlbumEdition() {
		// get album
		Cursor cursor = database.getAlbum(albumGuid);
		if (cursor.moveToLast()) {
			// Reads a fresh Album row rather than the album field, so the tour editor gets current
			// data.
			Album album = new Album(cursor,"",0);

			String albumData = album.albumToJSON();
			Intent launcher = new Intent(this, WebActivity.class);

			StringAdditional pathConstructor = new StringAdditional(true);
			// The tour editor URL is built by StringAdditional, and the album JSON goes along in
			// the "post" extra.
			String fullUrl = pathConstructor.prepareInfoUrl(getApplicationContext(), pathConstructor.getServerUrl("/web/tour"));
			launcher.putExtra("url", fullUrl);
			launcher.putExtra("mode", "tour");
			launcher.putExtra("id", albumGuid);
			try {
				launcher.putExtra("post", albumData);
			} catch (Exception e) { }
			startActivityForResult(launcher, 0);
		}
		cursor.close();
	}

	// upload pictures
	private ProcessingTask processer;
	/**
	 * Created with the activity on the main thread, so polls run there and may touch views and
	 * items directly.
	 */
	private Handler mHandler = new Handler();
	private Runnable mUpdateTimeProcessing = new Runnable() {
		public void run() {
			checkQueueProcessing();
		}
	};
	private UploadTask uploader;
	private Picture uploadPicture;
	/**
	 * The loop condition stops after the first draft it finds, because isUploading turns true, so
	 * only one picture uploads at a time. The next draft is taken up when parseUploadResponse
	 * calls startQueueCheck again.
	 */
	private void startQueueUpload() {
		for(int i=0; !isUploading && i<items.size(); i++) {
			if (items.get(i).status < 2) {
				uploadPicture = items.get(i);
				// Keeps the next shot index in range. For example, with countShot 6 and
				// countUpload 6, countUpload becomes 5 and shot 6 is sent again.
				if (uploadPicture.countUpload >= uploadPicture.countShot) {
					uploadPicture.countUpload = uploadPicture.countShot - 1;
				}
				uploader = new UploadTask();
				uploader.execute(uploadPicture);
				isUploading = true;
				updateCellLayout(uploadPicture,(int) uploadPicture.progression, 1);
				showProgression();
			}
		}
		updateButtons();
		// With no draft left, the bar is hidden and a processing poll is scheduled for pictures
		// already on the server.
		if (!isUploading) {
			hideProgression();
			startProcessing();
		}
	}
	private void cancelQueueUpload() {
		// Cancelling the task returns the current picture to status 0 with zero progress in the
		// list; the database row is not changed here.
		uploader.cancel(true);
		isUploading = false;
		updateButtons();
		hideProgression();
		if (uploadPicture != null) {
			updateCellLayout(uploadPicture,0.0f, 0);
			uploadPicture = null;
		}
	}
	/**
	 * Handles one shot's answer. Code 200 means more shots are expected, and the next one is
	 * posted right away. Code 201 means the picture is complete and moves to status 2. Any other
	 * answer, or a malformed one, shows a message and cancels the queue.
	 */
	public void parseUploadResponse(final JSONObject jsonObj) {
		isUploading = false;
		if (jsonObj == null) {
			// The shot could not be sent (no network, no file, no answer)
			Toast t = Toast.makeText(getApplicationContext(), R.string.General_ErrMsgNetwork, Toast.LENGTH_LONG);
			t.show();
			cancelQueueUpload();
		} else {
			try {
				int responseCode = jsonObj.getInt("result");
				if (responseCode == 200) {
					JSONObject data = jsonObj.getJSONObject("response");
					// An answer for another picture is ignored; isUploading then stays false and
					// no further shot is sent.
					if (data.getString("picture_id").equalsIgnoreCase(uploadPicture.pictureGuid)) {
						// The server's index becomes the count of shots done, so the next
						// UploadTask sends file index + 1.
						uploadPicture.countUpload = data.getInt("index");
						database.updatePicture(uploadPicture);
						uploader = new UploadTask();
						uploader.execute(uploadPicture);
						isUploading = true;
					}
					return;
				}
				if (responseCode == 201) {
					JSONObject data = jsonObj.getJSONObject("response");
					if (data.getString("picture_id").equalsIgnoreCase(uploadPicture.pictureGuid)) {
						uploadPicture.countUpload = data.getInt("index");
						updateCellLayout(uploadPicture,0.0f, 2);
						database.updatePicture(uploadPicture);
						countDraft = countDraft -1;
						startProcessing();
						// Scheduling a poll and rechecking the queue uploads the next draft, if
						// any, once this picture is handed to the server.
						startQueueCheck(0);
					}
					return;
				}
				// getString throws when errmess is missing, so that case reaches the format-error
				// toast in the catch below.
				String errorMessage = jsonObj.getString("errmess");
				if((errorMessage == null) || (errorMessage.length()==0)){
					errorMessage = "Unknown server response";
				}
				Toast t = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
				t.show();
			} catch (JSONException e) {
				Toast t = Toast.makeText(getApplicationContext(),"An error occurred with the response format", Toast.LENGTH_LONG);
				t.show();
			}
			cancelQueueUpload();
		}
	}
	/**
	 * Set on the background thread after the parts are added and read by the progress listener as
	 * the percentage base.
	 */
	long totalUploadSize = 0;
	protected class UploadTask extends AsyncTask<Picture, Integer, JSONObject> {
		@Override protected void onCancelled() {
		}
		@Override protected JSONObject doInBackground(Picture... panoramas) {
			JSONObject jsonObj = null;
			Picture panorama = panoramas[0];
			File sdCard = Environment.getExternalStorageDirectory();
			File directory = new File (sdCard.getAbsolutePath() + "/Vieweet");
			// Shot files are numbered from 1. For example, countUpload 0 sends "<guid>.orig1.jpg"
			// from the Vieweet folder on external storage.
			String fileName = String.format("%s.orig%d.jpg", panorama.pictureGuid, panorama.countUpload + 1);
			File file = new File(directory, fileName);
			StringAdditional pathConstructor = new StringAdditional(true);
			String fullUrl = pathConstructor.prepareInfoUrl(getApplicationContext(), pathConstructor.getServerUrl("/service/mobile_upload"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(fullUrl);
			postRequest.setHeader("User-Agent", pathConstructor.getUserAgent());
			try{
				totalUploadSize = 0;
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
					@Override public void transferred(long num) {
						// For example, 512000 of 2048000 bytes written gives 25.
						int pct = (int) ((float) num / totalUploadSize * 100.0f);
						publishProgress(pct);
					}
				});
				// Theta panoramas go as one equirectangular file with file_min set. Lens shots
				// carry rotate, empty lens fields and the 1-based shot index.
				multipartContent.addPart(panorama.isTheta360 ? "equi_file" : "image_file", new FileBody(file, "orig.jpg", "image/jpeg", "utf-8"));
				String jsonString = panorama.serverJSON();
				try {
					JSONObject json = new JSONObject(jsonString);
					json.put("album_name", album.name);
					multipartContent.addPart("data", new StringBody(json.toString()));
				} catch (Exception e) { }
				if (panorama.isTheta360) {
					multipartContent.addPart("file_min", new StringBody("1"));
				} else {
					multipartContent.addPart("rotate", new StringBody("90"));
					multipartContent.addPart("lens_crop", new StringBody(""));
					multipartContent.addPart("lens_ref", new StringBody(""));
					multipartContent.addPart("index", new StringBody(String.valueOf(panorama.countUpload + 1)));
				}
				totalUploadSize = multipartContent.getContentLength();
				postRequest.setEntity(multipartContent);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for HTTP status 300 or above. That exception and
				// network errors leave jsonObj null, which the response parser treats as a failed
				// send.
				String responseBody = httpClient.execute(postRequest, responseHandler);
				if ((responseBody != null) && (responseBody.length()>0)) {
					try {
						jsonObj = new JSONObject(responseBody);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return jsonObj;
		}
		@Override protected void onProgressUpdate(Integer... values) {
			// Progress posted before Cancel still arrives after cancelQueueUpload cleared uploadPicture
			if (isCancelled()) return;
			// Each shot is an equal share of 100, computed with integer division. For example,
			// countShot 4 gives 25; with 2 shots done and 40 percent of the third sent, the cell
			// shows 50 + 40 * 25 / 100 = 60.
			float part = 100/uploadPicture.countShot;
			float completed = uploadPicture.countUpload * part;
			updateCellLayout(uploadPicture,completed + values[0]*part/100, 1);
		}
		@Override protected void onPostExecute(JSONObject result) {
			parseUploadResponse(result);
		}
	}

	// processing
	public void startProcessing() {
		// Removing a pending poll before posting keeps at most one poll scheduled.
		mHandler.removeCallbacks(mUpdateTimeProcessing);
		mHandler.postDelayed(mUpdateTimeProcessing, 5000);
	}
	/**
	 * Leaves the bar visible while an upload still runs, since the upload owns it.
	 */
	public void stopProcessing() {
		if (!isUploading) {
			hideProgression();
		}
	}
	/**
	 * Cancels any poll still in flight, then asks the server about every picture at status 2. With
	 * none, no request is made and no new poll is scheduled.
	 */
	private void checkQueueProcessing() {
		if (processer != null)
			processer.cancel(true);
		mHandler.removeCallbacks(mUpdateTimeProcessing);
		// collect pictures waiting for server processing
		ArrayList<String> pictures = new ArrayList<String>();
		for(int i=0; i<items.size(); i++) {
			if (items.get(i).status == 2) {
				pictures.add(items.get(i).pictureGuid);
			}
		}
		if (pictures.size() > 0) {
			showProgression();
			processer = new ProcessingTask();
			processer.execute(pictures);
		} else {
			stopProcessing();
		}
	}
	/**
	 * Applies the server's status for each picture it returns, matching ids case-insensitively
	 * against items, and saves each matched picture. The next poll is scheduled only if some
	 * matched picture is still below status 5.
	 */
	public void parseProcessingResponse(final JSONObject jsonObj) {
		if (jsonObj == null) {
			stopProcessing();
		} else {
			int numProcessing = 0;
			try {
				int responseCode = jsonObj.getInt("result");
				if (responseCode == 200) {
					JSONObject data = jsonObj.getJSONObject("response");
					JSONArray pictures = data.getJSONArray("pictures");
					if (pictures.length() > 0) {
						int pc_count = pictures.length();
						for(int i=0; i<pc_count; i++) {
							// Each entry has its own try, so a malformed or unmatched entry skips
							// only that picture.
							try {
								JSONObject picture = pictures.getJSONObject(i);
								Picture thepic = null;
								for(int j=0; thepic == null && j<items.size(); j++) {
									if (items.get(j).pictureGuid.equalsIgnoreCase(picture.getString("picture_id"))) {
										thepic = items.get(j);
									}
								}
								if (thepic != null) {
									if (picture.getInt("picture_status") >= 5) {
										// A finished picture gets its read code and field of view
										// from the server, and its local thumbnail file is
										// deleted.
										thepic.pictureCode = picture.getString("picture_read_code");
										thepic.hfov = picture.getDouble("picture_hfov");
										thepic.vfov = picture.getDouble("picture_vfov");
										//Delete local thumbnail
										String fileName = thepic.pictureGuid + ".thumb21.jpg";
										File sdCard = Environment.getExternalStorageDirectory();
										File directory = new File (sdCard.getAbsolutePath() + "/Vieweet");
										File file = new File(directory, fileName);
										file.delete();
									} else {
										numProcessing = numProcessing + 1;
									}
									int status = picture.getInt("picture_status");
									// Server status 1 is stored as 2 so that the picture stays in
									// the set checkQueueProcessing polls.
									if (status == 1) status = 2;
									updateCellLayout(thepic,(float) picture.getDouble("picture_progression"), status);
									database.updatePicture(thepic);
								}
							} catch (Exception e) {
							}
						}
					}
				} else {
					String errorMessage = jsonObj.getString("errmess");
					if((errorMessage == null) || (errorMessage.length()==0)){
						errorMessage = "Unknown server response";
					}
					Toast t = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
					t.show();
				}
			} catch (JSONException e) {
				Toast t = Toast.makeText(getApplicationContext(),"An error occurred with the response format", Toast.LENGTH_LONG);
				t.show();
			}
			stopProcessing();
			if (numProcessing > 0) {
				startProcessing();
			}
		}
	}
	private class ProcessingTask extends AsyncTask<ArrayList<String>, Void, JSONObject> {
		@Override protected JSONObject doInBackground(ArrayList<String>... pictures) {
			JSONObject jsonObj = null;
			// The picture ids go as one JSON array string in the "data" part.
			JSONArray json = new JSONArray(pictures[0]);
			String jsonList = json.toString();
			StringAdditional pathConstructor = new StringAdditional(true);
			String fullUrl = pathConstructor.prepareInfoUrl(getApplicationContext(), pathConstructor.getServerUrl("/service/mobile_progress"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(fullUrl);
			postRequest.setHeader("User-Agent", pathConstructor.getUserAgent());
			try{
				MultipartEntity multipartContent = new MultipartEntity();
				multipartContent.addPart("data", new StringBody(jsonList));
				postRequest.setEntity(multipartContent);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = httpClient.execute(postRequest, responseHandler);
				// When httpClient executes the post request, responseBody will have the string responded from server
				if((responseBody != null) && (responseBody.length()>0)){
					try {
						jsonObj = new JSONObject(responseBody);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return jsonObj;
		}
		@Override protected void onPostExecute(JSONObject result) {
			parseProcessingResponse(result);
		}
	}

	// delete picture
	public void parseDeleteResponse(final JSONObject jsonObj) {
		hideProgression();
		if (jsonObj == null) {
			// Notify list update failure
			Toast t = Toast.makeText(getApplicationContext(), R.string.General_ErrMsgNetwork, Toast.LENGTH_LONG);
			t.show();
		} else {
			try {
				int responseCode = jsonObj.getInt("result");
				if(responseCode == 200){
					JSONObject data = jsonObj.getJSONObject("response");
					if(data != null) {
						JSONObject pic = data.getJSONObject("data");
						if ((pic != null) && pic.getString("todo").equalsIgnoreCase("delete_picture")) {
							removeItem(pic.getString("picture_id"));
						}
					}
				} else {
					String errorMessage = jsonObj.getString("errmess");
					if((errorMessage == null) || (errorMessage.length()==0)){
						errorMessage = getString(R.string.General_ErrNotAvailable);
					}
					Toast t = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
					t.show();
				}
			} catch (JSONException e) {
			}
		}
	}
	private class DeleteTask extends AsyncTask<Picture, Integer, JSONObject> {
		@Override protected void onCancelled() {
		}
		@Override protected JSONObject doInBackground(Picture... panoramas) {
			JSONObject jsonObj = null;
			Picture panorama = panoramas[0];
			JSONObject json = new JSONObject();
			try {
				// The request names the owner, the picture and the action; the server's echo of
				// these is what parseDeleteResponse checks.
				json.put("user_id", panorama.userGuid);
				json.put("picture_id", panorama.pictureGuid);
				json.put("todo", "delete_picture");
				StringAdditional pathConstructor = new StringAdditional(true);
				String fullUrl = pathConstructor.prepareInfoUrl(getApplicationContext(), pathConstructor.getServerUrl("/service/mobile_update"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost postRequest = new HttpPost(fullUrl);
				postRequest.setHeader("User-Agent", pathConstructor.getUserAgent());
				try{
					MultipartEntity multipartContent = new MultipartEntity();
					multipartContent.addPart("data", new StringBody(json.toString()));
					postRequest.setEntity(multipartContent);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String responseBody = httpClient.execute(postRequest, responseHandler);
					if((responseBody != null) && (responseBody.length()>0)){
						try {
							jsonObj = new JSONObject(responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return jsonObj;
			} catch (Exception e) { }
			return jsonObj;
		}
		@Override protected void onPostExecute(JSONObject result) {
			// A delete that finishes after onDestroy does not touch the closed database.
			if (isDatabaseClosed) return;
			parseDeleteResponse(result);
		}
	}

	// update list cell layout
	public void updateCellLayout(Picture picture, float progression, int status) {
		picture.status = status;
		picture.progression = progression;
		adapter.notifyDataSetChanged();
	}

	// start camera
	private void startMenuCamera() {
		// get preferences
		SharedPreferences prefs = getSharedPreferences("app360", MODE_PRIVATE);
		boolean cameraEnabled = prefs.getBoolean("ENABLE_CAMERA", true);
		int limit = prefs.getInt("TOUR_PANO_LIMIT", 0);
		// A limit of 0 means no limit. For example, with a limit of 10 and 10 pictures, the camera
		// is refused with a toast.
		if (limit != 0 && items.size() >= limit) {
			Toast t = Toast.makeText(getApplicationContext(), getString(R.string.General_ErrTooManyImageTour), Toast.LENGTH_LONG);
			t.show();
		} else if (!cameraEnabled) {
			Toast t = Toast.makeText(getApplicationContext(), getString(R.string.General_ErrCameraDisabled), Toast.LENGTH_LONG);
			t.show();
		} else {
			// get album
			Cursor cursor = database.getAlbum(albumGuid);
			if (cursor.moveToLast()) {
				Album album = new Album(cursor,"",0);

				Intent launcher = new Intent(this, CameraManager.class);
				launcher.putExtra("album", album.albumToJSON());
				startActivityForResult(launcher, 0);
			}
			cursor.close();
		}
	}
	private void createThetaPanorama() {
		// get album
		Cursor cursor = database.getAlbum(albumGuid);
		// The Theta path skips the limit and camera-enabled checks done for the Vieweet camera.
		if (cursor.moveToLast()) {
			Album album = new Album(cursor,"",0);
			Intent launcher = new Intent(this, CreatePanoramaActivity.class);
			launcher.putExtra("ALBUM", album.albumToJSON());
			startActivityForResult(launcher, 0);
		}
		cursor.close();
	}

	// callback
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every screen started here uses request code 0, so the "source" extra tells the results
		// apart.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String pictureGuid;
			String source = data.getExtras().getString("source");
			if (source.equals("VIEWER")) {
				// A delete from the viewer opens the confirm bar for the matching picture rather
				// than deleting at once; any other viewer result reloads the whole list.
				if (data.getExtras().getString("todo").equalsIgnoreCase("delete_picture")) {
					pictureGuid = data.getExtras().getString("picture_id");
					if (pictureGuid.length() > 0) {
						for(Picture picture : items) {
							if (picture.pictureGuid.equalsIgnoreCase(pictureGuid)) {
								removePicture(picture);
								return;
							}
						}
					}
				} else {
					populateList();
					return;
				}
			}
			if (source.equals("ALBUM")) {
				String jsonString = data.getExtras().getString("data");
				try {
					JSONObject jsonObj = new JSONObject(jsonString);
					if (jsonObj.has("ID")) {
						// An album edit is applied only if its ID matches this album; name and
						// code are copied when present, saved, and shown in the title.
						if (album.albumGuid.equalsIgnoreCase(jsonObj.getString("ID"))) {
							if (jsonObj.has("NAME")) album.name = jsonObj.getString("NAME");
							if (jsonObj.has("CODE")) album.albumCode = jsonObj.getString("CODE");
							database.updateAlbum(album);
							lblTitle.setText(album.name);
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

}
