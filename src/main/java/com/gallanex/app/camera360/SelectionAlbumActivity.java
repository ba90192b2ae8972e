/*
 * Shows every album except the one passed in as "albumGuid" so the user can pick another. onCreate
 * builds the views, opens the database, then calls populateList, which loads a cursor and has
 * updateArray turn each row into an Album with its picture count and first picture. Tapping a row
 * returns RESULT_OK with the chosen album's guid in "selectedGuid" and "source" set to
 * "SELECTION_ALBUM". The back button finishes without setting a result, so the caller gets the
 * default cancelled result.
 */
package com.gallanex.app.camera360;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectionAlbumActivity extends Activity {
	private MyDB dba;
	ListView myListView;
	private Cursor listCursor;
	private ArrayList<Album> items;
	private AlbumAdapter adapter;
	ProgressBar barProgression;
	TextView lblTitle;
	TextView lblBack;
	Button btnBack;
	
	private String albumGuid = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_selection);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/gillsans.ttf");
		
		lblTitle = (TextView) findViewById(R.id.lbl_title);
		lblTitle.setTypeface(tf);
		
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeScreen();
			}
		});
		lblBack = (TextView) findViewById(R.id.lbl_back);
		lblBack.setTypeface(tf);
		btnBack.setTypeface(tf);
		
		barProgression = (ProgressBar) findViewById(R.id.bar_progression);
		hideProgression();
		
		Intent intent_params = getIntent();
		// This is null when the caller passes no extra; equalsIgnoreCase(null) then returns false
		// in updateArray, so no album is skipped.
		albumGuid = intent_params.getStringExtra("albumGuid");
		
	    myListView = (ListView) findViewById(R.id.list);
	    
	    // Set Choice Mode. Allow a single list item to be selected.
	    myListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    
	    items = new ArrayList<Album>();
	    // The adapter is backed by the same items list that updateArray refills in place, so
	    // notifyDataSetChanged alone refreshes the view.
	    adapter = new AlbumAdapter(this, R.layout.list_album_item, items, true);
	    myListView.setAdapter(adapter);
	    
	 	// setup database access
  		dba = new MyDB(this);
  		// The database must be open before populateList queries it, and it stays open until
  		// onDestroy closes it.
  		dba.open(true);
	    
	    populateList();
	    
	    myListView.setClickable(true);
	    
	    myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view,
	    			int position, long id) {
	    		try {
	        		// Position maps straight into items because the adapter shows that list, with
	        		// the skipped album already left out.
	        		Album album = items.get(position);
	        		
	        		// Reusing the launching intent sends the caller's own extras back alongside
	        		// the two added here.
	        		Intent myIntent = getIntent();
	        		myIntent.putExtra("source", "SELECTION_ALBUM");
	        		myIntent.putExtra("selectedGuid", album.albumGuid);
	        		setResult(RESULT_OK, myIntent);
	        		
	        		closeScreen();
	        	} catch (Exception e) {
	        		
	        	}
	    	}
	    });
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// close database
		dba.close();
	}
	
	public void populateList() {
		// get all albums
		listCursor = dba.getAllAlbums(false);
		// Hands the cursor's lifecycle to the activity, which closes it when the activity is
		// destroyed.
		startManagingCursor(listCursor);
		updateArray();
	}
	
	private void updateArray() {
		items.clear();
		
		if (listCursor.moveToFirst()) {
			do {
				String aid = listCursor.getString(listCursor.getColumnIndex("ALBUM_ID"));
				
				// skip the album the selection was opened from
				if (!aid.equalsIgnoreCase(albumGuid)) {
					
					// get total of pictures
					int countPicture = dba.getAlbumPictureCount(aid);
					// get first picture
					Picture picture = dba.getAlbumPicture(aid);
					// Stays empty when getAlbumPicture returns null, and the Album is still added
					// with its count.
					String pictureGuid = "";
					if (picture != null) {
						pictureGuid = picture.pictureGuid;
					}
					Album newItem = new Album(listCursor, pictureGuid, countPicture);
					
					// needed to get first picture's user guid
					if (picture != null) {
						newItem.userGuid = picture.userGuid;
					}
					
					items.add(newItem);
				}
			} while(listCursor.moveToNext());
		}
		
		// Runs even when the cursor is empty, so the list is redrawn blank instead of keeping
		// stale rows.
		adapter.notifyDataSetChanged();
	}
	
	public void closeScreen() {
		finish();
	}
	
	public void showProgression() {
		barProgression.setVisibility(ProgressBar.VISIBLE);
	}
	
	public void hideProgression() {
		barProgression.setVisibility(ProgressBar.GONE);
	}
}
