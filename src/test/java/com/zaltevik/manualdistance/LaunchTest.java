/*
 * Checks what launches do, using fresh main screens built by App. The default shared preferences
 * carry state between launches in one test, so tests preset the launch counter. The first run
 * starts the welcome and guide screens and stores the sizes and view angles. The counter, network
 * state and rating flags decide the rating prompt. The on-screen menu starts five targets, and
 * settings apply on resume. The accelerometer drives inclination only while the camera runs. The
 * manual points outlive a restart, and the ad hides itself.
 */
package com.zaltevik.manualdistance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private SharedPreferences pref;

	@Before
	public void preferences() {
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Each call takes the next started intent off the queue, so repeated calls return the screens
	 * in start order and then null.
	 */
	private String started(ManualDistanceActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	@Test
	public void theFirstLaunchOpensTheGuideAndWelcomeAndStartsTheCamera() {
		ManualDistanceActivity activity = App.launch();
		assertEquals(".WelcomeActivity", started(activity));
		assertEquals(".UserGuideActivity", started(activity));
		assertEquals(1, pref.getInt(ManualDistanceActivity.COUNT_PREF, 0));
		assertTrue(activity.cameraOn);
		// These follow openCamera: 800 is the width of the largest picture area, and 640 of the
		// preview whose width/height ratio is nearest the screen's 470/320 ≈ 1.47.
		assertEquals(800, pref.getInt(ManualDistanceActivity.PICTURESIZE_WIDTH, 0));
		assertEquals(640, pref.getInt(ManualDistanceActivity.PREVIEWSIZE_WIDTH, 0));
		assertEquals(60, pref.getFloat(ManualDistanceActivity.HVA_PREF, 0), 1e-6);
		// The stored vertical angle is fitted to the screen, not taken from the reported 45°:
		// tan(vva/2) = tan 30° · 320/470 ≈ 0.393, so vva ≈ 42.9°.
		double vva = Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(30)) * App.WIDTH / App.HEIGHT));
		assertEquals(vva, pref.getFloat(ManualDistanceActivity.VVA_PREF, 0), 1e-3);
		// 470·2.5/177/2/tan 30° ≈ 5.75 m.
		assertEquals(App.distance(2.5, 177, 60), (float) App.field(App.customView(activity), "manual_distance"), 1e-3);
	}

	@Test
	public void everyFifthLaunchOpensTheRatingScreenWhenOnline() {
		// A stored count of 4 makes this the fifth launch, which shows the prompt.
		pref.edit().putInt(ManualDistanceActivity.COUNT_PREF, 4).commit();
		assertEquals(".RatingActivity", started(App.launch()));

		// offline, the prompt waits for the next launch
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline, the tenth launch skips the prompt and sets NEXT_RATING_PREF. The next launch,
		// the eleventh, shows it because of that flag, not the count, and clears the flag.
		shadowOf(connectivity).setDefaultNetworkActive(false);
		pref.edit().putInt(ManualDistanceActivity.COUNT_PREF, 9).commit();
		assertNull(started(App.launch()));
		assertTrue(pref.getBoolean(ManualDistanceActivity.NEXT_RATING_PREF, false));
		shadowOf(connectivity).setDefaultNetworkActive(true);
		assertEquals(".RatingActivity", started(App.launch()));
		assertFalse(pref.getBoolean(ManualDistanceActivity.NEXT_RATING_PREF, true));

		// "never" stops the prompt
		App.click(Robolectric.setupActivity(RatingActivity.class), "Never");
		// The fifteenth launch would prompt, but the never flag set by the Never button stops it.
		pref.edit().putInt(ManualDistanceActivity.COUNT_PREF, 14).commit();
		assertNull(started(App.launch()));
	}

	@Test
	public void theRatingScreenRatesNowOrLater() {
		RatingActivity later = Robolectric.setupActivity(RatingActivity.class);
		App.click(later, "Later");
		assertTrue(later.isFinishing());
		assertFalse(pref.getBoolean(ManualDistanceActivity.NEVER_RATING_PREF, false));

		RatingActivity now = Robolectric.setupActivity(RatingActivity.class);
		App.click(now, "Rate now");
		assertEquals("market://details?id=com.zaltevik.manualdistance", shadowOf(now).getNextStartedActivity().getDataString());
		assertTrue(pref.getBoolean(ManualDistanceActivity.NEVER_RATING_PREF, false));
	}

	/** launches the app, taps the on-screen menu button and picks an item of the menu it opens */
	private Intent pickMenuItem(int item) {
		// The menu opens in its own window, so it is found as an AdapterView among the window
		// manager's views; performItemClick then picks an item without a row view.
		ManualDistanceActivity activity = App.launch();
		App.tap(App.customView(activity), 288, 438);
		App.idle();
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			View menu = ((ViewGroup) window).getChildAt(0);
			if (menu instanceof AdapterView) {
				assertEquals(5, ((AdapterView<?>) menu).getCount());
				((AdapterView<?>) menu).performItemClick(null, item, item);
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError("no menu shows");
	}

	@Test
	public void theMenuStartsEachScreen() {
		String[] screens = {".WelcomeActivity", ".UserGuideActivity", ".DistancePreferenceActivity"};
		for (int item = 0; item < 3; item++)
			assertEquals(screens[item], pickMenuItem(item).getComponent().getShortClassName());
		// Item 3 starts a chooser, and the ACTION_SEND intent it wraps sits in EXTRA_INTENT.
		Intent share = pickMenuItem(3).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Manual Distance. Measure distance instantly, anywhere, anytime!!", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("market://search?q=pub:ExampleApps", pickMenuItem(4).getDataString());
	}

	@Test
	public void settingsApplyWhenTheMainScreenResumes() {
		ActivityController<ManualDistanceActivity> controller = App.start();
		CustomView view = App.customView(controller.get());
		DistancePreferenceActivity settings = Robolectric.setupActivity(DistancePreferenceActivity.class);
		((ListPreference) settings.findPreference("PointSizePref")).setValue("Large");
		((CheckBoxPreference) settings.findPreference("KeepScreenAwakePref")).setChecked(false);
		// The wake lock is held from launch, as keep-awake was on. After the locks are cleared,
		// pause and resume read the unchecked setting and take no new lock.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		ShadowPowerManager.clearWakeLocks();
		controller.pause().resume();
		assertNull(ShadowPowerManager.getLatestWakeLock());
		// a Large point answers a touch 35 px away
		App.drag(view, 195, 146, 195, 100);
		assertEquals(100, ((PointF) App.field(view, "manualPoint_1")).y, 1e-6);
	}

	@Test
	public void verticalityFollowsTheAccelerometerWhileTheCameraRuns() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ManualDistanceActivity activity = App.launch();
		CustomView view = App.customView(activity);
		// The y and z readings are equal, so the tilt is atan(6.94/6.94) = 45°.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(1).setValues(new float[] {0, 6.94f, 6.94f}).build());
		assertEquals(45, (float) App.field(view, "real_inclination"), 1e-6);
		App.layer(activity, 2).findViewById(R.id.iv_btn_live).performClick();
		// The live button runs stopCamera, which unregisters the verticality listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void theManualMeasurementSurvivesARestart() {
		ActivityController<ManualDistanceActivity> controller = App.start();
		// Point 2 moves from y 323 to 373, so the points stand 177 + 50 = 227 px apart:
		// 470·2.5/227/2/tan 30° ≈ 4.48 m after the restart.
		App.drag(App.customView(controller.get()), 160, 323, 160, 373);
		controller.pause().stop().destroy();
		CustomView view = App.customView(App.launch());
		assertEquals(373, ((PointF) App.field(view, "manualPoint_2")).y, 1e-6);
		assertEquals(App.distance(2.5, 227, 60), (float) App.field(view, "manual_distance"), 1e-3);
	}

	@Test
	public void theAdHidesItself30SecondsAfterItArrives() throws Exception {
		ManualDistanceActivity activity = App.launch();
		View ad = ((ViewGroup) App.layer(activity, 5)).getChildAt(0);
		assertTrue(activity.adAppear);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Real time is slept and the main looper idled, so whatever the ad timer posted runs.
		Thread.sleep(29000);
		App.idle();
		assertTrue(activity.adAppear);
		// Polling covers 60 × 100 ms more, so the ad must hide between 29 and 35 seconds after it
		// appears.
		for (int i = 0; i < 60 && activity.adAppear; i++) {
			Thread.sleep(100);
			App.idle();
		}
		assertFalse(activity.adAppear);
		assertEquals(View.GONE, ad.getVisibility());
	}
}
