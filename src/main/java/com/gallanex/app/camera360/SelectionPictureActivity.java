/*
 * Lists the pictures of the album passed as "albumGuid" so the user can pick one. The picture
 * passed as "pictureGuid" and any picture with status below 5 are left out. onCreate reads both
 * extras, opens the database and calls populateList, which fetches the album's pictures as a
 * cursor and has updateArray filter them into items. Tapping a row returns RESULT_OK with that
 * picture's guid in "selectedGuid" and "source" set to "SELECTION_PICTURE". The back button just
 * finishes.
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

public class SelectionPictureActivity extends Activity {
	private MyDB dba;
	private ListView myListView;
	private Cursor listCursor;
	private ArrayList<Picture> items;
	private PictureAdapter adapter;
	private ProgressBar barProgression;
	private TextView lblTitle;
	private TextView lblBack;
	private Button btnBack;
	
	private String albumGuid = "";
	private String pictureGuid = "";
	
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
		
		// get selected album guid
		Intent intent_params = getIntent();
		albumGuid = intent_params.getStringExtra("albumGuid");
		// This is null when the extra is absent; equalsIgnoreCase(null) returns false, so no
		// picture is then excluded by guid.
		pictureGuid = intent_params.getStringExtra("pictureGuid");
		
	    myListView = (ListView) findViewById(R.id.list);
	    
	    // Set Choice Mode. Allow a single list item to be selected.
	    myListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    
	    items = new ArrayList<Picture>();
	    adapter = new PictureAdapter(this, R.layout.list_picture_item, items, true);
	    myListView.setAdapter(adapter);
	    
	    // Enable the context menu.
	    registerForContextMenu(myListView);
	    
	 	// setup database access
  		dba = new MyDB(this);
  		// This must run before populateList, which queries through dba; onDestroy closes it again.
  		dba.open(true);
	    
	    populateList();
	    
	    myListView.setClickable(true);
	    
	    myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view,
	    			int position, long id) {
	    		try {
	        		// This indexes into items, the same list the adapter shows, so pictures
	        		// filtered out never shift the position.
	        		Picture picture = items.get(position);
	        		
	        		// The reused launching intent still carries albumGuid and pictureGuid back to
	        		// the caller.
	        		Intent myIntent = getIntent();
	        		myIntent.putExtra("source", "SELECTION_PICTURE");
	        		myIntent.putExtra("selectedGuid", picture.pictureGuid);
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
		// get pictures of the album
		listCursor = dba.getAlbumPictures(albumGuid);
		startManagingCursor(listCursor);
		updateArray();
	}
	
	private void updateArray() {
		items.clear();
		
		if (listCursor.moveToFirst()) {
			do {
				// Every row becomes a Picture first, and the filter then reads its status and guid
				// fields.
				Picture newItem = new Picture(listCursor);
				
				// keep pictures with status 5 or above, except the current picture
				if (newItem.status >= 5) {
					if (!newItem.pictureGuid.equalsIgnoreCase(pictureGuid)) {
						items.add(newItem);
					}
				}
			} while(listCursor.moveToNext());
		}
		
		// This also runs after an empty cursor, so a reload with no matches clears the visible
		// list.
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
