/*
 * Shows the welcome layout without a title bar and closes on OK; unlike the open and title
 * screens, it does not set full screen.
 */
package com.zaltevik.manualdistance;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The welcome / about screen
 */
public class WelcomeActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		// A window feature must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_layout);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);	
	}
	
	public void onOKWelcomeClick(View view) {
		finish();
	}
	
}
