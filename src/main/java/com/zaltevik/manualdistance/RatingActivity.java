package com.zaltevik.manualdistance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

/**
 * Asks the user to rate the app: now, later or never
 */
public class RatingActivity extends Activity {

	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rating_layout);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref_editor = pref.edit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);	
	}
	
	// Open the app's market page; the prompt is not shown again
	public void onRateNowClick(View view) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://details?id=com.zaltevik.manualdistance"));
		startActivity(marketIntent);
		onRateNeverClick(view);
	}
	
	// The prompt comes back on a later fifth launch
	public void onRateLaterClick(View view) {
		finish();
	}
	
	public void onRateNeverClick(View view) {
		pref_editor.putBoolean(ManualDistanceActivity.NEVER_RATING_PREF, true);
		pref_editor.commit();
		finish();
	}
	
}
