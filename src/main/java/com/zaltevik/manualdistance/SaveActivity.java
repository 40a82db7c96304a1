/*
 * Asks for a name to save under, prefilled with the title passed in the intent, and returns the
 * chosen name as the activity result. On OK, checkRepeatability looks for an existing folder of
 * that name under Manual-Distance on external storage. A match goes through a confirm dialog
 * first; otherwise saveProcess runs at once. saveProcess sets the result and raises a save counter
 * kept in the default shared preferences, so every completed save adds one to it.
 */
package com.zaltevik.manualdistance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;

public class SaveActivity extends Activity {

	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;

	private EditText et_save_file_name;
	
	private String tempFileName = "";
	/**
	 * Loaded from preferences in onCreate and written back, incremented, by saveProcess.
	 */
	private int saveCount = 0;
	private String title = "";
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	public static int COMFIRM_TO_REPLACE_FILE_DIALOG = 80001;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Omit title bar and enable full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        setContentView(R.layout.save_layout);
      
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref_editor = pref.edit();
        
        title = getIntent().getExtras().getString(ManualDistanceActivity.TITLE_NAME);
        saveCount = pref.getInt(ManualDistanceActivity.SAVE_COUNT_PREF, 0);
        
        et_save_file_name = findViewById(R.id.et_savefile_name);
        et_save_file_name.setText(title); 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);	
	}
	public void onOKSaveClick(View view) {
		// The name is kept in a field because the dialog's OK handler saves it later, after this
		// method has returned.
		tempFileName = et_save_file_name.getText().toString();
		if (checkRepeatability(et_save_file_name.getText().toString())){
			showDialog(COMFIRM_TO_REPLACE_FILE_DIALOG);
		}else{
			saveProcess(tempFileName);
			finish();  
		}
	}
	
	public void onCancelSaveClick(View view) {
		finish();
	}
	
	public void saveProcess(String newFileName){
		Intent returnIntent = new Intent();
        returnIntent.putExtra(ManualDistanceActivity.SAVEFILE_NAME, newFileName);
        setResult(RESULT_OK,returnIntent);    
		// Example: a stored count of 4 is loaded in onCreate, becomes 5 here, and is committed
		// synchronously before the activity finishes.
		saveCount += 1;
        pref_editor.putInt(ManualDistanceActivity.SAVE_COUNT_PREF, saveCount);
        pref_editor.commit();
	}
	
	// Checks whether a save folder with this name already exists
	public boolean checkRepeatability(String txt_filename){
		File sdcard;
		File folder;
		boolean flag_repetition = false;
		try{
			sdcard = Environment.getExternalStorageDirectory();
			folder = new File(sdcard.getAbsolutePath(), "/Manual-Distance");
			// mkdirs creates the folder on first use, so the listing below does not fail merely
			// because the folder is absent.
			folder.mkdirs();
			
			// The match is case-sensitive and ignores plain files. If listing throws, the
			// exception is swallowed and the name counts as new, so it is saved without a prompt.
			for (File mfolder : folder.listFiles()){
				if (mfolder.isDirectory() && mfolder.getName().equals(txt_filename)){
					flag_repetition = true;
					break;
				}
			}
		}catch (Exception e){
			
		}
		return flag_repetition;
	}
	
	@Override  
	public Dialog onCreateDialog(int id) {  
	    AlertDialog mdialog = null;  
	    if (id == COMFIRM_TO_REPLACE_FILE_DIALOG) {  
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setMessage("File \"" + tempFileName + "\" already exists. Do you want to replace it?");  
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface arg0, int arg1) {  
	        		saveProcess(tempFileName);
	        		finish();
				}  
			});  
			// Cancel only dismisses the dialog, leaving the activity open so the user can type
			// another name.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface arg0, int arg1) {  
				}  
			});  
			mdialog = builder.create();  
	    }  
	    return mdialog;  
	}  
}
