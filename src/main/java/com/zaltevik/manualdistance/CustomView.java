/*
 * Implements a full-screen Android view for measuring real lengths and distances on a camera
 * preview or a loaded photo by dragging two points. In manual mode (mode 1), the pixel span
 * between the points, one known value (length or distance) and the activity's HVA and VVA angles
 * in degrees give the other value. In calibrate mode (mode 0), a known length and distance are
 * used instead to derive new temporary angles. onTouchEvent hit-tests through getPressKey, moves
 * points, recomputes through renewManualData or renewTempCalibrationData and then invalidates, so
 * onDraw repaints and rebuilds the hit areas. State is shared with the hosting
 * ManualDistanceActivity through casts of context, kept in default SharedPreferences, and saved
 * per measurement as separate serialized files on external storage.
 */
package com.zaltevik.manualdistance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Extends View directly; saving a measurement does not serialize this object but goes through
 * serializeCustomView, which writes selected fields to individual files.
 */
public class CustomView extends View implements Serializable {
	// MODE SETTINGS
	public int mode = 1; // mode == 0 for calibrate mode; mode == 1 for manual mode; 
	public int tempMode = 1;
	
	/************************INFORMATION DATA ***********************/
	// File Name
	public String bitFileName = "TempImage.jpg";//FROM SD CARD
	// Title
	public String title = ""; // Default Title is "M.Distance _"
	
	/************************POSITION DATA ***********************/
	// Screen Width and Height
	private int screenWidth = 0;
	/**
	 * Both come from the default display in the first constructor and feed every layout rect,
	 * every text size and the pixel-to-real conversions in calculateDistance and calculateLength.
	 */
	private int screenHeight = 0;
	// Control Panel Size
	private int btnWidth = 0;
	/**
	 * Buttons are square, one fifth of the screen width: 144 pixels on a 720-pixel-wide screen.
	 * sideOffset is width/72 (10 pixels there) and is the unit for all margins and padding below.
	 */
	private int btnHeight = 0;
	private int paneWidth = 0;
	private int paneHeight = 0;
	private int sideOffset = 0;
	
	// Point Size of Manual Point
	private int pointDiameter = 0;
	
	/**
	 * Width of bit_original divided by width of bit_screen, set whenever a background is loaded;
	 * the zoom box multiplies screen coordinates by it to find the matching pixels in the
	 * full-resolution image. It stays 0 until then.
	 */
	private float bitOriginalScreenRatio = 0;
	
	// Unit of Measurement and Temporary Position of Finger
	private String unit = "m";
	/**
	 * Last finger position seen by onTouchEvent; each ACTION_MOVE applies the difference from it
	 * and then overwrites it, so a drag accumulates step by step rather than from where the
	 * gesture started.
	 */
	private int tempx = 0;
	private int tempy = 0;
	
	/************************CALIBRATION DATA ***********************/
	// Calibrate Point 1
	public  float calPoint1_x = 0;
	/**
	 * Public copies of the calibration points, filled only by setCalibrationData; the drawn and
	 * dragged positions live in calibratePoint_1 and calibratePoint_2, so these do not follow a
	 * drag.
	 */
	public  float calPoint1_y = 0;
	// Calibrate Point 2
	public  float calPoint2_x = 0;
	public  float calPoint2_y = 0;
	// Reference Length
	private float cal_length = 0;
	// Reference Distance
	private float cal_distance = 0;
	// HVA Temp
	private float tempHVA = 0;
	// VVA Temp
	private float tempVVA = 0;
	/**
	 * tempHVA, tempVVA (degrees) and tempWHRatio are derived live by renewTempCalibrationData
	 * while calibrating; they reach the activity and the preferences only in
	 * finalizeCalibrationChanges.
	 */
	private float tempWHRatio = 0;
	
	
	/************************MANUAL DATA ***********************/
	// Manual Distance Point 1
	public  float manualPoint1_x = 0;
	/**
	 * Public copies of the manual points, filled only by setManualData; dragging changes
	 * manualPoint_1 and manualPoint_2 instead.
	 */
	public  float manualPoint1_y = 0;
	// Manual Distance Point 2
	public  float manualPoint2_x = 0;
	public  float manualPoint2_y = 0;
	// Reference Length
	private float manual_length = 0;
	// Reference Distance
	private float manual_distance = 0;
	
	/************************AUTO DATA ***********************/
	private float lensPoint_y = 0;
	private float lensHeight = 0;
	private float auto_distance = 0;
	private float auto_height = 0;
	
	
	/************************CONTROL DATA ***********************/
	// Pointer Scrolling
	private boolean pointerScrolling = false;
	// Pointer Moving
	private boolean pointerMoving = false;
	// Line Moving
	private boolean lineMoving = false;
	// Lens Moving
	private boolean lensMoving = false;
	// Calibration Modified
	public boolean calibrateModified = false;
	// Whether the distance is locked or not
	private boolean distanceLock = false;
	// Point Clicked
	private String calibrateClicked = "Point";
	/**
	 * Each holds "Point" or "Line" for the last press in its mode. onDraw highlights the selected
	 * point only for "Point", and for "Line" draws the segment with the selected-line paint.
	 */
	private String manualClicked = "Point";
	
	/************************TEXTVIEW DATA ***********************/
	private int unitTextSize = 10;
	private int dimensionTextSize = 10;
	private int angleResultTextSize = 10;
	private int titleTextSize = 10;
	private int refLengthTextSize = 10;
	private int refDistanceTextSize = 10;
	private int labelTextSize = 10;
	/**
	 * Placeholders until setTextSize replaces them with fractions of the screen width chosen by
	 * the TextSizePref preference.
	 */
	private int VATextSize = 10;
	
	
	
	/************************PREFERENCE DATA ***********************/
	private boolean showPointZoom = true;
	private boolean showTitle = true;
	private String textSize = "Normal";
	private String lineWidth = "3";
	private String pointSize = "Normal";
	
	/**
	 * Overwritten by setLineWidth in the constructor before any paint exists, so the paints are
	 * created with the preference value rather than this initial 2.
	 */
	private int lineWidthValue = 2;
	
	/************************SENSOR DATA ***********************/
	private boolean onSensor = false;
	/**
	 * acc_inclination is the whole-degree angle between the device z axis and gravity.
	 * real_inclination is 90 minus that: 0 when the device stands upright, 90 face up, -90 face
	 * down.
	 */
	private float acc_inclination = 0;
	private float real_inclination = 0;
	private float aimAngleRotation = 0;
	/**
	 * Counts accelerometer events; only every seventh one triggers invalidate, because the
	 * listener runs at the fastest sensor rate.
	 */
	private float sensorUpdateCounter = 0;//for improving performance
	
	/************************CONTEXT ***********************/
	private Context context;
	private SharedPreferences pref;
	private SharedPreferences.Editor pref_editor;
	/**
	 * A single formatter shared by all drawing. onDraw changes its fraction-digit limits several
	 * times per frame, and drawDimension formats with whatever limit was set last, so the order of
	 * the drawing steps decides the digits of the label on the line.
	 */
	private NumberFormat numberFormat;
	
	/************************OTHERS***********************/
	private float[] accelerometerValues;
	// Points of Calibrate Mode
	private PointF calibratePoint_1;
	private PointF calibratePoint_2;
	/**
	 * Refers to one of the two calibration PointF objects rather than a copy, so changing its x
	 * and y moves that point; getPressKey reassigns it when a point is pressed.
	 */
	private PointF calibrateSelectedPoint;
	// Points of Manual Point
	private PointF manualPoint_1;
	private PointF manualPoint_2;
	/**
	 * Same aliasing as calibrateSelectedPoint, for the manual points.
	 */
	private PointF manualSelectedPoint;
	
	// Paints for Unit Text and Unit Rect
	private Paint unitTextPaint;
	private Paint rlTextPaint;
	private Paint dimensionTextPaint;
	private Paint calDimensionTextPaint;
	private Paint verticalityTextPaint;
	private Paint titleTextPaint;
	private Paint calLengthTextPaint;
	private Paint calDistanceTextPaint;
	private Paint manualLengthTextPaint;
	private Paint manualDistanceTextPaint;
	private Paint labelTextPaint;
	private Paint VATextPaint;
	
	private Paint unitFillPaint;
	
	// Paints for Scroll
	private Paint whiteFillPaint;
	private Paint scrollBorderPaint;
	
	
	// Paints for Manual Point
	private Paint pointPaint;
	private Paint centerPointPaint;
	private Paint manualSelectedPointPaint; 
	private Paint calibrateSelectedPointPaint;
	// Paints for Lines
	private Paint linePaint;
	private Paint blackLinePaint;
	private Paint thinLinePaint;
	private Paint calibrateLinePaint;
	private Paint manualSelectedLinePaint;
	private Paint calibrateSelectedLinePaint;
	// Paints for antialiasing
	private Paint smoothPaint; 
	
	// Resource R instance
	private Resources res;
	
	// All the bitmaps
	private Bitmap bit_aim;
	private Bitmap bit_ground;
	private Bitmap bit_lens;
	private Bitmap bit_lock;
	private Bitmap bit_unlock;
	private Bitmap bit_original;
	/**
	 * bit_original keeps the loaded image at full resolution, after any crop and rotation, for the
	 * zoom box; bit_screen is that image stretched to the screen and used as the background. A
	 * non-null bit_screen is one of the conditions for showing and hit-testing the zoom box.
	 */
	private Bitmap bit_screen;
	private Bitmap bit_capture;
	private Bitmap bit_flash;
	private Bitmap bit_flash_selected;
	private Bitmap bit_focus;
	private Bitmap bit_scroll_bound;
	private Bitmap bit_calibrate_ok;
	private Bitmap bit_menu;
	private Rect srcRect;
	private Rect captureRect;
	private Rect flashRect;
	private Rect focusRect;
	private Rect scrollRect;
	/**
	 * unitRect, titleRect, refLengthRect, refDistanceRect and calibrateOkRect are rebuilt during
	 * onDraw and serve as hit areas in getPressKey, so taps are tested against where the items
	 * were last drawn. They start empty, and an empty Rect contains no point.
	 */
	private Rect unitRect;
	private Rect titleRect;
	private Rect refLengthRect;
	private Rect refDistanceRect;
	private Rect refHeightRect;
	private Rect calibrateOkRect;
	private Rect menuRect;
	
	/**
	 * Expects the context to be a ManualDistanceActivity, because it casts it to read the counter
	 * and the window manager. Builds layout, preferences, formatter, points, paints and bitmaps in
	 * one pass; screenWidth must be known before setTextSize, setLineWidth and setPointSize run.
	 */
	public CustomView(Context context) {
		super(context);
		this.context = context;
		// Default title is a fixed prefix followed by the activity's count field.
		this.title = "M.Distance " + ((ManualDistanceActivity) (this.context)).count;
		// Get Screen Width
		Display display = ((ManualDistanceActivity)(this.context)).getWindowManager().getDefaultDisplay(); 
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Setting Control Panel
		btnWidth = screenWidth/5;
		btnHeight = btnWidth;
		paneWidth = screenWidth;
		paneHeight = btnHeight;
		sideOffset = screenWidth / 72;
		
		
		
		// Setting SharedPreferences
		pref = PreferenceManager.getDefaultSharedPreferences(this.context);
		pref_editor = pref.edit();
		showPointZoom = pref.getBoolean("ShowPointZoomPref", true);
		showTitle = pref.getBoolean("ShowTitlePref", true);
		textSize = pref.getString("TextSizePref", "Normal");
		lineWidth = pref.getString("LineWidthPref", "3");
		pointSize = pref.getString("PointSizePref", "Normal");
		setTextSize();
		setLineWidth();
		setPointSize();
		
		// Apply Number Format
		numberFormat = DecimalFormat.getInstance();
		// The formatter comes from the default locale, so the decimal separator in every displayed
		// value follows the device settings.
		numberFormat.setMaximumFractionDigits(2);
		
		accelerometerValues = new float[] { 0, 0, 0};
		
		
		// Set Measurement Unit
		unit = pref.getString(ManualDistanceActivity.UNIT_PREF, "m");
		// Setting Calibrate Mode
		calibratePoint_1 = new PointF(screenWidth / 2, screenHeight * 5 / 16);
		calibratePoint_2 = new PointF(screenWidth / 2, screenHeight * 11 / 16);
		calibrateSelectedPoint = calibratePoint_1;
		// Setting Manual Mode
		manualPoint_1 = new PointF(screenWidth / 2, screenHeight * 5 / 16);
		manualPoint_2 = new PointF(screenWidth / 2, screenHeight * 11 / 16);
		manualSelectedPoint = manualPoint_1;
		// Setting Paints for Text of Measured Distance
		unitTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// These sizes are only starting values for some paints; the fitting loops in onDraw
		// overwrite the text size of the distance, length and title paints on every frame.
		unitTextPaint.setTextSize(unitTextSize);
		unitTextPaint.setColor(Color.WHITE);
		unitTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		rlTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rlTextPaint.setTextSize(unitTextSize);
		rlTextPaint.setColor(0xFFFBC5FE);
		rlTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		dimensionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dimensionTextPaint.setTextSize(dimensionTextSize);
		dimensionTextPaint.setColor(Color.WHITE);
		dimensionTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		calDimensionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calDimensionTextPaint.setTextSize(dimensionTextSize);
		calDimensionTextPaint.setColor(0xFFD3F2FF);
		calDimensionTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		verticalityTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		verticalityTextPaint.setTextSize(VATextSize);
		verticalityTextPaint.setColor(Color.GREEN);
		verticalityTextPaint.setTextSkewX(-0.25f);
		verticalityTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		titleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titleTextPaint.setTextSize(titleTextSize);
		titleTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		titleTextPaint.setColor(Color.WHITE);
		titleTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		calLengthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calLengthTextPaint.setTextSize(refLengthTextSize);
		calLengthTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		calLengthTextPaint.setColor(0xFFFF5757);
		calLengthTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		calDistanceTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calDistanceTextPaint.setTextSize(refDistanceTextSize);
		calDistanceTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		calDistanceTextPaint.setColor(0xFFD3F2FF);
		calDistanceTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		manualLengthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualLengthTextPaint.setTextSize(refLengthTextSize);
		manualLengthTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		manualLengthTextPaint.setColor(0xFFFF5757);
		manualLengthTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		manualDistanceTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualDistanceTextPaint.setTextSize(refDistanceTextSize);
		manualDistanceTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		manualDistanceTextPaint.setColor(Color.GREEN);
		manualDistanceTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		
		labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelTextPaint.setTextSize(labelTextSize);
		labelTextPaint.setTypeface(Typeface.create("null", Typeface.BOLD));
		labelTextPaint.setColor(Color.WHITE);
		labelTextPaint.setTextSkewX(-0.25f);
		labelTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
		VATextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		VATextPaint.setTextSize(VATextSize);
		VATextPaint.setColor(Color.WHITE);
		VATextPaint.setTextSkewX(-0.25f);
		VATextPaint.setShadowLayer(3, 1, 1, Color.BLACK);

		
		// Setting Paint for Unit Background
		unitFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		unitFillPaint.setStyle(Paint.Style.FILL);
		unitFillPaint.setColor(0x66000000);
		// Setting Paint for ScrollView
		whiteFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteFillPaint.setStyle(Paint.Style.FILL);
		whiteFillPaint.setColor(Color.WHITE);
		
		scrollBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scrollBorderPaint.setStyle(Paint.Style.STROKE);
		scrollBorderPaint.setStrokeWidth(2);
		scrollBorderPaint.setColor(Color.WHITE);
		// Setting Paint for Manual Point
		pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointPaint.setStyle(Paint.Style.FILL);
		pointPaint.setColor(0x66FFFFFF);
		centerPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPointPaint.setStyle(Paint.Style.FILL);
		centerPointPaint.setColor(0x55000000);
		manualSelectedPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualSelectedPointPaint.setStyle(Paint.Style.FILL);
		manualSelectedPointPaint.setColor(0x668CF254);
		calibrateSelectedPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calibrateSelectedPointPaint.setStyle(Paint.Style.FILL);
		calibrateSelectedPointPaint.setColor(0x666CC6F9);
		// Setting Paint for Lines
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(lineWidthValue);
		linePaint.setColor(Color.WHITE);
		
		blackLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackLinePaint.setStyle(Paint.Style.STROKE);
		blackLinePaint.setStrokeWidth(lineWidthValue);
		blackLinePaint.setColor(Color.BLACK);
		
		thinLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thinLinePaint.setStyle(Paint.Style.STROKE);
		thinLinePaint.setStrokeWidth(lineWidthValue/2.0f);
		thinLinePaint.setColor(Color.WHITE);
		
		calibrateLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calibrateLinePaint.setStyle(Paint.Style.STROKE);
		calibrateLinePaint.setStrokeWidth(lineWidthValue);
		calibrateLinePaint.setColor(0xFFD3F2FF);
		
		manualSelectedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		manualSelectedLinePaint.setStyle(Paint.Style.STROKE);
		manualSelectedLinePaint.setStrokeWidth(lineWidthValue);
		manualSelectedLinePaint.setColor(0xFF8CF254);
		
		calibrateSelectedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calibrateSelectedLinePaint.setStyle(Paint.Style.STROKE);
		calibrateSelectedLinePaint.setStrokeWidth(lineWidthValue);
		calibrateSelectedLinePaint.setColor(0xFF70CFF7);
		// Setting Smooth Paint
		smoothPaint = new Paint();
		smoothPaint.setAntiAlias(true);
		smoothPaint.setFilterBitmap(true);
		smoothPaint.setDither(true);
		
		// Setting up Bitmaps
		res = this.context.getResources();
		
		bit_capture = BitmapFactory.decodeResource(res, R.drawable.btn_capture);
		// Each image is decoded once and scaled to its final on-screen size, so drawing needs no
		// scaling per frame. The zoom ring is 5/3 of a button and the menu icon 5/6 of a button.
		bit_capture = Bitmap.createScaledBitmap(bit_capture, btnWidth, btnHeight, true);
		
		bit_flash = BitmapFactory.decodeResource(res, R.drawable.btn_flash);
		bit_flash = Bitmap.createScaledBitmap(bit_flash, btnWidth, btnHeight, true);
		bit_flash_selected = BitmapFactory.decodeResource(res, R.drawable.btn_flash_selected);
		bit_flash_selected = Bitmap.createScaledBitmap(bit_flash_selected, btnWidth, btnHeight, true);
		bit_focus = BitmapFactory.decodeResource(res, R.drawable.btn_focus);
		bit_focus = Bitmap.createScaledBitmap(bit_focus, btnWidth, btnHeight, true);
		bit_scroll_bound = BitmapFactory.decodeResource(res, R.drawable.round_bound);
		bit_scroll_bound = Bitmap.createScaledBitmap(bit_scroll_bound, btnWidth*5/3, btnHeight*5/3, true);
		bit_calibrate_ok = BitmapFactory.decodeResource(res, R.drawable.btn_calibrate_ok);
		bit_calibrate_ok = Bitmap.createScaledBitmap(bit_calibrate_ok, btnWidth, btnHeight, true);
		
		bit_menu = BitmapFactory.decodeResource(res, R.drawable.btn_menu);
		bit_menu = Bitmap.createScaledBitmap(bit_menu, btnWidth * 5/6, btnHeight * 5/6 , true);
		
		// Camera buttons are stacked upward from just above the bottom pane at the right edge. On
		// 720x1280: focus spans y 982 to 1126, flash 838 to 982, capture 694 to 838, all at x 566
		// to 710.
		focusRect = new Rect(screenWidth - sideOffset - btnWidth, screenHeight - paneHeight - sideOffset - btnHeight, screenWidth - sideOffset, screenHeight - paneHeight - sideOffset);
		flashRect = new Rect(screenWidth - sideOffset - btnWidth, screenHeight - paneHeight - sideOffset - btnHeight * 2, screenWidth - sideOffset, screenHeight - paneHeight - sideOffset - btnHeight);
		captureRect = new Rect(screenWidth - sideOffset - btnWidth, screenHeight - paneHeight - sideOffset - btnHeight * 3, screenWidth - sideOffset, screenHeight - paneHeight - sideOffset - btnHeight * 2);
		// The zoom box occupies the same corner as the camera buttons; onDraw and getPressKey use
		// it only while the camera is off. On 720x1280 it is the 230-pixel square from (470,886)
		// to (700,1116).
		scrollRect = new Rect(screenWidth - sideOffset - btnWidth * 5/3, screenHeight - paneHeight - sideOffset - btnHeight * 5/3, screenWidth - sideOffset * 2, screenHeight - paneHeight - sideOffset * 2);
		// Centred at 4.5 button widths across (the middle of the fifth column) and half a button
		// above the bottom edge, with half-size btnWidth*5/12. On 720 wide that is a 120-pixel
		// square centred at (648,1208), matching the menu bitmap's size.
		menuRect = new Rect(btnWidth * 9/2 - btnWidth * 5/12, screenHeight - btnHeight/2 - btnWidth * 5/12, btnWidth * 9/2 + btnWidth * 5/12, screenHeight - btnHeight/2 + btnWidth * 5/12);
		unitRect = new Rect();
		titleRect = new Rect();
		refLengthRect = new Rect();
		refDistanceRect = new Rect();
		refHeightRect = new Rect();
		calibrateOkRect = new Rect();
	}
	
	/**
	 * The two layout-inflation constructors only record the context, leaving preferences, paints,
	 * points and bitmaps null. onDraw, getPressKey and the data methods dereference those, so they
	 * rely on the single-argument constructor.
	 */
	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public CustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(mode == 0){//Calibrate Mode
			// Draw Calibrate Point
			if(calibratePoint_1.equals(calibrateSelectedPoint) && calibrateClicked.equals("Point")){
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/2 , calibrateSelectedPointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/6 , centerPointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/6 , thinLinePaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/2 , calibrateLinePaint);
			}
			else{
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/2 , pointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/6 , centerPointPaint);
				canvas.drawCircle(calibratePoint_1.x, calibratePoint_1.y, pointDiameter/6 , thinLinePaint);
			}
			if(calibratePoint_2.equals(calibrateSelectedPoint) && calibrateClicked.equals("Point")){
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/2 , calibrateSelectedPointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/6 , centerPointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/6 , thinLinePaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/2 , calibrateLinePaint);
			}
			else{
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/2 , pointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/6 , centerPointPaint);
				canvas.drawCircle(calibratePoint_2.x, calibratePoint_2.y, pointDiameter/6 , thinLinePaint);
			}
				
			// Draw Line between Two Calibrate Points
			if(calibrateClicked.equals("Point")) canvas.drawLine(calibratePoint_1.x, calibratePoint_1.y, calibratePoint_2.x, calibratePoint_2.y, calibrateLinePaint);
			else canvas.drawLine(calibratePoint_1.x, calibratePoint_1.y, calibratePoint_2.x, calibratePoint_2.y, calibrateSelectedLinePaint);
			
			// Draw Calibration Result Text
			// To draw reference distance into a rect
			if(cal_distance < 1) numberFormat.setMaximumFractionDigits(3);
			else if(cal_distance > 1000) numberFormat.setMaximumFractionDigits(1);
			else numberFormat.setMaximumFractionDigits(2);
			// Available width inside the distance box, which spans from 3 sideOffsets to 3/5 of
			// the screen minus 3; on 720 wide that is 432 - 100 = 332 pixels.
			int maxWidth = screenWidth * 3/5 - sideOffset * 10;
			String calDistanceText = numberFormat.format(cal_distance) + unit;
			Rect calDistanceBounds = new Rect();
			// Starts 2 above the configured size so the first pass, after its decrement, tests the
			// configured size itself; each later pass shrinks by 2 until the text fits or the size
			// reaches 2. With 65 the loop tries 65, 63, 61 and so on. The paint keeps the shrunk
			// size, which is why each frame restarts from the configured value.
			int k = refDistanceTextSize + 2;
			int calDistanceTextWidth = 0;
			int calDistanceTextHeight = 0;
			// shrink the text until it fits the rect
			do{
				k -= 2;
				calDistanceTextPaint.setTextSize(k);
				calDistanceTextPaint.getTextBounds(calDistanceText, 0, calDistanceText.length(), calDistanceBounds);
				calDistanceTextWidth = calDistanceBounds.width();
				calDistanceTextHeight = calDistanceBounds.height();
			}while(calDistanceTextWidth > maxWidth && k > 2);
			// Box height is the fitted text height plus 4 sideOffsets, with its bottom 3 offsets
			// above the bottom pane; the value's baseline sits 5 offsets above the pane and is
			// centred at 3/10 of the width, the box's middle.
			refDistanceRect = new Rect(sideOffset * 3, screenHeight - paneHeight - sideOffset * 7 - calDistanceTextHeight, screenWidth * 3/5 - sideOffset * 3, screenHeight - paneHeight - sideOffset * 3);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height()/4, refDistanceRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height()/4, refDistanceRect.height()/4, linePaint);
			canvas.drawText(calDistanceText, screenWidth * 3/10 - calDistanceTextWidth/2, screenHeight - paneHeight - sideOffset * 5, calDistanceTextPaint);	
			//add "distance" text
			String calDistanceTitleText = "Distance";
			Rect calDistanceTitleBounds = new Rect();
			labelTextPaint.getTextBounds(calDistanceTitleText, 0, calDistanceTitleText.length(), calDistanceTitleBounds);
			int calDistanceTitleWidth = calDistanceTitleBounds.width();
			// The label's baseline is one box height above the value's baseline, which puts it
			// just over the box.
			canvas.drawText(calDistanceTitleText, screenWidth * 3/10 - calDistanceTitleWidth/2, screenHeight - paneHeight - sideOffset * 5 - refDistanceRect.height(), labelTextPaint);
			// To draw reference length into a rect
			
			if(cal_length <1) numberFormat.setMaximumFractionDigits(3);
			else if(cal_length >= 1000) numberFormat.setMaximumFractionDigits(1);
			else numberFormat.setMaximumFractionDigits(2);
			maxWidth = screenWidth /2  - sideOffset * 8;
			String calLengthText = numberFormat.format(cal_length) + unit;
			Rect calLengthBounds = new Rect();
			k = refLengthTextSize + 2;
			int calLengthTextWidth = 0;
			int calLengthTextHeight = 0;
			do{
				k -= 2;
				calLengthTextPaint.setTextSize(k);
				calLengthTextPaint.getTextBounds(calLengthText, 0, calLengthText.length(), calLengthBounds);
				calLengthTextWidth = calLengthBounds.width();
				calLengthTextHeight = calLengthBounds.height();
			}while(calLengthTextWidth > maxWidth && k > 2);
			// The length box fills the right half just below the top band of paneHeight, with text
			// centred at 3/4 of the width and the label in the band above it.
			refLengthRect = new Rect(screenWidth/2 + sideOffset * 2, paneHeight + sideOffset, screenWidth - sideOffset * 2, paneHeight + sideOffset * 5 + calLengthTextHeight);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height()/4, refLengthRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height()/4, refLengthRect.height()/4, linePaint);
			canvas.drawText(calLengthText, screenWidth * 3/4 - calLengthTextWidth/2, paneHeight + sideOffset * 3 + calLengthTextHeight, calLengthTextPaint);
			//add "refLength" text
			String calLengthTitleText = "Ref.Length";
			Rect calLengthTitleBounds = new Rect();
			labelTextPaint.getTextBounds(calLengthTitleText, 0, calLengthTitleText.length(), calLengthTitleBounds);
			int calLengthTitleWidth = calLengthTitleBounds.width();
			canvas.drawText(calLengthTitleText, screenWidth * 3/4 - calLengthTitleWidth/2, paneHeight - sideOffset, labelTextPaint);
			
			// To draw HVA text into a rect
			numberFormat.setMaximumFractionDigits(2);
			String tempHVAText = "HVA: " + numberFormat.format(tempHVA) + "\u00b0";
			Rect tempHVABounds = new Rect();
			VATextPaint.getTextBounds(tempHVAText, 0, tempHVAText.length(), tempHVABounds);
			int tempHVATextHeight = tempHVABounds.height();
			//draw text
			canvas.drawText(tempHVAText, sideOffset * 2, sideOffset * 5 + titleRect.height() + tempHVATextHeight, VATextPaint);
			// To draw VVA text into a rect
			String tempVVAText = "VVA: " + numberFormat.format(tempVVA) + "\u00b0";
			Rect tempVVABounds = new Rect();
			VATextPaint.getTextBounds(tempVVAText, 0, tempVVAText.length(), tempVVABounds);
			int tempVVATextHeight = tempVVABounds.height();
			//draw text
			canvas.drawText(tempVVAText, sideOffset * 2, sideOffset * 7 + titleRect.height() + tempHVATextHeight + tempVVATextHeight, VATextPaint);
			// To draw W/H text
			String tempWHText = "W/H: " + numberFormat.format(tempWHRatio);
			Rect tempWHBounds = new Rect();
			VATextPaint.getTextBounds(tempWHText, 0, tempWHText.length(), tempWHBounds);
			int tempWHTextHeight = tempWHBounds.height();
			//draw text
			canvas.drawText(tempWHText, sideOffset * 2, sideOffset * 9 + titleRect.height() + tempHVATextHeight + tempVVATextHeight + tempWHTextHeight, VATextPaint);
			
			//Draw reference length dimension
			drawDimension(canvas, calDimensionTextPaint, calibratePoint_1, calibratePoint_2, cal_length);
			
			//Draw Calibrate Ok
			calibrateOkRect = new Rect(screenWidth - sideOffset - btnWidth, refLengthRect.bottom + sideOffset * 3, screenWidth - sideOffset, refLengthRect.bottom + sideOffset * 3 + btnHeight);
			canvas.drawBitmap(bit_calibrate_ok, null, calibrateOkRect, null);
		}
		else if(mode == 1){ //Manual Mode
			// Draw Manual Distance Point
			if(manualPoint_1.equals(manualSelectedPoint) && manualClicked.equals("Point")){
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/2 , manualSelectedPointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/6 , centerPointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/6 , thinLinePaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/2 , linePaint);
			}
			else{
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/2 , pointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/6 , centerPointPaint);
				canvas.drawCircle(manualPoint_1.x, manualPoint_1.y, pointDiameter/6 , thinLinePaint);
			}
			if(manualPoint_2.equals(manualSelectedPoint) && manualClicked.equals("Point")){
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/2 , manualSelectedPointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/6 , centerPointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/6 , thinLinePaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/2 , linePaint);
			}
			else{
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/2 , pointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/6 , centerPointPaint);
				canvas.drawCircle(manualPoint_2.x, manualPoint_2.y, pointDiameter/6 , thinLinePaint);
			}
			
			// Draw Line between Two Manual Points
			if(manualClicked.equals("Point")) canvas.drawLine(manualPoint_1.x, manualPoint_1.y, manualPoint_2.x, manualPoint_2.y, linePaint);
			else canvas.drawLine(manualPoint_1.x, manualPoint_1.y, manualPoint_2.x, manualPoint_2.y, manualSelectedLinePaint);
			
			// Draw Distance Text
			if(manual_distance < 1) numberFormat.setMaximumFractionDigits(3);
			else if(manual_distance >= 1000) numberFormat.setMaximumFractionDigits(1);
			else numberFormat.setMaximumFractionDigits(2);
			int maxWidth = screenWidth * 3/5 - sideOffset * 10;
			String manualDistanceText = numberFormat.format(manual_distance) + unit;
			Rect manualDistanceBounds = new Rect();
			int m = refDistanceTextSize + 2;
			int manualDistanceTextWidth = 0;
			int manualDistanceTextHeight = 0;
			do{
				m-=2;
				manualDistanceTextPaint.setTextSize(m);
				manualDistanceTextPaint.getTextBounds(manualDistanceText, 0, manualDistanceText.length(), manualDistanceBounds);
				manualDistanceTextWidth = manualDistanceBounds.width();
				manualDistanceTextHeight = manualDistanceBounds.height();
			}while(manualDistanceTextWidth > maxWidth && m > 2);
			refDistanceRect = new Rect(sideOffset * 3, screenHeight - paneHeight - sideOffset * 7 - manualDistanceTextHeight, screenWidth * 3/5 - sideOffset * 3, screenHeight - paneHeight - sideOffset * 3);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height()/4, refDistanceRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refDistanceRect), refDistanceRect.height()/4, refDistanceRect.height()/4, linePaint);
			canvas.drawText(manualDistanceText, screenWidth * 3/10 - manualDistanceTextWidth/2, screenHeight - paneHeight - sideOffset * 5, manualDistanceTextPaint);
			//add "distance" text
			String manualDistanceTitleText = "Distance";
			Rect manualDistanceTitleBounds = new Rect();
			labelTextPaint.getTextBounds(manualDistanceTitleText, 0, manualDistanceTitleText.length(), manualDistanceTitleBounds);
			int manualDistanceTitleWidth = manualDistanceTitleBounds.width();
			canvas.drawText(manualDistanceTitleText, screenWidth * 3/10 - manualDistanceTitleWidth/2, screenHeight - paneHeight - sideOffset * 5 - refDistanceRect.height(), labelTextPaint);
			
			// To draw reference length into a rect
			if(manual_length < 1) numberFormat.setMaximumFractionDigits(3);
			else if(manual_length > 1000) numberFormat.setMaximumFractionDigits(1);
			else numberFormat.setMaximumFractionDigits(2);
			maxWidth = screenWidth /2  - sideOffset * 8;
			String manualLengthText = numberFormat.format(manual_length) + unit;
			Rect manualLengthBounds = new Rect();
			m = refLengthTextSize + 2;
			int manualLengthTextWidth = 0;
			int manualLengthTextHeight = 0;
			do{
				m-=2;
				manualLengthTextPaint.setTextSize(m);
				manualLengthTextPaint.getTextBounds(manualLengthText, 0, manualLengthText.length(), manualLengthBounds);
				manualLengthTextWidth = manualLengthBounds.width();
				manualLengthTextHeight = manualLengthBounds.height();
			}while(manualLengthTextWidth > maxWidth && m > 2);
			refLengthRect = new Rect(screenWidth/2 + sideOffset * 2, paneHeight + sideOffset, screenWidth - sideOffset * 2, paneHeight + sideOffset * 5 + manualLengthTextHeight);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height()/4, refLengthRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(refLengthRect), refLengthRect.height()/4, refLengthRect.height()/4, linePaint);
			canvas.drawText(manualLengthText, screenWidth * 3/4 - manualLengthTextWidth/2, paneHeight + sideOffset * 3 + manualLengthTextHeight, manualLengthTextPaint);
			//add "refLength" text
			String manualLengthTitleText = "Ref.Length";
			Rect manualLengthTitleBounds = new Rect();
			labelTextPaint.getTextBounds(manualLengthTitleText, 0, manualLengthTitleText.length(), manualLengthTitleBounds);
			int manualLengthTitleWidth = manualLengthTitleBounds.width();
			canvas.drawText(manualLengthTitleText, screenWidth * 3/4 - manualLengthTitleWidth/2, paneHeight - sideOffset, labelTextPaint);
			
			// To draw HVA text into a rect
			numberFormat.setMaximumFractionDigits(2);
			// Manual mode shows the activity's committed HVA and VVA, while calibrate mode shows
			// the temporary angles being derived.
			String HVAText = "HVA: " + numberFormat.format(((ManualDistanceActivity)context).HVA) + "\u00b0";
			Rect HVABounds = new Rect();
			VATextPaint.getTextBounds(HVAText, 0, HVAText.length(), HVABounds);
			int HVATextHeight = HVABounds.height();
			//draw HVA text
			canvas.drawText(HVAText, sideOffset * 2, sideOffset * 5 + titleRect.height() + HVATextHeight, VATextPaint);
			// To draw VVA text into a rect
			String VVAText = "VVA: " + numberFormat.format(((ManualDistanceActivity)context).VVA) + "\u00b0";
			Rect VVABounds = new Rect();
			VATextPaint.getTextBounds(VVAText, 0, VVAText.length(), VVABounds);
			int VVATextHeight = VVABounds.height();
			//draw VVA text
			canvas.drawText(VVAText, sideOffset * 2, sideOffset * 7 + titleRect.height() + HVATextHeight + VVATextHeight, VATextPaint);
			//also draw verticality when in camera mode
			if(((ManualDistanceActivity) this.context).cameraOn){
				// Verticality is 90 minus |real_inclination|. Example: acc_inclination 60 gives
				// real_inclination 30 and verticality 60.0, which falls in the middle colour band.
				double verticality = 90 - Math.abs(real_inclination);
				numberFormat.setMaximumFractionDigits(1);
				numberFormat.setMinimumFractionDigits(1);
				String verticalityText = "Verticality: " + numberFormat.format(verticality) + "\u00b0";
				// Height is measured from a fixed sample string, so the line's position does not
				// change as the digits change.
				String test = "Verticality: 0.00";
				Rect verticalityBounds = new Rect();
				verticalityTextPaint.getTextBounds(test, 0, test.length(), verticalityBounds);
				int verticalTextHeight = verticalityBounds.height();
				// Colour bands are below 30, below 75, and otherwise the default green; after each
				// warning draw the paint is set back to green so the next frame starts from it.
				if(verticality < 30){
					verticalityTextPaint.setColor(0xFFFF2929);
					canvas.drawText(verticalityText, sideOffset * 2, sideOffset * 9 + titleRect.height() + HVATextHeight + VVATextHeight + verticalTextHeight, verticalityTextPaint);
					verticalityTextPaint.setColor(Color.GREEN);
				}	
				else if(verticality < 75){
					verticalityTextPaint.setColor(0xFFFFFF00);
					canvas.drawText(verticalityText, sideOffset * 2, sideOffset * 9 + titleRect.height() + HVATextHeight + VVATextHeight + verticalTextHeight, verticalityTextPaint);
					verticalityTextPaint.setColor(Color.GREEN);
				}
				else{
					canvas.drawText(verticalityText, sideOffset * 2, sideOffset * 9 + titleRect.height() + HVATextHeight + VVATextHeight + verticalTextHeight, verticalityTextPaint);
				}
				// Restores the formatter, including a minimum of 0 digits, so values formatted
				// later (the dimension label and the next frame) are not padded with a trailing
				// zero.
				numberFormat.setMaximumFractionDigits(2);
				numberFormat.setMinimumFractionDigits(0);
			}
			
			//Draw reference length dimension
			drawDimension(canvas, dimensionTextPaint, manualPoint_1, manualPoint_2, manual_length);
		}		
		// Draw Unit Text and Rect
		String unitText = "Unit: " + unit;
		Rect unitRect_bound = new Rect();
		unitTextPaint.getTextBounds(unitText, 0, unitText.length(), unitRect_bound);
		int wUnitText = unitRect_bound.width();
		int hUnitText = unitRect_bound.height();
		// Unit box at the top right, sized to its text plus 2 sideOffsets of padding on each side;
		// it is rebuilt every frame because the unit text can change.
		unitRect = new Rect(screenWidth - sideOffset * 6 - wUnitText, sideOffset * 2, screenWidth - sideOffset * 2, sideOffset * 6 + hUnitText);
		canvas.drawRoundRect(new RectF(unitRect), unitRect.height()/4, unitRect.height()/4, unitFillPaint);
		canvas.drawRoundRect(new RectF(unitRect), unitRect.height()/4, unitRect.height()/4, linePaint);
		canvas.drawText(unitText, screenWidth - sideOffset * 4 - wUnitText, sideOffset * 4 + hUnitText, unitTextPaint);
		
		// With the camera on, the three camera buttons are drawn; otherwise the zoom box appears
		// only when a background image exists and ShowPointZoomPref is set.
		if (((ManualDistanceActivity)this.context).cameraOn){
				canvas.drawBitmap(bit_capture, null, captureRect, null);
				if(((ManualDistanceActivity)this.context).cameraFlashOn == false) canvas.drawBitmap(bit_flash, null, flashRect, null);
				else canvas.drawBitmap(bit_flash_selected, null, flashRect, null);
				canvas.drawBitmap(bit_focus, null, focusRect, null);
		}
		else if(bit_screen != null && showPointZoom){
			// zoomed view around the selected point
			if(mode == 0){
				// Source square of half-side btnWidth/5 screen pixels around the selected point,
				// mapped into bit_original by the ratio. With btnWidth 144 and ratio 1.25 it is 72
				// image pixels wide; drawn into the 230-pixel box, that is about four times the
				// screen scale.
				srcRect = new Rect((int)(bitOriginalScreenRatio * calibrateSelectedPoint.x) - (int)(bitOriginalScreenRatio * btnWidth/5.0f), (int)(bitOriginalScreenRatio * calibrateSelectedPoint.y) - (int)(bitOriginalScreenRatio * btnWidth/5.0f), (int)(bitOriginalScreenRatio * calibrateSelectedPoint.x) + (int)(bitOriginalScreenRatio * btnWidth/5.0f), (int)(bitOriginalScreenRatio * calibrateSelectedPoint.y) + (int)(bitOriginalScreenRatio * btnWidth/5.0f));
			}
			if(mode == 1){
				srcRect = new Rect((int)(bitOriginalScreenRatio * manualSelectedPoint.x) - (int)(bitOriginalScreenRatio * btnWidth/5.0f), (int)(bitOriginalScreenRatio * manualSelectedPoint.y) - (int)(bitOriginalScreenRatio * btnWidth/5.0f), (int)(bitOriginalScreenRatio * manualSelectedPoint.x) + (int)(bitOriginalScreenRatio * btnWidth/5.0f), (int)(bitOriginalScreenRatio * manualSelectedPoint.y) + (int)(bitOriginalScreenRatio * btnWidth/5.0f));
			}
			// Circular mask: a filled circle at 96% of the box width is drawn on a transparent
			// bitmap, and SRC_IN then keeps the image only inside it, so the magnified crop
			// appears round under the ring bitmap.
			Bitmap bit_zoom = Bitmap.createBitmap(scrollRect.width(), scrollRect.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas_zoom = new Canvas(bit_zoom);
			Rect dstRect = new Rect(0, 0, scrollRect.width(),scrollRect.width());
			
			Paint paint_zoom = new Paint();
			paint_zoom.setAntiAlias(true);
			paint_zoom.setColor(0xFF424242);
			canvas_zoom.drawARGB(0, 0, 0, 0);
			canvas_zoom.drawCircle(scrollRect.width()/2, scrollRect.height()/2, (int)(0.96*scrollRect.width()/2.0), paint_zoom);
			paint_zoom.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas_zoom.drawBitmap(bit_original, srcRect, dstRect, paint_zoom);
			canvas.drawBitmap(bit_zoom, null, scrollRect, null);
			canvas.drawBitmap(bit_scroll_bound, null, scrollRect, smoothPaint);
			// Crosshair lines span two thirds of the box through its centre and mark the exact
			// position of the selected point.
			canvas.drawLine(scrollRect.centerX() - scrollRect.width()/3, scrollRect.centerY(), scrollRect.centerX() + scrollRect.width()/3, scrollRect.centerY(), thinLinePaint);// Horizontal line
			canvas.drawLine(scrollRect.centerX(), scrollRect.centerY() - scrollRect.height()/3, scrollRect.centerX(), scrollRect.centerY() + scrollRect.height()/3, thinLinePaint);//Vertical line
		}
		
		
		// Draw Title and Title Rect
		if(showTitle && !((ManualDistanceActivity) this.context).adAppear){
			// Leaves room for the unit box, which shares the top row.
			int maxWidth = screenWidth - sideOffset * 8 - unitRect.width();
			String titleText = "" + title;
			Rect titleRect_bound = new Rect();
			int k = titleTextSize + 2;
			int wTitleText = 0;
			int hTitleText = 0;
			do{
				k-=2;
				titleTextPaint.setTextSize(k);
				titleTextPaint.getTextBounds(titleText, 0, titleText.length(), titleRect_bound);
				wTitleText = titleRect_bound.width();
				hTitleText = titleRect_bound.height();
			}while(wTitleText > maxWidth && k > 2);
			titleRect = new Rect(sideOffset * 2, sideOffset * 2, sideOffset * 6 + wTitleText, sideOffset * 6 + hTitleText);
			canvas.drawRoundRect(new RectF(titleRect), titleRect.height()/4, titleRect.height()/4, unitFillPaint);
			canvas.drawRoundRect(new RectF(titleRect), titleRect.height()/4, titleRect.height()/4, linePaint);
			canvas.drawText(titleText, sideOffset * 4, sideOffset * 4 + hTitleText, titleTextPaint);
		}
		
		// Draw Control Buttons
		canvas.drawBitmap(bit_menu, null, menuRect, null);

		// Called last, so anything the base View draws in onDraw goes over this frame's content.
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Get Action of the Event
		int action = event.getAction();
		// Masking strips the pointer-index bits; secondary-finger actions then match none of the
		// handled cases.
		int actionCode = action & MotionEvent.ACTION_MASK;
		int touchx = (int)event.getX();
		int touchy = (int)event.getY();
		switch(actionCode){
		case MotionEvent.ACTION_DOWN:
			String pressKey = getPressKey(touchx, touchy);
			if(pressKey.equals("Camera Capture")){
				((ManualDistanceActivity)this.context).startCameraCapture();
			}
			else if (pressKey.equals("Camera Flash")){
				((ManualDistanceActivity)this.context).startCameraFlash();
			}
			else if (pressKey.equals("Camera Focus")){
				((ManualDistanceActivity)this.context).startCameraFocus();
			}
			else if(pressKey.equals("Change Unit")){
				//show unit selection
				((ManualDistanceActivity)this.context).triggerUnitSelection();
			}
			else if(pressKey.equals("Change Title")){
				//call Title Activity
				Intent intent = new Intent(this.context, TitleActivity.class);
				// The current title is handed to TitleActivity; the edited value comes back
				// through the activity's result handling, keyed by TITLE_ACTIVITY_CODE.
				intent.putExtra(ManualDistanceActivity.TITLE_NAME, title);
				((ManualDistanceActivity)this.context).startActivityForResult(intent, ManualDistanceActivity.TITLE_ACTIVITY_CODE);
			}
			else if(pressKey.equals("Scroll Box")){
				// The press only arms scrolling; the point moves on the following ACTION_MOVE
				// events.
				pointerScrolling = true;
				tempx = touchx;
				tempy = touchy;
			}
			else if(pressKey.equals("Calibrate Point Clicked")){
				pointerMoving = true;
				tempx = touchx;
				tempy = touchy;
				calibrateClicked = "Point";
			}
			else if(pressKey.equals("Calibrate Line Clicked")){
				lineMoving = true;
				tempx = touchx;
				tempy = touchy;
				calibrateClicked = "Line";
			}
			else if(pressKey.equals("Change Calibrate Distance")){
				Intent change_distance = new Intent(this.context, RefDistanceActivity.class);
				// The reference screens receive the current value so they can start from it; in
				// calibrate mode the result goes to the update methods, which recompute the
				// temporary angles.
				change_distance.putExtra(ManualDistanceActivity.REFDISTANCE_VALUE, cal_distance);
				((ManualDistanceActivity)this.context).startActivityForResult(change_distance, ManualDistanceActivity.CAL_DISTANCE_ACTIVITY_CODE);
			}
			else if(pressKey.equals("Change Calibrate Length")){
				Intent change_length = new Intent(this.context, RefLengthActivity.class);
				change_length.putExtra(ManualDistanceActivity.REFLENGTH_VALUE, cal_length);
				((ManualDistanceActivity)this.context).startActivityForResult(change_length, ManualDistanceActivity.CAL_LENGTH_ACTIVITY_CODE);
			}
			else if(pressKey.equals("Manual Point Clicked")){
				pointerMoving = true;
				tempx = touchx;
				tempy = touchy;
				manualClicked = "Point";
			}
			else if(pressKey.equals("Manual Line Clicked")){
				lineMoving = true;
				tempx = touchx;
				tempy = touchy;
				manualClicked = "Line";
			}
			else if(pressKey.equals("Change Manual Distance")){
				Intent change_distance = new Intent(this.context, RefDistanceActivity.class);
				change_distance.putExtra(ManualDistanceActivity.REFDISTANCE_VALUE, manual_distance);
				((ManualDistanceActivity)this.context).startActivityForResult(change_distance, ManualDistanceActivity.MANUAL_DISTANCE_ACTIVITY_CODE);
			}
			else if(pressKey.equals("Change Manual Length")){
				Intent change_length = new Intent(this.context, RefLengthActivity.class);
				change_length.putExtra(ManualDistanceActivity.REFLENGTH_VALUE, manual_length);
				((ManualDistanceActivity)this.context).startActivityForResult(change_length, ManualDistanceActivity.MANUAL_LENGTH_ACTIVITY_CODE);
			}
			else if(pressKey.equals("Calibrate OK")){
				// A modified calibration asks for confirmation through the activity's dialog; an
				// untouched one is dismissed directly.
				if(calibrateModified)((ManualDistanceActivity)this.context).showDialog(ManualDistanceActivity.CALIBRATION_COMFIRMATION_DIALOG);
				else ((ManualDistanceActivity)this.context).dismissCalibration();
			}
			else if(pressKey.equals("Open Menu")){
				((ManualDistanceActivity)this.context).openOptionsMenu();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Fine movement of the selected point inside the zoom box
			if(pointerScrolling){
				if(scrollRect.contains(touchx, touchy)){
					if(mode == 0){//calibrate mode
						calibrateSelectedPoint.x += (touchx - tempx)/5.0f;
						calibrateSelectedPoint.y += (touchy - tempy)/5.0f;
						tempx = touchx;
						tempy = touchy;
						// Angles are recomputed on every move so the HVA, VVA and W/H lines update
						// while the user drags.
						renewTempCalibrationData();
						calibrateModified = true;
						((ManualDistanceActivity)this.context).modified = true;
					}
					else if(mode == 1){ //manual mode
						manualSelectedPoint.x += (touchx - tempx)/5.0f;
						manualSelectedPoint.y += (touchy - tempy)/5.0f;
						tempx = touchx;
						tempy = touchy;
						renewManualData();
						((ManualDistanceActivity)this.context).modified = true;
					}
				}
			}
			// Dragging a point directly moves it by the full finger delta.
			if(pointerMoving){
				if(mode == 0){ //calibrate mode
					calibrateSelectedPoint.x += touchx - tempx;
					calibrateSelectedPoint.y += touchy - tempy;
					tempx = touchx;
					tempy = touchy;
					renewTempCalibrationData();
					calibrateModified = true;
					((ManualDistanceActivity)this.context).modified = true;
				}
				else if(mode == 1){ //manual mode
					manualSelectedPoint.x += touchx - tempx;
					manualSelectedPoint.y += touchy - tempy;
					tempx = touchx;
					tempy = touchy;
					renewManualData();
					((ManualDistanceActivity)this.context).modified = true;
				}
			}
			// Both endpoints shift by the same delta, so the pixel length and angle stay the same
			// and only the segment's position changes.
			if(lineMoving){
				if(mode == 0){
					calibratePoint_1.x += touchx - tempx;
					calibratePoint_1.y += touchy - tempy;
					calibratePoint_2.x += touchx - tempx;
					calibratePoint_2.y += touchy - tempy;
					tempx = touchx;
					tempy = touchy;
					renewTempCalibrationData();
					calibrateModified = true;
					((ManualDistanceActivity)this.context).modified = true;
				}
				else if(mode == 1){
					manualPoint_1.x += touchx - tempx;
					manualPoint_1.y += touchy - tempy;
					manualPoint_2.x += touchx - tempx;
					manualPoint_2.y += touchy - tempy;
					tempx = touchx;
					tempy = touchy;
					renewManualData();
					((ManualDistanceActivity)this.context).modified = true;
				}
			}
			
			break;
			
		case MotionEvent.ACTION_UP:
			pointerScrolling = false;
			pointerMoving = false;
			lineMoving = false;
			lensMoving = false;
			break;
		}
		invalidate();
		return true;
	}
	
	/**
	 * Returns a string key that onTouchEvent compares against, checking in priority order: unit
	 * box, menu, blocked while the unit selector is open, camera buttons or zoom box, title, then
	 * the mode's boxes, points and segment. With the camera on, taps outside the three buttons
	 * fall through to the title and mode checks, and the zoom box is never hit. A point hit also
	 * reassigns the selected point as a side effect.
	 */
	public String getPressKey(int touchx, int touchy)
	{
		if(unitRect.contains(touchx, touchy)){
			return "Change Unit";
		}
		else if(menuRect.contains(touchx, touchy)){
			return "Open Menu";
		}	
		else if(((ManualDistanceActivity)context).unitSelecting){
			return "Nothing";
		}
		else if(((ManualDistanceActivity)context).cameraOn){
			if(captureRect.contains(touchx, touchy)){
				return "Camera Capture";
			}
			else if(flashRect.contains(touchx, touchy)){
				return "Camera Flash";
			}
			else if(focusRect.contains(touchx, touchy)){
				return "Camera Focus";
			}
		}
		else if(scrollRect.contains(touchx, touchy) && bit_screen != null && showPointZoom){
			return "Scroll Box";
		}
		
		if(titleRect.contains(touchx, touchy) && showTitle){
			return "Change Title";
		}
		
		if(mode == 0){ //Calibrate Mode
			if(refDistanceRect.contains(touchx, touchy)){
				return "Change Calibrate Distance";
			}
			if(refLengthRect.contains(touchx, touchy)){
				return "Change Calibrate Length";
			}
			if(calibrateOkRect.contains(touchx, touchy)){
				return "Calibrate OK";
			}
			// Half the diameter is passed, so a touch counts within the drawn circle's radius.
			// Point 1 is tested first and wins where the circles overlap; the segment is tried
			// only when neither point is hit.
			if(isPointClicked(calibratePoint_1, touchx, touchy, pointDiameter/2)){ //check points for calibration
				calibrateSelectedPoint = calibratePoint_1;
				return "Calibrate Point Clicked";
			}
			else if(isPointClicked(calibratePoint_2, touchx, touchy, pointDiameter/2)){
				calibrateSelectedPoint = calibratePoint_2;
				return "Calibrate Point Clicked";
			}
			else if(isLineClicked(calibratePoint_1, calibratePoint_2, touchx, touchy)){
				return "Calibrate Line Clicked";
			}
		}
		else if(mode == 1){ //Manual Measure mode
			if(refDistanceRect.contains(touchx, touchy)){
				return "Change Manual Distance";
			}
			if(refLengthRect.contains(touchx, touchy)){
				return "Change Manual Length";
			}
			
			if(isPointClicked(manualPoint_1, touchx, touchy, pointDiameter/2)){ //check points for manual measure
				manualSelectedPoint = manualPoint_1;
				return "Manual Point Clicked";
			}
			else if(isPointClicked(manualPoint_2, touchx, touchy, pointDiameter/2)){
				manualSelectedPoint = manualPoint_2;
				return "Manual Point Clicked";
			}
			else if(isLineClicked(manualPoint_1, manualPoint_2, touchx, touchy)){
				return "Manual Line Clicked";
			}
		}	

		return "Nothing";
	}
	
	/**
	 * Compares the parameter with the distance from the centre, so it acts as a radius, and the
	 * boundary itself is excluded. Example: centre (360,400), touch (420,430) and value 60: the
	 * distance is about 67.1, so the result is false.
	 */
	public boolean isPointClicked(PointF center, int touchx, int touchy, int diameter){
		float pLength = (float)Math.sqrt(Math.pow(center.x - touchx, 2) + Math.pow(center.y - touchy, 2));
		if(pLength <  diameter) return true;
		else return false;
	}
	
	/**
	 * Treats the segment as the line ax+by+c=0 through the integer-truncated endpoints and finds
	 * the foot of the perpendicular from the touch. A touch counts when it is under 30 pixels from
	 * that line and the foot lies on the segment, tested by the two foot-to-end distances summing
	 * to within 9 pixels of the segment length; a foot beyond an end makes that sum larger.
	 */
	public boolean isLineClicked(PointF point1, PointF point2, int touchx, int touchy){
		float a, b, c, normal_x, normal_y;
		int ax = (int)point1.x, ay = (int)point1.y, bx = (int)point2.x, by = (int)point2.y;
		// A vertical segment has no finite slope, so it uses x - ax = 0 with the foot at (ax,
		// touchy); a horizontal segment likewise uses -y + ay = 0 with the foot at (touchx, ay).
		if(ax == bx){ //ax + by + c = 0;
			a = 1; normal_x = ax;
			b = 0; normal_y = touchy;
			c = -ax;
		}
		else if(ay == by){ //ax + by + c = 0;
			a = 0; normal_x = touchx;
			b = -1; normal_y = ay;
			c = ay;
		}
		else{ //ax + by + c = 0;
			a = (ay-by)/(float)(ax-bx);
			b = -1;
			c = ay - ax*a;
			// Slope form y = a·x + c, with b = -1. The foot formula equals (tx + a(ty - c))/(1 +
			// a²). Example: ends (0,0) and (100,100), so a = 1 and c = 0; touch (60,40) gives a
			// foot at (50,50), a distance of about 14.1, and a sum of 70.7 + 70.7 equal to the
			// segment length, so it is a hit.
			normal_x = (1/a*touchx + 1*touchy - c)/(1/a + a);
			normal_y = a*normal_x + c;
		}
		double total_distance = (Math.sqrt(Math.pow(normal_x - ax, 2) + Math.pow(normal_y - ay, 2)) + Math.sqrt(Math.pow(bx - normal_x, 2) + Math.pow(by - normal_y, 2)));
		double point_distance = Math.sqrt(Math.pow(bx - ax, 2) + Math.pow(by - ay, 2));
		if(Math.abs((a*touchx + b*touchy + c)/(float)Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2))) < 30 && total_distance > (point_distance -9) && total_distance < (point_distance +9)){
			return true;
		}
		else{
			return false;
		}
		
	}
	
	/**
	 * Writes the formatted length along the segment: the canvas is rotated about the midpoint by
	 * the line's angle, and the text is centred there, sideOffset above the line. atan gives -90
	 * to 90 degrees, so the text is never upside down; a vertical segment uses 90 and a horizontal
	 * one 0. Example: (0,0) to (100,100) gives coefficient 1, which is 45 degrees.
	 */
	public void drawDimension(Canvas canvas, Paint usedPaint, PointF point_1, PointF point_2, float lengthValue){
		float a,b,p,q,coefficient;
		a = point_1.x;
		b = point_1.y;
		p = point_2.x;
		q = point_2.y;
		float centerx = (a + p)/2;
		float centery = (b + q)/2;
		float rotateDegree;
		if(a == p) rotateDegree = 90;
		else if(b == q) rotateDegree = 0;
		else{
			coefficient = (b - q)/(a - p);
			rotateDegree = (float)(Math.atan(coefficient)*180/Math.PI);
		}	 
		//draw the text along the line
		String text = numberFormat.format(lengthValue) + unit;
		Rect textRect= new Rect();
		usedPaint.getTextBounds(text, 0, text.length(), textRect);
		int wText = textRect.width();
		int hText = textRect.height();
		// save and restore keep the rotation from affecting the drawing that follows.
		canvas.save();
		canvas.rotate(rotateDegree, centerx, centery);
 		canvas.drawText(text, centerx - wText/2, centery - sideOffset, usedPaint);
		canvas.restore();
	}	
	
	/**
	 * Loads bitFileName from the Manual-Distance folder on external storage. A wider-than-tall
	 * image is centre-cropped to the screen's aspect and rotated 90 degrees to stand upright;
	 * other images keep their shape. The image is then stretched to the screen as the background,
	 * and bitOriginalScreenRatio is set for the zoom box. Any exception is only printed, leaving
	 * the previous background in place; a file BitmapFactory cannot read yields null and fails at
	 * getWidth.
	 */
	public void setBackground(){
		try{
			Matrix mat = new Matrix();
			mat.postRotate(90);
			
			File sdcard = Environment.getExternalStorageDirectory();
			File dir = new File(sdcard.getAbsolutePath(), "/Manual-Distance");
			dir.mkdirs();
			File dest = new File(dir, bitFileName);
			
			bit_original = BitmapFactory.decodeFile(dest.getAbsolutePath());
			int bit_original_width = bit_original.getWidth();
			int bit_original_height = bit_original.getHeight();
			float ImageRatio = bit_original_width/(float)(bit_original_height);
			float ScreenRatio = screenHeight / (float)(screenWidth);
			// crop landscape images to the screen ratio and rotate them upright
			if(ImageRatio > 1){
				// Cross-multiplied aspect test; when the image already has exactly the screen's
				// aspect, turned sideways, no crop is needed and only the rotation follows.
				if(screenWidth * bit_original_width != screenHeight * bit_original_height){
					if(ImageRatio < ScreenRatio){
						int crop_width = bit_original_width;
						int crop_height = (int)(crop_width / ScreenRatio);
						bit_original = Bitmap.createBitmap(bit_original, 0, (bit_original_height - crop_height)/2, crop_width, crop_height);
					}
					else{
						int crop_height = bit_original_height;
						int crop_width = (int)(crop_height * ScreenRatio);
						bit_original = Bitmap.createBitmap(bit_original, (bit_original_width-crop_width)/2, 0, crop_width, crop_height);
					}
				}
				bit_original = Bitmap.createBitmap(bit_original, 0, 0, bit_original.getWidth(), bit_original.getHeight(), mat, true);
			}
			
			bit_screen = Bitmap.createScaledBitmap(bit_original, screenWidth, screenHeight, true);
			bitOriginalScreenRatio = bit_original.getWidth()/(1.0f*bit_screen.getWidth());
			Drawable background = new BitmapDrawable(res, bit_screen);
			this.setBackgroundDrawable(background);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void clearBackground(){
		// A fully transparent colour replaces the photo so the camera preview behind the view
		// shows through; bit_screen and bit_original are kept.
		this.setBackgroundColor(0x00FFFFFF);
	}
	
	/**
	 * Converts both lengths and both distances from the current unit to the new one, then stores
	 * the lengths and the new unit; the distances are not stored because they are derived again on
	 * load. Example: cal_length 0.75 m into ft gives 750 mm / 304.8, about 2.46.
	 */
	public void setUnit(String newUnit){
		//convert to the new unit
		cal_length = convertUnit(unit, newUnit, cal_length);
		cal_distance = convertUnit(unit, newUnit, cal_distance);
		manual_length = convertUnit(unit, newUnit, manual_length);
		manual_distance = convertUnit(unit, newUnit, manual_distance);
		pref_editor.putFloat(ManualDistanceActivity.CAL_LENGTH_PREF, cal_length);
		pref_editor.putFloat(ManualDistanceActivity.MANUAL_LENGTH_PREF, manual_length);
		unit = newUnit;
		pref_editor.putString(ManualDistanceActivity.UNIT_PREF, unit);
		pref_editor.commit();
		
		invalidate();
	}
	
	/**
	 * Converts through millimetres: the old unit is scaled up to mm, and the result is divided
	 * down to the new unit. Any unit name not listed, such as "mm", is taken as millimetres on
	 * both sides. Example: 2 yd into m gives 1828.8 mm and then 1.8288.
	 */
	public float convertUnit(String old_unit, String new_unit, float value){
		float mm_value = value;
		if(old_unit.equals("cm")){ // change cm to mm
			mm_value = value * 10;
		}
		else if(old_unit.equals("m")){ // change m to mm
			mm_value = value * 1000;
		}
		else if(old_unit.equals("yd")){ // change yard to mm
			mm_value = value * 914.4f;
		}
		else if(old_unit.equals("ft")){ // change ft to mm
			mm_value = value * 304.8f;
		}
		else if(old_unit.equals("in")){ // change inch to mm
			mm_value = value * 25.4f;
		}
		else if(old_unit.equals("km")){ // change km to mm
			mm_value = value * 1000000.0f;
		}
		
		float new_value = mm_value;
		if(new_unit.equals("cm")){ // change mm to cm
			new_value = mm_value / 10;
		}
		else if(new_unit.equals("m")){ // change mm to m
			new_value = mm_value / 1000;
		}
		else if(new_unit.equals("yd")){ // change mm to yard
			new_value = mm_value / 914.4f;
		}
		else if(new_unit.equals("ft")){ // change mm to ft
			new_value = mm_value / 304.8f;
		}
		else if(new_unit.equals("in")){ // change mm to inch
			new_value = mm_value / 25.4f;
		}
		else if(new_unit.equals("km")){ // change mm to km
			new_value = mm_value / 1000000.0f;
		}
		
		return new_value;
	}
	
	public void setTextSize(){
		if(textSize.equals("Small")){
			unitTextSize = screenWidth / 22;
			dimensionTextSize = screenWidth / 25;
			angleResultTextSize = screenWidth / 23;
			titleTextSize = screenWidth/19;
			refLengthTextSize = screenWidth/18;
			refDistanceTextSize = screenWidth/16;
			labelTextSize = screenWidth / 23;
			VATextSize = screenWidth / 23;
		}
		else if(textSize.equals("Normal")){
			unitTextSize = screenWidth / 17;
			dimensionTextSize = screenWidth / 20;
			angleResultTextSize = screenWidth / 18;
			titleTextSize = screenWidth/14;
			refLengthTextSize = screenWidth/13;
			refDistanceTextSize = screenWidth/11;
			labelTextSize = screenWidth/18;
			VATextSize = screenWidth/18;
		}
		else if(textSize.equals("Large")){
			unitTextSize = screenWidth / 13;
			dimensionTextSize = screenWidth / 16;
			angleResultTextSize = screenWidth / 14;
			titleTextSize = screenWidth/10;
			refLengthTextSize = screenWidth/9;
			refDistanceTextSize = screenWidth/8;
			labelTextSize = screenWidth/14;
			VATextSize = screenWidth/14;
		}
		if(unitTextPaint != null) unitTextPaint.setTextSize(unitTextSize);
		if(rlTextPaint != null) rlTextPaint.setTextSize(unitTextSize);
		if(dimensionTextPaint != null) dimensionTextPaint.setTextSize(dimensionTextSize);
		if(calDimensionTextPaint != null) calDimensionTextPaint.setTextSize(dimensionTextSize);
		if(verticalityTextPaint != null) verticalityTextPaint.setTextSize(VATextSize);
		if(titleTextPaint != null) titleTextPaint.setTextSize(titleTextSize);
		if(calLengthTextPaint != null) calLengthTextPaint.setTextSize(refLengthTextSize);
		if(calDistanceTextPaint != null) calDistanceTextPaint.setTextSize(refDistanceTextSize);
		if(manualLengthTextPaint != null) manualLengthTextPaint.setTextSize(refLengthTextSize);
		if(manualDistanceTextPaint != null) manualDistanceTextPaint.setTextSize(refDistanceTextSize);
		if(labelTextPaint != null) labelTextPaint.setTextSize(labelTextSize);
		if(VATextPaint != null) VATextPaint.setTextSize(VATextSize);
	}
	
	public void setLineWidth(){
		// Integer.parseInt throws NumberFormatException if the preference text is not an integer.
		// The thin paint is always half the chosen width.
		lineWidthValue = Integer.parseInt(lineWidth);
		if(linePaint != null) linePaint.setStrokeWidth(lineWidthValue);
		if(blackLinePaint != null) blackLinePaint.setStrokeWidth(lineWidthValue);
		if(thinLinePaint != null) thinLinePaint.setStrokeWidth(lineWidthValue/2.0f);
		if(calibrateLinePaint != null) calibrateLinePaint.setStrokeWidth(lineWidthValue);
		if(calibrateSelectedLinePaint != null) calibrateSelectedLinePaint.setStrokeWidth(lineWidthValue);
		if(manualSelectedLinePaint != null) manualSelectedLinePaint.setStrokeWidth(lineWidthValue);
	}
	
	public void setPointSize(){
		// Diameters are fractions of the width, e.g. "Normal" on 720 wide gives 120, so the touch
		// radius is 60. An unrecognised value leaves pointDiameter unchanged; on the first call
		// that is 0, which makes the points invisible and impossible to press.
		if(pointSize.equals("Very Small"))	pointDiameter = screenWidth / 12;
		else if(pointSize.equals("Small"))	pointDiameter = screenWidth / 9;
		else if(pointSize.equals("Normal"))	pointDiameter = screenWidth / 6;
		else if(pointSize.equals("Large"))	pointDiameter = screenWidth / 4;
	}
	
	/**
	 * Registers only while the camera is on, and onSensor stops a second registration; stopSensor
	 * unregisters the same listener and clears the flag.
	 */
	public void startSensor(){
		if(onSensor == false && ((ManualDistanceActivity)context).cameraOn){
			SensorManager mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(accelerateListener, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
			onSensor = true;
		}
	}
	
	public void stopSensor(){
		if(onSensor){
			SensorManager mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.unregisterListener(accelerateListener, mAccelerometer);
			onSensor = false;
		}
	}
	
	/**
	 * Turns each accelerometer reading into an inclination for the verticality line drawn in
	 * camera mode.
	 */
	private SensorEventListener accelerateListener = new SensorEventListener(){
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy){}
		@Override
		public void onSensorChanged(SensorEvent sensorEvent){
			accelerometerValues = sensorEvent.values;
			//1. calculate acc_inclination
			float [] G = sensorEvent.values.clone();
			float norm_Of_g = (float)Math.sqrt(G[0]* G[0] + G[1]* G[1] + G[2]* G[2]);
			// Normalize the accelerometer vector
			G[0] = G[0]/norm_Of_g;
			G[1] = G[1]/norm_Of_g;
			G[2] = G[2]/norm_Of_g;
			// acos of the normalised z component is the angle from the device z axis to gravity,
			// rounded to whole degrees. Example: upright, gravity lies along y, so z = 0, the
			// angle is 90 and real_inclination is 0; flat face up, z = 1, the angle is 0 and
			// real_inclination is 90.
			acc_inclination = Math.round(Math.toDegrees(Math.acos(G[2])));
			real_inclination = 90 - acc_inclination;
			//2. improve display performance
			sensorUpdateCounter++;
			if(sensorUpdateCounter%7 == 0) invalidate();
		}
	};
	
	/**
	 * Reapplies the same five preferences the constructor reads, for use after the settings
	 * change; pref is null after the inflation constructors, and then nothing happens.
	 */
	public void renewData(){
		if(pref != null){
			showPointZoom = pref.getBoolean("ShowPointZoomPref", true);
			showTitle = pref.getBoolean("ShowTitlePref", true);
			textSize = pref.getString("TextSizePref", "Normal");
			lineWidth = pref.getString("LineWidthPref", "3");
			pointSize = pref.getString("PointSizePref", "Normal");
			setTextSize();
			setLineWidth();
			setPointSize();
			invalidate();
		}
		
	}
	
	/**
	 * Creates Manual-Distance/<measurementName> on external storage and writes each value to its
	 * own file as one Java-serialized object. Floats are boxed as Float and the timestamp as Long,
	 * which are the classes deserializationProcess accepts. Both bitmaps follow; on success the
	 * activity's modified flag is cleared and it is notified, and any exception ends in an error
	 * toast.
	 */
	public void serializeCustomView(String measurementName){
		try{
			// Get SD Card File Path
			File sdcard = Environment.getExternalStorageDirectory(); 
			File dir = new File(sdcard.getAbsolutePath(), "/Manual-Distance/" + measurementName);
			dir.mkdirs();
			
			//Serialize String 
			File unit_file = new File(dir, "unit.txt");
			File bitFileName_file = new File(dir, "bitFileName.txt");
			File title_file = new File(dir, "title.txt");
			//Serialize Points
			File manualPoint1_x_file = new File(dir, "manualPoint1_x.txt");
			File manualPoint1_y_file = new File(dir, "manualPoint1_y.txt");
			File manualPoint2_x_file = new File(dir, "manualPoint2_x.txt");
			File manualPoint2_y_file = new File(dir, "manualPoint2_y.txt");
			//Serialize Lengths
			File manualLength_file = new File(dir, "manualLength.txt");
			//Serialize last_modified_date
			File last_modified_file = new File(dir, "last_modified.txt");
			
			serializationProcess(unit_file, unit);
			// Stores the image path relative to the Manual-Distance folder, so setBackground can
			// find the saved screen image from bitFileName later.
			serializationProcess(bitFileName_file, measurementName + "/ScreenImage.jpg");
			serializationProcess(title_file, title);
			serializationProcess(manualPoint1_x_file, manualPoint_1.x);
			serializationProcess(manualPoint1_y_file, manualPoint_1.y);
			serializationProcess(manualPoint2_x_file, manualPoint_2.x);
			serializationProcess(manualPoint2_y_file, manualPoint_2.y);
			serializationProcess(manualLength_file, manual_length);
			serializationProcess(last_modified_file, System.currentTimeMillis());
			
			//Write bitmap to folder
			File bit_screen_file = new File(dir, "ScreenImage.jpg");
			try(FileOutputStream screen_fout = new FileOutputStream(bit_screen_file)){
				// Encoded as PNG, where the quality argument is ignored, even though the file name
				// ends in .jpg; decodeFile reads the format from the content, so loading still
				// works.
				bit_screen.compress(Bitmap.CompressFormat.PNG, 100, screen_fout);
				screen_fout.flush();
			}
			
			File bit_original_file = new File(dir, "OriginalImage.jpg");
			try(FileOutputStream ori_fout = new FileOutputStream(bit_original_file)){
				bit_original.compress(Bitmap.CompressFormat.PNG, 100, ori_fout);
				ori_fout.flush();
			}
			
			//update the label of successfully saving a file
			((ManualDistanceActivity)context).modified = false;
			Toast.makeText(context, "Measurement saved", Toast.LENGTH_SHORT).show();
			((ManualDistanceActivity)context).serializeSuccessful();
			
		}catch(Exception e){
			Toast.makeText(this.context, "Saving Error. SD card not found", Toast.LENGTH_LONG).show();
			e.printStackTrace();	
		}
	}
	
	/**
	 * Reads the files written by serializeCustomView in the same folder, recomputes the manual
	 * distance, converts the calibration values to the saved unit, stores the lengths and unit,
	 * and installs the saved images as the background. A missing or rejected file makes
	 * deserializationProcess return null, and unboxing it into a float throws, which ends in the
	 * "Loading Error" toast; fields assigned before that point keep their new values.
	 */
	public void deserializeCustomView(String measurementName){
		try{
			// Get SD Card File Path
			File sdcard = Environment.getExternalStorageDirectory(); 
			File dir = new File(sdcard.getAbsolutePath(), "/Manual-Distance/" + measurementName);
			dir.mkdirs();
			
			// Get Files
			File unit_file = new File(dir, "unit.txt");
			File bitFileName_file = new File(dir, "bitFileName.txt");
			File title_file = new File(dir, "title.txt");
			File manualPoint1_x_file = new File(dir, "manualPoint1_x.txt");
			File manualPoint1_y_file = new File(dir, "manualPoint1_y.txt");
			File manualPoint2_x_file = new File(dir, "manualPoint2_x.txt");
			File manualPoint2_y_file = new File(dir, "manualPoint2_y.txt");
			File manualLength_file = new File(dir, "manualLength.txt");
			File last_modified_file = new File(dir, "last_modified.txt");
			
			// Deserialize Contents
			bitFileName = (String) deserializationProcess(bitFileName_file);
			title = (String) deserializationProcess(title_file);
			//Update manual point and length
			manualPoint_1.x = (Float) deserializationProcess(manualPoint1_x_file);
			manualPoint_1.y = (Float) deserializationProcess(manualPoint1_y_file);
			manualPoint_2.x = (Float) deserializationProcess(manualPoint2_x_file);
			manualPoint_2.y = (Float) deserializationProcess(manualPoint2_y_file);
			manual_length = (Float) deserializationProcess(manualLength_file);
			// The distance is recomputed from the saved length with the activity's current angles
			// rather than read from the files.
			renewManualData();
			
			String tempUnit = (String) deserializationProcess(unit_file);
			
			//Convert the calibration values to the saved unit
			cal_length = convertUnit(unit, tempUnit, cal_length);
			cal_distance = convertUnit(unit, tempUnit, cal_distance);
			pref_editor.putFloat(ManualDistanceActivity.CAL_LENGTH_PREF, cal_length);
			pref_editor.putFloat(ManualDistanceActivity.MANUAL_LENGTH_PREF, manual_length);
			
			unit = tempUnit;
			pref_editor.putString(ManualDistanceActivity.UNIT_PREF, unit);
			pref_editor.commit();
			
			//Get Bitmaps
			File bit_screen_file = new File(dir, "ScreenImage.jpg");
			bit_screen = BitmapFactory.decodeFile(bit_screen_file.getAbsolutePath());
			// The saved screen image is stretched again to this screen's size, so a measurement
			// saved on another resolution still fills the view, with bitOriginalScreenRatio
			// recomputed below.
			bit_screen = Bitmap.createScaledBitmap(bit_screen, screenWidth, screenHeight, true);
			
			File bit_original_file = new File(dir, "OriginalImage.jpg");
			bit_original = BitmapFactory.decodeFile(bit_original_file.getAbsolutePath());
			bitOriginalScreenRatio = bit_original.getWidth()/(1.0f*bit_screen.getWidth());
			Drawable background = new BitmapDrawable(res, bit_screen);
			this.setBackgroundDrawable(background);
			
			((ManualDistanceActivity)context).deserializeSuccessful();
			
		}catch(Exception e){
			Toast.makeText(this.context, "Loading Error", Toast.LENGTH_LONG).show();
			
		}
		
	}
	
	/**
	 * direction 1 collects x values, 2 collects y values, and any other value yields an empty
	 * list; the initial capacity of 5 does not limit the size.
	 */
	public ArrayList<Float> getSeparateListFromPointList(ArrayList<PointF> old_list, int direction){
		ArrayList<Float> new_list = new ArrayList<Float>(5);
		for(int i = 0; i < old_list.size(); i++){
			if(direction == 1){
				new_list.add(old_list.get(i).x);
			}
			else if(direction == 2){
				new_list.add(old_list.get(i).y);
			}
		}
		return new_list;
	}
	
	/**
	 * Pairs x and y by index; lists of different sizes produce an empty list rather than a partial
	 * one.
	 */
	public ArrayList<PointF> combineArrayList(ArrayList<Float> list_x, ArrayList<Float> list_y){
		ArrayList<PointF> combineList = new ArrayList<PointF>(5);
		if(list_x.size() == list_y.size()){
			for(int i = 0; i < list_x.size(); i++){
				combineList.add(new PointF(list_x.get(i), list_y.get(i)));
			}
		}
		return combineList;
	}
	
	/**
	 * Writes exactly one object per file; an IOException goes to the caller, whose catch turns it
	 * into the saving-error toast.
	 */
	public void serializationProcess(File des, Object obj) throws IOException{
		try(FileOutputStream fout = new FileOutputStream(des)){
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(obj);
			oos.close();
		}
	}
	
	/**
	 * Reads one object back. resolveClass admits only String, Number, Float and Long; Number is
	 * needed because a serialized Float or Long also carries the descriptor of its superclass. Any
	 * other class raises InvalidClassException, and every exception is swallowed, so callers get
	 * null for missing, unreadable or rejected files.
	 */
	public Object deserializationProcess(File des){
		Object obj = null;
		try(FileInputStream fin = new FileInputStream(des)){
			 ObjectInputStream ois = new ObjectInputStream(fin){
				 @Override
				 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
					 String name = desc.getName();
					 if(!name.equals(String.class.getName())
							 && !name.equals(Number.class.getName())
							 && !name.equals(Float.class.getName())
							 && !name.equals(Long.class.getName())){
						 throw new InvalidClassException(name, "Unexpected class in measurement file");
					 }
					 return super.resolveClass(desc);
				 }
			 };
			 obj = ois.readObject();
			 ois.close();	
		}catch(Exception e){}
		return obj;
	}
	
	/**
	 * Does not invalidate; the new title appears on the next redraw.
	 */
	public void setTitle(String title_input){
		this.title = title_input;
	}
	
	/**
	 * In calibrate mode the length and the distance are independent inputs; changing either one
	 * recomputes the temporary angles instead of the other value.
	 */
	public void updateCalibrateRefLength(float length_new){
		this.cal_length = length_new;
		calibrateModified = true;
		renewTempCalibrationData();
	}
	
	public void updateCalibrateRefDistance(float distance_new){
		this.cal_distance = distance_new;
		calibrateModified = true;
		renewTempCalibrationData();
	}
	
	/**
	 * In manual mode the length and the distance are linked through the committed angles: setting
	 * one recomputes the other.
	 */
	public void updateManualRefLength(float length_new){
		this.manual_length = length_new;
		manual_distance = calculateDistance(manual_length, manualPoint_1, manualPoint_2, ((ManualDistanceActivity)context).HVA, ((ManualDistanceActivity)context).VVA);
	}
	
	public void updateManualRefDistance(float distance_new){
		this.manual_distance = distance_new;
		manual_length = calculateLength(manual_distance, manualPoint_1, manualPoint_2, ((ManualDistanceActivity)context).HVA, ((ManualDistanceActivity)context).VVA);
	}
	
	/**
	 * Restores the saved calibration points (defaulting to the initial layout) and length (0.75 in
	 * the current unit), then derives cal_distance from the committed angles, so reopening
	 * calibration reproduces those angles. The temporary angles are not recomputed here.
	 */
	public void setCalibrationData(){
		calPoint1_x = pref.getFloat(ManualDistanceActivity.CALPOINT_1X_PREF, screenWidth / 2);
		calPoint1_y = pref.getFloat(ManualDistanceActivity.CALPOINT_1Y_PREF, screenHeight * 5 / 16);
		calPoint2_x = pref.getFloat(ManualDistanceActivity.CALPOINT_2X_PREF, screenWidth / 2);
		calPoint2_y = pref.getFloat(ManualDistanceActivity.CALPOINT_2Y_PREF, screenHeight * 11 / 16);
		calibratePoint_1.x = calPoint1_x;
		calibratePoint_1.y = calPoint1_y;
		calibratePoint_2.x = calPoint2_x;
		calibratePoint_2.y = calPoint2_y;
		cal_length = pref.getFloat(ManualDistanceActivity.CAL_LENGTH_PREF, 0.75f);
		cal_distance = calculateDistance(cal_length, calibratePoint_1, calibratePoint_2, ((ManualDistanceActivity)context).HVA, ((ManualDistanceActivity)context).VVA);
	}
	
	/**
	 * Restores the saved manual points and length (default 2.5 in the current unit) and derives
	 * the distance from the committed angles.
	 */
	public void setManualData(){
		manualPoint1_x = pref.getFloat(ManualDistanceActivity.MANUALPOINT_1X_PREF, screenWidth / 2);
		manualPoint1_y = pref.getFloat(ManualDistanceActivity.MANUALPOINT_1Y_PREF, screenHeight * 5 / 16);
		manualPoint2_x = pref.getFloat(ManualDistanceActivity.MANUALPOINT_2X_PREF, screenWidth / 2);
		manualPoint2_y = pref.getFloat(ManualDistanceActivity.MANUALPOINT_2Y_PREF, screenHeight * 11 / 16);
		manualPoint_1.x = manualPoint1_x;
		manualPoint_1.y = manualPoint1_y;
		manualPoint_2.x = manualPoint2_x;
		manualPoint_2.y = manualPoint2_y;
		manual_length = pref.getFloat(ManualDistanceActivity.MANUAL_LENGTH_PREF, 2.5f);
		manual_distance = calculateDistance(manual_length, manualPoint_1, manualPoint_2, ((ManualDistanceActivity)context).HVA, ((ManualDistanceActivity)context).VVA);
	}
	
	/**
	 * Pinhole relation: realLength/pd is real units per pixel, so the screen side along the larger
	 * span covers that many pixels times the scale, and distance = half of that / tan(half angle).
	 * A mostly vertical span uses screenHeight with HVA; otherwise screenWidth with VVA. Example:
	 * 320 pixels vertical, length 0.75, screenHeight 1280 and HVA 60 give 3.0/2/0.577, about 2.6.
	 * Coinciding points give 0/0 and a NaN result.
	 */
	public float calculateDistance(float realLength, PointF p1, PointF p2, float HVA, float VVA){
		float h = 0, v = 0, pd = 0, objectDistance =0;
		float y = Math.abs(p1.y - p2.y);
		float x = Math.abs(p1.x - p2.x);
		pd = (float) Math.sqrt(Math.pow(y, 2) + Math.pow(x, 2));
		v = y * realLength/pd;
		h = x * realLength/pd;
		if(y >= x){
			objectDistance = screenHeight * v/y / 2 /(float)Math.tan(Math.toRadians(HVA/2.0f));
		}
		else{
			objectDistance = screenWidth * h/x / 2 /(float)Math.tan(Math.toRadians(VVA/2.0f));
		}
		return objectDistance;
	}
	
	/**
	 * Inverse of calculateDistance: the full screen span is 2·tan(half angle)·distance, and the
	 * length is pd times that span per screen pixel. Example: distance 2.6, HVA 60, pd 320 and
	 * screenHeight 1280 give a span of about 3.0 and a length of about 0.75.
	 */
	public float calculateLength(float distance, PointF p_1, PointF p_2, float HVA, float VVA){
		float h = 0, v = 0, pd = 0, objectLength = 0;
		float y = Math.abs(p_1.y - p_2.y);
		float x = Math.abs(p_1.x - p_2.x);
		pd = (float) Math.sqrt(Math.pow(y,2) + Math.pow(x, 2));
		if(y >= x){
			float screenFullV = (float)Math.tan(Math.toRadians(HVA/2.0f)) * distance * 2.0f;
			v = y * screenFullV/screenHeight;
			objectLength = pd * v/y;
		}
		else{
			float screenFullH = (float)Math.tan(Math.toRadians(VVA/2.0f)) * distance * 2.0f;
			h = x * screenFullH/screenWidth;
			objectLength = pd * h/x;
		}
		return objectLength;
	}
	
	/**
	 * Solves the calculateDistance relation for the angle: the screen side along the larger span
	 * covers screenSide·cal_length/pd real units, and the angle is 2·atan(half of that /
	 * cal_distance). Example: 3.0 units at distance 2.6 give 2·atan(0.577), which is 60 degrees.
	 */
	public void renewTempCalibrationData(){
		float y = Math.abs(calibratePoint_1.y - calibratePoint_2.y);
		float x = Math.abs(calibratePoint_1.x - calibratePoint_2.x);
		float pd = (float) Math.sqrt(Math.pow(y, 2) + Math.pow(x, 2));
		float v = 0, h = 0;
		v =  cal_length * y/pd;
		h =  cal_length * x/pd;
		if(y >= x){
			float SFV = screenHeight * v/y;
			tempHVA = (float)Math.toDegrees(Math.atan(SFV/2.0f/cal_distance)*2);
			// The other angle scales the half-angle tangent by the screen aspect: with HVA 60 on
			// 720x1280, 2·atan(0.577·0.5625) is about 36 degrees. Because of this scaling,
			// tempWHRatio equals screenHeight/screenWidth in both branches, about 1.78 here.
			tempVVA = (float)Math.toDegrees(Math.atan(Math.tan(Math.toRadians(tempHVA/2.0))*screenWidth/(1.0*screenHeight))*2);
			tempWHRatio = (float)(Math.tan(Math.toRadians(tempHVA/2.0))/Math.tan(Math.toRadians(tempVVA/2.0)));
		}
		else{
			float SFH = screenWidth * h/x;
			tempVVA = (float)Math.toDegrees(Math.atan(SFH/2.0f/cal_distance)*2);
			tempHVA = (float)Math.toDegrees(Math.atan(Math.tan(Math.toRadians(tempVVA/2.0))*screenHeight/(1.0*screenWidth))*2);
			tempWHRatio = (float)(Math.tan(Math.toRadians(tempHVA/2.0))/Math.tan(Math.toRadians(tempVVA/2.0)));
		}
	}
	
	/**
	 * Called after every point move; it uses the committed activity angles, so calibration edits
	 * affect manual distances only after finalizeCalibrationChanges.
	 */
	public void renewManualData(){
		manual_distance = calculateDistance(manual_length, manualPoint_1, manualPoint_2, ((ManualDistanceActivity)context).HVA, ((ManualDistanceActivity)context).VVA);
	}

	/**
	 * Commits the temporary angles to the activity and the preferences together with the
	 * calibration length and points; cal_distance is not stored because setCalibrationData derives
	 * it again from these angles.
	 */
	public void finalizeCalibrationChanges(){
		((ManualDistanceActivity)context).HVA = tempHVA;
		((ManualDistanceActivity)context).VVA = tempVVA;
		pref_editor.putFloat(ManualDistanceActivity.HVA_PREF, tempHVA);
		pref_editor.putFloat(ManualDistanceActivity.VVA_PREF, tempVVA);
		pref_editor.putFloat(ManualDistanceActivity.CAL_LENGTH_PREF, cal_length);
		pref_editor.putFloat(ManualDistanceActivity.CALPOINT_1X_PREF, calibratePoint_1.x);
		pref_editor.putFloat(ManualDistanceActivity.CALPOINT_1Y_PREF, calibratePoint_1.y);
		pref_editor.putFloat(ManualDistanceActivity.CALPOINT_2X_PREF, calibratePoint_2.x);
		pref_editor.putFloat(ManualDistanceActivity.CALPOINT_2Y_PREF, calibratePoint_2.y);
		pref_editor.commit();
	}
	
	/**
	 * Stores the length and points; the distance is derived again from them by setManualData.
	 */
	public void finalizeManualChanges(){
		pref_editor.putFloat(ManualDistanceActivity.MANUAL_LENGTH_PREF, manual_length);
		pref_editor.putFloat(ManualDistanceActivity.MANUALPOINT_1X_PREF, manualPoint_1.x);
		pref_editor.putFloat(ManualDistanceActivity.MANUALPOINT_1Y_PREF, manualPoint_1.y);
		pref_editor.putFloat(ManualDistanceActivity.MANUALPOINT_2X_PREF, manualPoint_2.x);
		pref_editor.putFloat(ManualDistanceActivity.MANUALPOINT_2Y_PREF, manualPoint_2.y);
		pref_editor.commit();
	}
}
