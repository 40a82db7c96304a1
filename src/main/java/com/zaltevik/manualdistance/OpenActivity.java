/*
 * Lists the saved measurements for the user to pick one. Each subdirectory of Manual-Distance on
 * external storage counts as one measurement, and the names are sorted. Tapping a name returns it
 * under OPENFILE_NAME with RESULT_OK and finishes. With no folders, the empty-notice text is made
 * visible. Cancel finishes without setting a result.
 */
package com.zaltevik.manualdistance;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OpenActivity extends Activity {

	private ListView lv_open;
	private TextView tv_open_empty;
	
	/**
	 * The adapter shows this list, and the click handler reads it by position, so both depend on
	 * it keeping its sorted order after setup.
	 */
	private ArrayList<String> measurementNames = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Omit title bar and enable full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        setContentView(R.layout.open_layout);
        
        // Every folder under Manual-Distance is a saved measurement; TempImage.jpg is a file
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/Manual-Distance");
        File[] files = folder.listFiles();
        // listFiles() returns null when the folder does not exist or cannot be read, so no names
        // are added and the notice shows.
        if(files != null){
        	for (File mfolder : files){
        		if (mfolder.isDirectory()) measurementNames.add(mfolder.getName());
        	}
        }
        // String order compares character codes, so capitals come first: folders "Roof" and "door"
        // list as Roof, door.
        Collections.sort(measurementNames);
        
        tv_open_empty = findViewById(R.id.tv_open_empty);
        if(measurementNames.isEmpty()) tv_open_empty.setVisibility(View.VISIBLE);
        
        lv_open = findViewById(R.id.lv_open);
        lv_open.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, measurementNames));
        lv_open.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(ManualDistanceActivity.OPENFILE_NAME, measurementNames.get(position));
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);	
	}
	
	public void onCancelOpenClick(View view) {
		finish();
	}
	
}
