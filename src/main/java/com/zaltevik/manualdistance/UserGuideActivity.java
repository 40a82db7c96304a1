/*
 * Shows the user guide layout in a title-less window sized to 95% of the display in each
 * direction, closed by its OK button.
 */
package com.zaltevik.manualdistance;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class UserGuideActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_guide_layout);
		
		// Size the guide window to 95% of the screen
		Display display = getWindowManager().getDefaultDisplay();
		int Width = display.getWidth();
		int Height = display.getHeight();
 
		// Example: a 1080x1920 display gives a 1026x1824 window, since the int cast drops any
		// fraction.
		getWindow().setLayout((int) (Width * 0.95), (int) (Height * 0.95));
		
        Button btn_ok = findViewById(R.id.btn_guide_ok);
        // Finishing returns to the previous activity without setting a result.
        btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);	
	}
	
}
