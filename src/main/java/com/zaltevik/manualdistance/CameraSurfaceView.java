package com.zaltevik.manualdistance;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The camera preview surface: the bottom layer of the main screen. It opens the back camera when
 * its surface is created, records the picture and preview sizes and the view angles on the
 * activity, and takes the pictures that become the measurement's background.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	private ManualDistanceActivity activity;					//the main activity
	private Camera camera;										//the back camera, null while released
	private boolean built = false;								//the first surface has been built
	
	/**
	 * context must be a ManualDistanceActivity
	 */
	public CameraSurfaceView(Context context) {
		super(context);
		activity = (ManualDistanceActivity) context;
		getHolder().addCallback(this);
	}
	
	/**
	 * Open the back camera on this surface in portrait, with the picture and preview sizes
	 */
	private void openCamera(){
		camera = Camera.open();
		camera.setDisplayOrientation(90);
		try{
			camera.setPreviewDisplay(getHolder());
		}catch(IOException e){
			e.printStackTrace();
		}
		Camera.Parameters parameters = camera.getParameters();
		activity.pictureSizeList = parameters.getSupportedPictureSizes();
		activity.previewSizeList = parameters.getSupportedPreviewSizes();
		//first run: the largest picture size
		if(activity.pictureSizeWidth == 0){
			Camera.Size largest = activity.pictureSizeList.get(0);
			for(Camera.Size size : activity.pictureSizeList){
				if(size.width * size.height > largest.width * largest.height) largest = size;
			}
			activity.pictureSizeWidth = largest.width;
			activity.pictureSizeHeight = largest.height;
			activity.recordUsedPictureSize();
		}
		//first run: the preview size that best fits the portrait screen, the larger on a tie
		if(activity.previewSizeWidth == 0){
			Camera.Size best = bestPreviewSize(activity.previewSizeList);
			activity.previewSizeWidth = best.width;
			activity.previewSizeHeight = best.height;
			activity.recordUsedPreviewSize();
		}
		parameters.setPictureSize(activity.pictureSizeWidth, activity.pictureSizeHeight);
		parameters.setPreviewSize(activity.previewSizeWidth, activity.previewSizeHeight);
		camera.setParameters(parameters);
	}
	
	/**
	 * The camera's sizes are landscape, so their width/height ratio is compared with the screen's
	 * height/width
	 */
	private Camera.Size bestPreviewSize(List<Camera.Size> sizes){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float screenRatio = Math.max(metrics.widthPixels, metrics.heightPixels) / (float) Math.min(metrics.widthPixels, metrics.heightPixels);
		Camera.Size best = sizes.get(0);
		for(Camera.Size size : sizes){
			float gap = Math.abs(size.width / (float) size.height - screenRatio);
			float bestGap = Math.abs(best.width / (float) best.height - screenRatio);
			if(gap < bestGap || (gap == bestGap && size.width * size.height > best.width * best.height)) best = size;
		}
		return best;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
		//first run: the camera's own view angles
		if(activity.defaultHVA == 0){
			Camera.Parameters parameters = camera.getParameters();
			activity.defaultHVA = parameters.getHorizontalViewAngle();
			activity.defaultVVA = parameters.getVerticalViewAngle();
			activity.recordDefaultViewAngle();
		}
		//never calibrated: the view angles fitted to the screen
		if(activity.HVA == 0){
			activity.setViewAngle();
			activity.recordViewAngle();
		}
		//the stored calibration and manual data are loaded with the first surface only: a surface
		//created again after another screen keeps the measurement on screen
		if(!built){
			activity.cameraSurfaceBuildComplete();
			built = true;
		}
		if(activity.cameraOn)
			startCamera();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera != null){
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	/**
	 * Start the preview and show it instead of the last picture
	 */
	public void startCamera(){
		if(camera == null)
			openCamera();
		camera.startPreview();
		activity.cameraOn = true;
		activity.clearViewsBackground();
		activity.redrawLiveButton();
		activity.startVerticalitySensor();
	}
	
	/**
	 * Stop the preview and show the last captured or loaded picture
	 */
	public void stopCamera(){
		if(camera != null)
			camera.stopPreview();
		if(activity.cameraFlashOn)
			offFlashLight();
		activity.cameraOn = false;
		activity.redrawLiveButton();
		activity.stopVerticalitySensor();
		activity.setViewsBackground();
	}
	
	/**
	 * Take a JPEG picture; it is stored as Manual-Distance/TempImage.jpg and shown as the background
	 */
	public void takePicture(){
		camera.takePicture(null, null, jpegCallback);
	}
	
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try{
				if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					throw new IOException("External storage not mounted");
				File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/Manual-Distance");
				dir.mkdirs();
				try(FileOutputStream fout = new FileOutputStream(new File(dir, "TempImage.jpg"))){
					fout.write(data);
				}
				activity.noSdCard = false;
				activity.imageReady = true;
			}catch(IOException e){
				activity.noSdCard = true;
				Toast.makeText(activity, "No Sd card found.", Toast.LENGTH_LONG).show();
			}
			stopCamera();
		}
	};
	
	/**
	 * Turn the flash torch on
	 */
	public void onFlashLight(){
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
		activity.cameraFlashOn = true;
	}
	
	/**
	 * Turn the flash torch off
	 */
	public void offFlashLight(){
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		activity.cameraFlashOn = false;
	}
	
	/**
	 * Focus the camera
	 */
	public void autoFocus(){
		camera.autoFocus(null);
	}
}
