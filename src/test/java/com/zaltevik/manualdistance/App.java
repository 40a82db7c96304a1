package com.zaltevik.manualdistance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays Android and the device for the tests: launches the app with its storage mounted and a camera
 * that reports its view angles, fires the preview surface's callbacks, touches and draws the CustomView, and hands the
 * screens the app starts back their results. Robolectric's screen is 320 x 470 px.
 */
final class App {
	static final int WIDTH = 320, HEIGHT = 470;

	static ActivityController<ManualDistanceActivity> start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.Parameters parameters = Camera.open(0).getParameters();
		parameters.set("horizontal-view-angle", "60");
		parameters.set("vertical-view-angle", "45");
		ActivityController<ManualDistanceActivity> controller = Robolectric.buildActivity(ManualDistanceActivity.class).create().start().resume().visible();
		surface(controller.get(), true);
		idle();
		return controller;
	}

	/** Android creates the preview surface when the main screen shows and destroys it when covered */
	static void surface(Activity activity, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cameraView(activity)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created) callback.surfaceCreated(holder);
			else callback.surfaceDestroyed(holder);
		}
	}

	static ManualDistanceActivity launch() {
		return start().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the content layers, bottom up: camera, custom view, buttons, units, saving, ads */
	static View layer(Activity activity, int index) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index);
	}

	static CameraSurfaceView cameraView(Activity activity) {
		return (CameraSurfaceView) layer(activity, 0);
	}

	static CustomView customView(Activity activity) {
		return (CustomView) layer(activity, 1);
	}

	/** draws the view once, which lays out its touch boxes */
	static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)));
	}

	static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View view, float x, float y) {
		draw(view);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	static void drag(View view, float x0, float y0, float x1, float y1) {
		draw(view);
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		touch(view, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, MotionEvent.ACTION_UP, x1, y1);
	}

	/** clicks the view showing this text, as the user does */
	static void click(View root, String text) {
		View view = find(root, text);
		if (view == null) throw new AssertionError("nothing shows " + text);
		view.performClick();
	}

	static void click(Activity activity, String text) {
		click(activity.getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** presses a dialog's button; the dialog answers on the main looper */
	static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		idle();
	}

	/** opens the screen the app started last, as Android does */
	static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("started " + intent + ", not " + screen.getSimpleName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** hands the screen's result back to the activity that started it, which it covered till then */
	static void answer(Activity from, Activity screen) {
		surface(from, false);
		Intent request = shadowOf(from).getNextStartedActivity();
		shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		surface(from, true);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** the distance the pinhole model gives for points pd px apart, mostly vertically */
	static double distance(double length, double pd, double hva) {
		return HEIGHT * length / pd / 2 / Math.tan(Math.toRadians(hva / 2));
	}
}
