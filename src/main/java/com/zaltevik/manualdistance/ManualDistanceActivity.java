package com.zaltevik.manualdistance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Main Activity
 */
public class ManualDistanceActivity extends Activity 
{
	//Shared Preference related variables
	private SharedPreferences pref;								//shared preference
	private SharedPreferences.Editor pref_editor;				//shared preference editor
	/**
	 * These strings are preference keys and extra names. Renaming one loses any value already
	 * stored under the old key.
	 */
	public static String NEVER_RATING_PREF = "Never Rate Pref";	//never rate flag 
	public static String NEXT_RATING_PREF = "Next Rate Pref";	//will rate next time flag 
	public static String COUNT_PREF = "Count Pref";				//count entering times
	public static String UNIT_PREF = "Unit Pref";				//measurement unit
	public static String TITLE_NAME = "Title Name";				//MessageView title name
	public static String SAVE_COUNT_PREF = "Save Count Pref";	//count saving times
	public static String SAVEFILE_NAME = "Save File Name";		//file name without suffix to save
	public static String OPENFILE_NAME = "Open File Name";		//file name without suffix to open
	public static String REFLENGTH_VALUE = "Length Value";		//calibration reference length value
	public static String REFDISTANCE_VALUE = "Distance Value";	//calibration reference distance value
	public static String LENSHEIGHT_VALUE = "Lens Height Value";//calibration reference lens height value
	
	public static String PICTURESIZE_WIDTH = "Picture Size Width";	//field stored user picked picture size width
	public static String PICTURESIZE_HEIGHT = "Picture Size Height";//field stored user picked picture size height
	public static String PREVIEWSIZE_WIDTH = "Preview Size Width";	//field stored user picked preview size width
	public static String PREVIEWSIZE_HEIGHT = "Preview Size Height";//field stored user picked preview size height
	public static String CAL_LENGTH_PREF = "Calibrate Length Pref";	//calibration reference length value
	public static String MANUAL_LENGTH_PREF = "Manual Length Pref";	//manual reference length value
	public static String DEFAULT_VVA_PREF = "Default VVA Pref"; 	//default vertical camera view angle
	public static String DEFAULT_HVA_PREF = "Default HVA Pref"; 	//default horizontal camera view angle
	public static String VVA_PREF = "VVA Pref"; 					//current vertical camera view angle, derived from HVA to fit screen dimension
	public static String HVA_PREF = "HVA Pref"; 					//current horizontal camera view angle
	public static String CALPOINT_1X_PREF = "Cal Point1 x";			//calibration point variables
	public static String CALPOINT_1Y_PREF = "Cal Point1 y";			//calibration point variables
	public static String CALPOINT_2X_PREF = "Cal Point2 x";			//calibration point variables
	public static String CALPOINT_2Y_PREF = "Cal Point2 y";			//calibration point variables
	public static String MANUALPOINT_1X_PREF = "Manual Point1 x";	//manual point variables
	public static String MANUALPOINT_1Y_PREF = "Manual Point1 y";	//manual point variables
	public static String MANUALPOINT_2X_PREF = "Manual Point2 x";	//manual point variables
	public static String MANUALPOINT_2Y_PREF = "Manual Point2 y";	//manual point variables
	
	
	//activity return code
	public static int CAL_LENGTH_ACTIVITY_CODE = 45001;			//calibration length activity
	/**
	 * Activity request codes and dialog ids share one numeric range, and every value is distinct.
	 */
	public static int CAL_DISTANCE_ACTIVITY_CODE = 45002;		//calibration distance acitivity
	public static int MANUAL_LENGTH_ACTIVITY_CODE = 45003;		//manual length activity
	public static int MANUAL_DISTANCE_ACTIVITY_CODE = 45004;	//manual distance acitivity
	public static int TITLE_ACTIVITY_CODE = 45005;				//title acitivity
	
	//dialog code
	public static int CALIBRATION_COMFIRMATION_DIALOG = 45006;	//calibration comfirmation dialog
	public static int SAVE_CALIBRATION_BEFORE_MANUAL_DIALOG = 45008;	//save calibration comfirmation dialog before switch to Manual mode
	public static int SAVE_CALIBRATION_BEFORE_AUTO_DIALOG = 45009;		//save calibration confirmation dialog before switch to Auto mode
	public static int SAVE_ACTIVITY_CODE = 45010;						//save activity
	public static int SAVE_AND_QUIT_ACTIVITY_CODE = 45011;				//save and quit activity
	public static int SAVE_BEFORE_QUIT_DIALOG = 45012;					//save measurement before quit dialog
	
	public static int OPEN_ACTIVITY_CODE = 45013;				//open activity
	
	
	//view and layout
	private View mainLayout;									//layout for main UI
	private View ads_layout;									//layout for ads UI
	private View unitLayout;									//layout for unit selection UI
	private View savingLayout;									//layout for saving progress bar
	private CustomView customView;								//custom view extends View to draw on the surface
	private CameraSurfaceView cameraView;						//custom surfaceView to show the preview or pictures from the camera
	private ImageView iv_btn_live;								//live button ImageView
	private ImageView iv_btn_calibrate;							//calibrate button ImageView
	private ImageView iv_btn_save;								//save button ImageView
	private ImageView iv_btn_load;								//load button ImageView	
	private LinearLayout ll_ads;								//linear layout from ads_layout
	private LayoutInflater inflater;							//layout inflater 
	
	
	//the screen size
	private int screenWidth = 0;								//screen width
	private int screenHeight = 0;								//screen heigth
	//picture and preview size list and the records of the one selected
	public List<Camera.Size> pictureSizeList;					//list of camera picture size
	public List<Camera.Size> previewSizeList;					//list of camera preview size
	public int pictureSizeWidth = 0;							//current selected picture size width
	public int pictureSizeHeight = 0;							//current selected picture size heigth
	public int previewSizeWidth = 0;							//current selected preview size width
	public int previewSizeHeight = 0;							//current selected preview size heigth
	
	//camera view angle related
	public float defaultVVA = 0;								//the actural camera vertical view angle
	public float defaultHVA = 0;								//the actural camera horizontal view angle
	public float VVA = 0;										//the temporary camera vertical view angle according to screen size
	public float HVA = 0;										//the temporary camera horizontal view angle according to screen size
	
	//counting times entering MainActivity
	public int count = 0;
	
	//camera management flag
	public boolean cameraOn = true;								//camera started flag
	public boolean cameraFlashOn = false;						//camera flash on
	public boolean imageReady = false;							//image store in SD card flag
	public boolean adAppear = false;							//ad appear flag
	public boolean modified = false;							//customView modified flag
	public boolean noSdCard = false;
	
	//custom functional flag
	public boolean unitSelecting = false;						//unit selection flag
	public boolean saveAndExit = false;

	//never rate flag
	private boolean neverRating = false;	
	private boolean nextRating = false;
	
	//timers
	private Timer savingTimer;									//saving timer
	private Timer adTimer;										//save ad timer

	//wake look
	private PowerManager.WakeLock wakeLock;
	
	private String PUBLISHER_ID = "YOUR_PUBLISHER_ID";			//ad publisher id
	private AdView adView;										//ad view
	private ManualDistanceActivity activity;					//this activity
	
	/**
	 * Create the first construction of the UI
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);//call parent's initialization
		
		activity = this;
		
		//set no title and full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This flag and the no-title request above must both be made before any content view is
		// added, because requestWindowFeature fails once content exists.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//set screen size
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		//get the shared preference
		pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// One editor is kept for the activity's lifetime, and each commit writes everything put on
		// it so far.
		pref_editor = pref.edit();
		neverRating = pref.getBoolean(NEVER_RATING_PREF, false); //get never rate flag (default false)
		nextRating = pref.getBoolean(NEXT_RATING_PREF, false); //get will rate next time flag (default false)
	
		//the selected picture and preview size
		pictureSizeWidth = pref.getInt(PICTURESIZE_WIDTH,0);
		pictureSizeHeight = pref.getInt(PICTURESIZE_HEIGHT,0);
		previewSizeWidth = pref.getInt(PREVIEWSIZE_WIDTH,0);
		previewSizeHeight = pref.getInt(PREVIEWSIZE_HEIGHT,0);
		
		//the view angle of camera
		defaultVVA = pref.getFloat(DEFAULT_VVA_PREF, 0);
		defaultHVA = pref.getFloat(DEFAULT_HVA_PREF, 0);
		VVA = pref.getFloat(VVA_PREF, 0);
		HVA = pref.getFloat(HVA_PREF, 0);
		
		//get the counting times from shared preference
		count = pref.getInt(COUNT_PREF, 0); //get counting times (default 0)
		
		//if first time, start the user guide and welcome screen
		if(count==0)
		{
			//start the UserGuideActivity
			startActivity(new Intent(getBaseContext(),UserGuideActivity.class));
			//start the WelcomeActivity
			startActivity(new Intent(getBaseContext(),WelcomeActivity.class));
		}
		
		//store the counting time inside shared preference
		pref_editor.putInt(COUNT_PREF, ++count);//store counting times
		pref_editor.commit();					//commit the editor
		
		//every 5 times entering, show rating activity
		if(!neverRating && (count%5==0 || nextRating))
		{
			//check if network is available
			if(checkNetworkAvailability()){//if network available, start rating page and reset nextrating flag
				startActivity(new Intent(this, RatingActivity.class));
				pref_editor.putBoolean(NEXT_RATING_PREF, false); //reset nextrating flag
				pref_editor.commit();						     //commit the editor
			}
			else{//set nextrating flag true so will open rating activity next time run the applicaton
				pref_editor.putBoolean(NEXT_RATING_PREF, true); //set nextrating flag
				pref_editor.commit();							//commit the editor
			}	
		}
		
		//set the layout
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mainLayout = inflater.inflate(R.layout.manual_distance_layout, null);//load manager UI layout
		unitLayout = inflater.inflate(R.layout.unit_layout, null);//load unit selecting UI layout
		savingLayout = inflater.inflate(R.layout.saving_layout, null);//load saving UI layout
		ads_layout = inflater.inflate(R.layout.ads_layout, null); //load ads UI layout
		unitLayout.setVisibility(View.GONE); //set unit layout gone when start
		savingLayout.setVisibility(View.GONE); //set saving layout gone when start
		
		//create the buttons
		iv_btn_live = mainLayout.findViewById(R.id.iv_btn_live);
		iv_btn_calibrate = mainLayout.findViewById(R.id.iv_btn_calibrate);
		iv_btn_save = mainLayout.findViewById(R.id.iv_btn_save);
		iv_btn_load = mainLayout.findViewById(R.id.iv_btn_load);
		
		//create the admob
		ll_ads = ads_layout.findViewById(R.id.ll_ads);
		//create the customView and cameraView
		customView = new CustomView(activity);
		// Content is layered in the order it is added below: the camera surface at the bottom,
		// then customView, the buttons, unit selection, saving, and the ads layout on top.
		cameraView = new CameraSurfaceView(activity);		
		
		//set camera surfaceView as the content view
		setContentView(cameraView);
		//add customView as the top layer on the surface
		addContentView(customView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		//add main button layout
		addContentView(mainLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		//add unit selection layout
		addContentView(unitLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		//add saving layout
		addContentView(savingLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		//add ads layout
		addContentView(ads_layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	
		// Create an ad request with the emulator as test device.
		com.google.ads.AdRequest adRequest = new com.google.ads.AdRequest();
		// Only the emulator is registered as a test device.
		adRequest.addTestDevice(com.google.ads.AdRequest.TEST_EMULATOR);
		
		// Create an ad. 
		adView = new AdView(activity, AdSize.BANNER, PUBLISHER_ID);
		ll_ads.addView(adView);
		adView.loadAd(adRequest);
		
		//add ADlistener to the adView
		adView.setAdListener(new AdListener(){
			public void onDismissScreen(Ad arg0) {
			}
			public void onFailedToReceiveAd(Ad arg0,
					com.google.ads.AdRequest.ErrorCode arg1) {
			}
			public void onLeaveApplication(Ad arg0) {
			}
			public void onPresentScreen(Ad arg0) {
			}
			//when received ad, gone adview after 30 seconds, reset adView appear flag to false
			public void onReceiveAd(Ad arg0) {
				adAppear = true;	//set adView appear flag to true
				//set a timer to make adsView gone after 30 seconds
				adTimer = new Timer();
				// Timer tasks run on the timer's own thread, so the view change is posted back
				// with runOnUiThread. The ad is hidden 30000 ms (30 s) after it is received.
				adTimer.schedule(new TimerTask(){	

					@Override
					public void run() {
						if(adView!=null){
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									adView.setVisibility(View.GONE);
									//release the timer
									if(adTimer!=null){
										adAppear = false; //reset adView appear flag to false
										adTimer.cancel();
										adTimer = null;
									}
								}
							});
						}
					
					}
				}, 30000);//set timer to make adView gone after 30 seconds
				
			}
		});
		
	}
	
	/**
	 * record the used picture size 
	 */
	public void recordUsedPictureSize(){
		pref_editor.putInt(PICTURESIZE_WIDTH,pictureSizeWidth);			//set used picture size in memory
		pref_editor.putInt(PICTURESIZE_HEIGHT, pictureSizeHeight);
		pref_editor.commit();
	}
	
	/**
	 * record the used preview size 
	 */
	public void recordUsedPreviewSize(){
		pref_editor.putInt(PREVIEWSIZE_WIDTH, previewSizeWidth);		//use preview size in memory
		pref_editor.putInt(PREVIEWSIZE_HEIGHT, previewSizeHeight);
		pref_editor.commit();
	}
	
	/**
	 * set the vertival and horizontal view angle for preview and picture
	 */
	public void setViewAngle()
	{
		// HVA is copied unchanged and only the vertical angle is fitted to the screen. Neither
		// field is persisted until recordViewAngle runs.
		HVA = defaultHVA;
		//calculate vertical viewable angle according to the screen width and height
		VVA = (float) (Math.toDegrees(Math.atan(Math.tan(Math.toRadians(defaultHVA/2))*
		screenWidth/(1.0f*screenHeight))) * 2);
	}
	
	/**
	 * record the vertical view angle and horizontal view angle to shared preference
	 */
	public void recordViewAngle()
	{
		//record current vertical view angle to pref file
		pref_editor.putFloat(VVA_PREF, VVA);//set vertical view angle in memory
		pref_editor.putFloat(HVA_PREF, HVA);//set horizontal view angle in memory
		pref_editor.commit();				//commit the changes
	}
	
	/**
	 * record the default vertical view angle and horizontal view angle to shared preference
	 */
	public void recordDefaultViewAngle()
	{
		//record orignal vertical view angle to pref file
		pref_editor.putFloat(DEFAULT_VVA_PREF, defaultVVA);//set default vertical view angle in memory
		pref_editor.putFloat(DEFAULT_HVA_PREF, defaultHVA);//set default horizontal view angle in memory
		pref_editor.commit();				//commit the changes
	}
	
	/**
	 * Called when the camera surface is built;
	 * sets the calibration and manual data
	 */
	public void cameraSurfaceBuildComplete()
	{
		customView.setCalibrationData();	//set calibration data
		customView.setManualData();			//set manual data
	}
	
	/**
	 * Redraw the live button according to the camera state
	 */
	public void redrawLiveButton(){
		//based on the camera on/off state to set the live button
		if(cameraOn)iv_btn_live.setImageResource(R.drawable.btn_stop_selected);
			else iv_btn_live.setImageResource(R.drawable.btn_live);
	}
	
	/**
	 * Start monitoring the verticality sensor
	 */
	public void startVerticalitySensor(){
		if(customView!=null)
			customView.startSensor();
	}
	
	/**
	 * Stop monitoring the verticality sensor
	 */
	public void stopVerticalitySensor(){
		if(customView!=null)
			customView.stopSensor();
	}
	
	/**
	 * set the screenshot as the view background
	 */
	public void setViewsBackground(){
		// The background is set only once an image exists, either captured or loaded.
		if(imageReady)
			customView.setBackground();
	}
	
	/**
	 * clear the screenshot 	
	 */
	public void clearViewsBackground(){
		customView.clearBackground();
	}
	
	/**
	 * Start the camera capture
	 */
	public void startCameraCapture(){
		customView.bitFileName = "TempImage.jpg";
		cameraView.takePicture();
	}
	
	/**
	 * Start the camera flash
	 */
	public void startCameraFlash(){
		//check if has flash
		if(getPackageManager().hasSystemFeature("android.hardware.camera.flash"))
		{
			// The flash is switched on or off by the current cameraFlashOn value, which this
			// method does not change. Devices without a flash ignore the request.
			if(!cameraFlashOn)cameraView.onFlashLight();
			else cameraView.offFlashLight();
		}
	}
	
	/**
	 * Start the camera focus
	 */
	public void startCameraFocus(){
		//check if has auto focus
		if(getPackageManager().hasSystemFeature("android.hardware.camera.autofocus")){
			// Skipped on devices without autofocus.
			cameraView.autoFocus();
		}
	}
	
	/**
	 * Dismiss calibration UI and back to previous page
	 */
	public void dismissCalibration(){
		// In this class this is reached only when nothing was modified, so calibrateModified is
		// not reset here.
		customView.mode = customView.tempMode;
		customView.invalidate();
		iv_btn_calibrate.setImageResource(R.drawable.btn_calibrate);
	}
	
	///////////////////////////////////////////////////////////////////////////
	//onClick Event from xml layout file
	//onBtnLiveClick, onBtnCalibrateClick, onBtnLoadClick, onBtnSaveClick
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * handle the live button click event
	 * @param v
	 */
	public void onBtnLiveClick(View v)
	{
		//if unit selection UI shows, disable button click function
		if(!unitSelecting)
		{
			// Without an SD card the camera is always restarted rather than toggled.
			if(!noSdCard){
				if(cameraOn)//if camera on, stop it
					cameraView.stopCamera();
				else// if camera off, start it
					cameraView.startCamera();
			}
			else // if no sd card, restart the camera
			{
				cameraView.stopCamera();
				cameraView.startCamera();
			}
			customView.invalidate();
		}
				
	}
	
	/**
	 * handle the calibrate button click event
	 * @param v
	 */
	public void onBtnCalibrateClick(View v)
	{
		//if unit selection UI shows, disable button click function
		if(!unitSelecting)
		{
			//go to calibration
			if(customView.mode!=0)
			{	
				// Mode 0 is calibration. tempMode keeps the mode to return to (the dialogs use 1
				// for manual and 2 for auto). Calibration data is set before its display copy is
				// renewed.
				customView.tempMode = customView.mode;		//remember orignal mode
				customView.mode = 0;						//set the mode to 0
				customView.setCalibrationData();			//set the calibration data
				customView.renewTempCalibrationData();		//renew cali data for display
				customView.invalidate();					//redraw the canvas
				iv_btn_calibrate.setImageResource(R.drawable.btn_calibrate_selected);//change button select state
			}else {//leave calibration mode
				//if has changes, send confirmation dialog
				if(customView.calibrateModified)
				{
					showDialog(CALIBRATION_COMFIRMATION_DIALOG);
				}else // no changes, reset mode directly
				{
					dismissCalibration();
				}
			}
		}
	}
	
	/**
	 * Handle the save button click event
	 * @param v
	 */
	public void onBtnSaveClick(View v)
	{
		//if unit selection UI shows, disable button click function
		if(!unitSelecting && customView.mode==1)
		{
			//go to save UI, only if there is an sd card
			if(!noSdCard){
				//be able to save if image is ready
				if(imageReady)
				{
					Intent saveIntent = new Intent(this, SaveActivity.class);
					saveIntent.putExtra(TITLE_NAME, customView.title);
					startActivityForResult(saveIntent, SAVE_ACTIVITY_CODE);	//send save intent
					iv_btn_save.setImageResource(R.drawable.btn_save_selected);//change button select state
				}else
				{
					Toast.makeText(this, "Please make sure image is captured before save the measurements.", Toast.LENGTH_LONG).show();
				}
			}else
			{
				Toast.makeText(this, "No Sd card found.", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	/**
	 * Handle the load button click event
	 * @param v
	 */
	public void onBtnLoadClick(View v)
	{
		//if unit selection UI shows, disable button click function
		if(!unitSelecting && customView.mode==1)
		{
			//go to open UI
			Intent openIntent = new Intent(this, OpenActivity.class);
			startActivityForResult(openIntent, OPEN_ACTIVITY_CODE);//send open intent
			iv_btn_load.setImageResource(R.drawable.btn_open_selected);//change button select state
		}

	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//Unit selection
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Trigger the unit selection UI
	 */
	public void triggerUnitSelection(){
		if(!unitSelecting){
			startUnitSelection();
		}
		else{
			stopUnitSelection();
		}			
	}
	
	/**
	 * Start the unit selection UI
	 */
	public void startUnitSelection(){
		// Setting unitSelecting blocks the button handlers and makes the back key close this
		// layout.
		unitLayout.setVisibility(View.VISIBLE);
		unitSelecting = true;
	}
	
	/**
	 * Stop the unit selection UI
	 */
	public void stopUnitSelection(){
		unitLayout.setVisibility(View.GONE);
		unitSelecting = false;
	}
	
	//unit selection events
	public void onUnitMmClick(View v){
		customView.setUnit("mm");
		stopUnitSelection();
	}
	public void onUnitCmClick(View v){
		customView.setUnit("cm");
		stopUnitSelection();
	}
	public void onUnitMClick(View v){
		customView.setUnit("m");
		stopUnitSelection();
	}
	public void onUnitYdClick(View v){
		customView.setUnit("yd");
		stopUnitSelection();
	}
	public void onUnitInClick(View v){
		customView.setUnit("in");
		stopUnitSelection();
	}
	public void onUnitFtClick(View v){
		customView.setUnit("ft");
		stopUnitSelection();
	}	
	public void onUnitKmClick(View v){
		customView.setUnit("km");
		stopUnitSelection();
	}
	
	/**
	 * Dismiss the saving layout when finish serialize data successfully
	 */
	public void serializeSuccessful(){
		// The activity finishes only when saving was started from the save-before-quit dialog.
		savingLayout.setVisibility(View.GONE);
		//when finished saving...finish the activity if flag ture
		if(saveAndExit)
			finish();
	}
	
	/**
	 * do some necessary operations when finish deserialize
	 * data from customView class
	 */
	public void deserializeSuccessful(){
		//if camera on, stop it
		if(cameraOn)
			cameraView.stopCamera();
	}
	
	///////////////////////////////////////////////////////////////////////////
	//Event of different key
	//////////////////////////////////////////////////////////////////////////
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{    		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			//if unit selection UI shows, return without finish application
			if(unitSelecting)
			{
				stopUnitSelection();
				return true;
			}
			//if image not ready, finish the application
			if(!imageReady)
			{
				finish();
			}
			else
			{
				//if customView not modified, then finish the application
				if(!modified)
				{
					finish();
				} else// if customView modified, send save before quit dialog
				{
					removeDialog(SAVE_BEFORE_QUIT_DIALOG);	//build it again with the current title
					showDialog(SAVE_BEFORE_QUIT_DIALOG);
					return true;	//the dialog decides whether to quit
				}
			}
		}
		
		// Every other back press also reaches super.onKeyDown, after finish has been called.
		return super.onKeyDown(keyCode, event);
    }
	
	/**
	  * check if network available
	  * @return wheather network is available true/false
	  */
	public boolean checkNetworkAvailability(){
		ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if(info!=null)
		{
			for(int i =0;i<info.length;i++)
			{
				// CONNECTING counts as available, so the rating page can open before the link is
				// up. A null array from getAllNetworkInfo reads as no network.
				if(info[i].getState() == NetworkInfo.State.CONNECTED||
						info[i].getState() == NetworkInfo.State.CONNECTING)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//Event of different Activities responses
	//Configuration Change, Menu, Navigation
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Event of configuration changed
	 */
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	
	/**
	 * Event of menu action
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 4 must match the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, "About").setIcon(R.drawable.menu_about);
		menu.add(0, 1, 1, "Manual").setIcon(R.drawable.menu_help);
		menu.add(0, 2, 2, "Setting").setIcon(R.drawable.menu_settings);
		menu.add(0, 3, 3, "Share").setIcon(R.drawable.menu_share);
		menu.add(0, 4, 4, "More Apps").setIcon(R.drawable.menu_more);
	    return true;
	}

	/**
	 * Event of menu options
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		boolean _result = false;
        switch (item.getItemId()) {

        //when click "About" item
        case 0:{
        	//start the WelcomeActivity
        	startActivity(new Intent(this,WelcomeActivity.class));	
        	_result = true;
            break;
        }
        
        //when click "Manual" item
        case 1:{
        	//start the UserGuideActivity
        	startActivity(new Intent(this,UserGuideActivity.class));	
        	_result = true;
            break;
        }
        
        //when click "Setting" item
        case 2: {
        	//start the Setting Activity
        	startActivity(new Intent(this,DistancePreferenceActivity.class));	
        	_result = true; 
            break;
        }
        //when click "Share" item
        case 3: {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Manual Distance (Android App)");
			String sendMessage = "Manual Distance. Measure distance instantly, anywhere, anytime!!";
			sendIntent.putExtra(Intent.EXTRA_TEXT, sendMessage);					
			startActivity(Intent.createChooser(sendIntent, "Manual Distance"));
        	_result = true;
            break;
        }
        
        //when click "More Apps" item
        case 4: {
        	Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        	marketIntent.setData(Uri.parse("market://search?q=pub:ExampleApps"));
			startActivity(marketIntent);
        	_result = true;
            break;
        }
      }
        // Unknown ids return false so the default handling applies.
        return _result;
	}
	
	/**
	 * Event of activity results
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		//reset save and load button images on mainlayout
		iv_btn_save.setImageResource(R.drawable.btn_save);
		iv_btn_load.setImageResource(R.drawable.btn_open);
		
		//if activity result ok...
        if(resultCode == Activity.RESULT_OK)
        {
        	if(requestCode == CAL_LENGTH_ACTIVITY_CODE){//calibrate length value returned
        		// A missing extra reads as 0.0f, which the check below ignores like any
        		// non-positive value.
        		float newRefLen = data.getExtras().getFloat(REFLENGTH_VALUE,0.0f);
        		//only proceed for valid length value
        		if(newRefLen>0.0f)
        		{	
        			customView.updateCalibrateRefLength(newRefLen);
        			customView.invalidate();
        		}
        	}else if(requestCode == CAL_DISTANCE_ACTIVITY_CODE){//calibrate distance value returned
        		float newRefDis = data.getExtras().getFloat(REFDISTANCE_VALUE,0.0f);
        		//only proceed for valid distance value
        		if(newRefDis>0.0f)
        		{	
        			customView.updateCalibrateRefDistance(newRefDis);
        			customView.invalidate();
        		}
        	}else if(requestCode == MANUAL_LENGTH_ACTIVITY_CODE){//manual length value returned
        		// Manual length shares the REFLENGTH_VALUE key with calibration length, and manual
        		// distance shares REFDISTANCE_VALUE. Only the request code tells them apart.
        		float newManualLen = data.getExtras().getFloat(REFLENGTH_VALUE,0.0f);
        		//only proceed for valid length value
        		if(newManualLen>0.0f)
        		{	
        			customView.updateManualRefLength(newManualLen);
        			customView.invalidate();
        		}
        	}else if(requestCode == MANUAL_DISTANCE_ACTIVITY_CODE){//manual distance value returned
        		float newManualDis = data.getExtras().getFloat(REFDISTANCE_VALUE,0.0f);
        		//only proceed for valid distance value
        		if(newManualDis>0.0f)
        		{	
        			customView.updateManualRefDistance(newManualDis);
        			customView.invalidate();
        		}
        	}else if(requestCode == TITLE_ACTIVITY_CODE)//if MessageView title returned
        	{
        		String newTitle = data.getExtras().getString(TITLE_NAME);
        		//set title
        		customView.setTitle(newTitle);
        	}else if(requestCode == SAVE_ACTIVITY_CODE) //if want to save data...
        	{
        		String fileName = data.getExtras().getString(SAVEFILE_NAME);
        		//show saving layout, then start a timer and save after 0.15 seconds
        		savingLayout.setVisibility(View.VISIBLE);
    			savingTimer = new Timer();
    			savingTimer.schedule(new TimerTask(){	

    				@Override
    				public void run() {
    					runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// fileName is captured by the inner class, so it must not be
								// reassigned after its declaration.
								customView.serializeCustomView(fileName);
								//release the timer
								savingTimer.cancel();
								savingTimer = null;
							}
    					});	
    				}
    			}, 150);

        	}else if(requestCode == SAVE_AND_QUIT_ACTIVITY_CODE) //if want to save data and quit...
        	{
        		// This is set before saving starts, so serializeSuccessful finishes the activity
        		// once the file is written.
        		saveAndExit = true;
        		String fileName = data.getExtras().getString(SAVEFILE_NAME);
        		//show saving layout, then start a timer and save after 0.15 seconds
        		savingLayout.setVisibility(View.VISIBLE);
    			savingTimer = new Timer();
    			savingTimer.schedule(new TimerTask(){	

    				@Override
    				public void run() {
    					runOnUiThread(new Runnable(){
							@Override
							public void run() {
								customView.serializeCustomView(fileName);
								//release the timer
								savingTimer.cancel();
								savingTimer = null;
							}
    					});
    				}
    			}, 150);
        	}else if(requestCode == OPEN_ACTIVITY_CODE) //if want to open/load data...
        	{
        		String fileName = data.getExtras().getString(OPENFILE_NAME);
        		// imageReady is set after deserializeCustomView returns. This enables saving and
        		// setViewsBackground for the loaded measurement.
        		customView.deserializeCustomView(fileName);
        		
        		//a loaded measurement has an image
        		imageReady = true;
        	}
        }
	}
	
	/**
	 * The creation of different dialogs
	 */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == SAVE_BEFORE_QUIT_DIALOG) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("\""+customView.title+"\"" + " has been modified.\nSave the measurement before quit?");
        	builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	Intent saveIntent = new Intent(getBaseContext(), SaveActivity.class);
					saveIntent.putExtra(TITLE_NAME, customView.title);
					startActivityForResult(saveIntent, SAVE_AND_QUIT_ACTIVITY_CODE);	//send save intent
                }
            });
        	
        	builder.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	finish();

                }
            });
            dialog = builder.create();
        }
        else if(id == CALIBRATION_COMFIRMATION_DIALOG) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("Confirm and save the changes to the calibration?");
        	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	customView.mode = customView.tempMode;		//set original mode
                	// finalizeCalibrationChanges must run before renewManualData, because the
                	// manual data is renewed from the finalized calibration.
                	customView.finalizeCalibrationChanges();	//get final calibrate data from temp data
                	customView.renewManualData();				//renew manual data if calibrateData has been modified
                	customView.calibrateModified = false;		//reset modification flag
                	customView.invalidate();					//redraw the canvas
                	iv_btn_calibrate.setImageResource(R.drawable.btn_calibrate);//change button select state
                }
            });
        	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// No leaves the stored calibration as it was, and the temporary edits are not
                	// applied.
                	customView.mode = customView.tempMode;		//set original mode
                	customView.calibrateModified = false;		//reset modification flag
                	customView.invalidate();					//redraw the canvas
                	iv_btn_calibrate.setImageResource(R.drawable.btn_calibrate);//change button select state
                }
            });
            dialog = builder.create();
            return dialog;
        }else if(id == SAVE_CALIBRATION_BEFORE_MANUAL_DIALOG) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("Save the changes to the calibration before switch to Manual-Distance mode?");
        	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Same order as the confirmation dialog: finalize first, then renew the manual
                	// data. Mode 1 is set afterwards.
                	customView.finalizeCalibrationChanges();	//get final calibrate data from temp data
                	customView.renewManualData();				//renew manual data if calibrateData has been modified
                	customView.calibrateModified = false;		//reset modification flag
                	customView.mode = 1;						//set manual mode
                	customView.invalidate();					//redraw the canvas
                	iv_btn_calibrate.setImageResource(R.drawable.btn_calibrate);//change button select state
                	Toast.makeText(getBaseContext(), "Manual-Distance Mode", Toast.LENGTH_SHORT).show();
                }
            });
        	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	//can switch to manual mode, but keep the original calibration data...
                	customView.calibrateModified = false;		//reset modification flag
                	customView.mode = 1;						//set manual mode
                	customView.invalidate();					//redraw the canvas
                	iv_btn_calibrate.setImageResource(R.drawable.btn_calibrate);//change button select state
                	Toast.makeText(getBaseContext(), "Manual-Distance Mode", Toast.LENGTH_SHORT).show();
                }
            });
        	
            dialog = builder.create();
            return dialog;
        }else if(id == SAVE_CALIBRATION_BEFORE_AUTO_DIALOG) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("Save the changes to the calibration before switch to Auto-Distance mode?");
        	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	customView.finalizeCalibrationChanges();	//get final calibrate data from temp data
                	customView.renewManualData();				//renew manual data if calibrateData has been modified
                	customView.calibrateModified = false;		//reset modification flag
                	customView.mode = 2;						//set auto mode
                	customView.invalidate();					//redraw the canvas
                	iv_btn_calibrate.setImageResource(R.drawable.btn_calibrate);//change button select state
                	// Auto mode is entered only with the camera running, so the camera is started
                	// if it is off.
                	if(!cameraOn)
                		cameraView.startCamera();				//start auto distance mode
                	Toast.makeText(getBaseContext(), "Auto-Distance Mode", Toast.LENGTH_SHORT).show();
                }
            });
        	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	//can switch to auto mode, but keep the original calibration data...
                	customView.calibrateModified = false;		//reset modification flag
                	customView.mode = 2;						//set auto mode
                	customView.invalidate();					//redraw the canvas
                	iv_btn_calibrate.setImageResource(R.drawable.btn_calibrate);//change button select state
                	if(!cameraOn)
                		cameraView.startCamera();				//start auto distance mode
                	Toast.makeText(getBaseContext(), "Auto-Distance Mode", Toast.LENGTH_SHORT).show();
                }
            });
            dialog = builder.create();
        }
        return dialog;
    }
	
	/**
	 * Event of onResume of the activity
	 */
	public void onResume()
	{
		super.onResume();
		if(customView!=null)
		{
			customView.renewData();
		}
		//test if the keep screen awake Setting is checked
		boolean keepScreenAwake = PreferenceManager
		    .getDefaultSharedPreferences(this).getBoolean("KeepScreenAwakePref",true);
		
		// The preference defaults to true, so the screen is kept awake until the user turns the
		// setting off.
		if(keepScreenAwake)
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        // FULL_WAKE_LOCK keeps the screen on, ACQUIRE_CAUSES_WAKEUP turns it on when the lock
	        // is acquired, and ON_AFTER_RELEASE keeps it on briefly after release.
	        int flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
	        // A new lock is made on each resume and released and cleared in onPause, so every
	        // acquire has a matching release.
	        wakeLock = pm.newWakeLock(flags, "TIMERLOCK");
	        wakeLock.acquire();
		}
	}
	
	/**
	 * Event of onPause of the activity
	 */
	public void onPause()
	{
		super.onPause();
		//release the wake look if it is not null
		if(wakeLock!=null)
		{
			// wakeLock is null here when the setting was off at resume.
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * Event of onDestroy of the activity, to release or destroy something
	 */
	public void onDestroy(){
		super.onDestroy();
    	// The sensor is stopped before the manual changes are finalized.
    	if(customView!=null){
    		customView.stopSensor();
    		customView.finalizeManualChanges();
    	}
    	
    	if(adView!=null){
    		adView.destroy();
    	}
		
    	//release the timers 
    	if(adTimer!=null){
			adTimer.cancel();
			adTimer = null;
    	}
    	if(savingTimer!=null){
			savingTimer.cancel();
			savingTimer = null;
    	}
	}
	  
}
