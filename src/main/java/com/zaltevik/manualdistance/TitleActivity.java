/*
 * Edits a measurement title. The caller passes the current title as the TITLE_NAME extra, and OK
 * returns the edited text under the same key with RESULT_OK. Cancel finishes without a result, so
 * the caller sees RESULT_CANCELED.
 */
package com.zaltevik.manualdistance;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public class TitleActivity extends Activity {

	private EditText et_title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Omit title bar and enable full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        setContentView(R.layout.title_layout);
        
        et_title = findViewById(R.id.et_title);
        // The starting intent must carry an extras bundle, because getExtras() is read directly
        // here.
        et_title.setText(getIntent().getExtras().getString(ManualDistanceActivity.TITLE_NAME));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);	
	}
	
	public void onOKTitleClick(View view) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(ManualDistanceActivity.TITLE_NAME, et_title.getText().toString());
		setResult(RESULT_OK,returnIntent);
		finish();
	}
	
	public void onCancelTitleClick(View view) {
		finish();
	}
	
}
