package com.zaltevik.manualdistance;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen over the default shared preferences; the main screen applies them when it
 * resumes
 */
public class DistancePreferenceActivity extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.distance_preferences);
	}
	
}
