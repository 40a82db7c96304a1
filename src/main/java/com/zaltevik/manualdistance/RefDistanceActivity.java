/*
 * Lets the user edit a reference distance passed in by the launching intent and returns the edited
 * value as the activity result. onCreate shows the incoming float, rounded to two decimals, beside
 * the unit saved in the default shared preferences. The OK handler parses the field and returns it
 * with RESULT_OK. Cancel finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.zaltevik.manualdistance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class RefDistanceActivity extends Activity {

	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;
	
	private EditText et_ref_distance;
	private TextView tv_unit_ref_distance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Omit title bar and enable full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        setContentView(R.layout.ref_distance_layout);
      
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref_editor = pref.edit();
        
        String tempunit = pref.getString(ManualDistanceActivity.UNIT_PREF, "m");
        // getExtras() is dereferenced directly, so the launching intent must carry extras; if the
        // REFDISTANCE_VALUE key is absent, getFloat yields 0.
        float temprefdistance = getIntent().getExtras().getFloat(ManualDistanceActivity.REFDISTANCE_VALUE);
        
    	NumberFormat df = DecimalFormat.getInstance(Locale.US);
    	df.setMaximumFractionDigits(2);
        
        tv_unit_ref_distance = findViewById(R.id.tv_unit_ref_distance);
        tv_unit_ref_distance.setText(tempunit);
        
        // Show the value without grouping separators so it can be parsed back
        et_ref_distance = findViewById(R.id.et_ref_distance);
        // Example: 1234.567 formats under US rules as "1,234.57", so the field shows "1234.57".
        et_ref_distance.setText(df.format(temprefdistance).replace(",",""));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);	
	}
	
	public void onOKRefDistanceClick(View view) {
		try{
			Intent returnIntent = new Intent();
			// Empty or non-numeric text makes parseFloat throw, which lands in the catch. The
			// activity then stays open with no result set, so the user can correct the entry and
			// press OK again.
			returnIntent.putExtra(ManualDistanceActivity.REFDISTANCE_VALUE, Float.parseFloat(et_ref_distance.getText().toString()));
			setResult(RESULT_OK,returnIntent);
			finish();
		}
		catch (Exception e){
			Toast.makeText(this, "Please key in a valid number for distance", Toast.LENGTH_SHORT).show();	
		}
	}
	
	public void onCancelRefDistanceClick(View view) {
		finish();
	}
	
}
