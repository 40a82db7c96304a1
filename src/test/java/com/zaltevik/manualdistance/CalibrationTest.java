/*
 * Drives calibration mode on the main screen. Each test enters it with the calibrate button, which
 * gives mode 0, and then checks how leaving ends. A changed reference distance confirmed with yes
 * stores new view angles and recomputes the manual distance. No keeps the 60° angle. An untouched
 * calibration returns to mode 1 without asking.
 */
package com.zaltevik.manualdistance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The default calibration points stand 177 px apart vertically, the reference 0.75 m long. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
	private ManualDistanceActivity activity;
	private CustomView view;

	@Before
	public void enterCalibration() {
		activity = App.launch();
		view = App.customView(activity);
		App.layer(activity, 2).findViewById(R.id.iv_btn_calibrate).performClick();
		assertEquals(0, view.mode);
	}

	private Dialog leave() {
		App.layer(activity, 2).findViewById(R.id.iv_btn_calibrate).performClick();
		// getDialogById gives null when no confirmation dialog was shown, which is what the
		// unmodified case relies on.
		return shadowOf(activity).getDialogById(ManualDistanceActivity.CALIBRATION_COMFIRMATION_DIALOG);
	}

	@Test
	public void yesStoresTheNewViewAnglesAndRenewsTheMeasurement() {
		App.tap(view, 90, 385);	// the reference distance box
		RefDistanceActivity distance = App.open(activity, RefDistanceActivity.class);
		((EditText) distance.findViewById(R.id.et_ref_distance)).setText("2");
		App.click(distance, "OK");
		App.answer(activity, distance);
		assertTrue(view.calibrateModified);

		App.press(leave(), DialogInterface.BUTTON_POSITIVE);
		// A 2 m reference at 177 px gives tan(hva/2) = 470·0.75/(177·2·2) ≈ 0.498, so hva ≈ 52.9°.
		double hva = Math.toDegrees(2 * Math.atan(App.HEIGHT * 0.75 / 177 / 2 / 2));
		assertEquals(1, view.mode);
		assertEquals(hva, activity.HVA, 1e-3);
		assertEquals(hva, PreferenceManager.getDefaultSharedPreferences(activity).getFloat(ManualDistanceActivity.HVA_PREF, 0), 1e-3);
		// Both pairs of points are 177 px apart, so the manual distance scales the 2 m by
		// 2.5/0.75: about 6.67 m.
		assertEquals(App.distance(2.5, 177, hva), (float) App.field(view, "manual_distance"), 1e-3);
	}

	@Test
	public void noFromTheOnScreenOkKeepsTheOldViewAngles() {
		// Moving a calibration point marks the calibration as modified, so the on-screen OK asks
		// for confirmation.
		App.drag(view, 160, 323, 160, 400);
		App.tap(view, 284, 150);	// the on-screen OK under the reference length box
		App.press(shadowOf(activity).getDialogById(ManualDistanceActivity.CALIBRATION_COMFIRMATION_DIALOG), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, view.mode);
		// 60 is the horizontal angle the App helper made the camera report.
		assertEquals(60, activity.HVA, 1e-6);
		assertFalse(view.calibrateModified);
	}

	@Test
	public void leavingUnmodifiedAsksNothing() {
		assertNull(leave());
		assertEquals(1, view.mode);
	}
}
