package com.zaltevik.manualdistance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: launches the app under Robolectric as Android's launcher would, plays the device
 * (a camera reporting its view angles, the preview surface's callbacks) and opens the screens
 * the app starts. Each screen is drawn to target/start/<screen>.png and summed up on the console.
 * Run it with: mvn -q test -Dtest=ManualDistanceStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualDistanceStart {

	@Test
	public void start() throws Exception {
		// the device's camera reports its view angles
		Camera.Parameters parameters = Camera.open(0).getParameters();
		parameters.set("horizontal-view-angle", "62.0");
		parameters.set("vertical-view-angle", "48.0");

		ManualDistanceActivity activity = Robolectric.buildActivity(ManualDistanceActivity.class).create().start().resume().visible().get();
		// Android creates the preview surface once the window shows
		CameraSurfaceView cameraView = (CameraSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cameraView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, cameraView.getWidth(), cameraView.getHeight());
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Manual Distance started: launch " + activity.count + ", camera " + (activity.cameraOn ? "on" : "off")
				+ ", view angles HVA " + activity.HVA + " VVA " + activity.VVA + ", ad shown " + activity.adAppear);
		draw(activity);
		Intent started;
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("Opened " + screen.getSimpleName());
			draw(Robolectric.buildActivity(screen, started).setup().get());
		}
	}

	private static void draw(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/start", activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  drawn to " + file);
	}
}
