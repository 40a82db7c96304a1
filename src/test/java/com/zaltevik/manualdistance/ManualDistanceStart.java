package com.zaltevik.manualdistance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app under Robolectric as Android's launcher would, with App playing the
 * device (mounted storage, a camera reporting its view angles, the preview surface's callbacks), and
 * opens the screens the app starts. Each screen is drawn to target/start/<screen>.png and summed up on the console.
 * Run it with: mvn -q test -Dtest=ManualDistanceStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualDistanceStart {

	@Test
	public void start() throws Exception {
		ManualDistanceActivity activity = App.launch();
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
