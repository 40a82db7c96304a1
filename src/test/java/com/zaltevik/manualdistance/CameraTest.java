/*
 * Runs the main screen with the PictureCamera shadow and native graphics, and checks the camera
 * controls. The live button stops and restarts the preview. The capture box writes the JPEG to
 * Manual-Distance/TempImage.jpg and makes the picture the custom view's background. Unmounted
 * storage sets noSdCard and shows a toast, yet the preview still stops. The flash box toggles
 * torch mode, and the focus box requests autofocus.
 */
package com.zaltevik.manualdistance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PictureCamera.class)
public class CameraTest {
	private ManualDistanceActivity activity;
	private CustomView view;

	@Before
	public void launch() {
		activity = App.launch();
		view = App.customView(activity);
	}

	private Camera camera() {
		// The camera is read from the surface's private field; the field is null while the camera
		// is released.
		return App.field(App.cameraView(activity), "camera");
	}

	@Test
	public void liveStopsAndRestartsThePreview() {
		assertTrue(shadowOf(camera()).isPreviewing());
		App.layer(activity, 2).findViewById(R.id.iv_btn_live).performClick();
		assertFalse(activity.cameraOn);
		assertFalse(shadowOf(camera()).isPreviewing());
		App.layer(activity, 2).findViewById(R.id.iv_btn_live).performClick();
		assertTrue(activity.cameraOn);
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void captureStoresThePictureAndShowsIt() throws Exception {
		// On the 320 x 470 screen, (284, 242) is the capture box; the picture callback then stops
		// the camera.
		App.tap(view, 284, 242);
		File stored = new File(Environment.getExternalStorageDirectory(), "Manual-Distance/TempImage.jpg");
		assertArrayEquals(PictureCamera.lastPicture, Files.readAllBytes(stored.toPath()));
		assertTrue(activity.imageReady);
		assertFalse(activity.cameraOn);
		BitmapDrawable background = (BitmapDrawable) view.getBackground();
		// The background bitmap is as tall as the screen, 470 px.
		assertEquals(App.HEIGHT, background.getBitmap().getHeight());
	}

	@Test
	public void captureWithoutStorageSaysSoAndLiveRestarts() {
		// Storage is unmounted only after launch, so onPictureTaken meets it, throws its
		// IOException, and still calls stopCamera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		App.tap(view, 284, 242);
		assertTrue(activity.noSdCard);
		assertFalse(activity.imageReady);
		assertEquals("No Sd card found.", ShadowToast.getTextOfLatestToast());
		App.layer(activity, 2).findViewById(R.id.iv_btn_live).performClick();
		assertTrue(activity.cameraOn);
	}

	@Test
	public void flashAndFocusButtonsDriveTheCamera() {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		// The first tap sets FLASH_MODE_TORCH and cameraFlashOn; the second reaches offFlashLight
		// and sets FLASH_MODE_OFF.
		App.tap(view, 284, 306);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertTrue(activity.cameraFlashOn);
		App.tap(view, 284, 306);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		App.tap(view, 284, 370);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
	}
}
