/*
 * Drives the measuring screen through taps and drags on its custom view, then checks the distance,
 * points, references, unit and title the view keeps. Each test starts from a freshly launched
 * activity, so each one begins at the default points and references. Expected distances come from
 * App.distance with the reference length, the pixel length between the points and a 60-degree
 * angle. Screens opened from a box are reached with App.open, confirmed with App.click, and their
 * result is handed back with App.answer, in that order.
 */
package com.zaltevik.manualdistance;

import static org.junit.Assert.*;

import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The default manual points stand at (160, 146) and (160, 323), the reference 2.5 m long. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PictureCamera.class)
public class MeasurementTest {
	private ManualDistanceActivity activity;
	private CustomView view;

	@Before
	public void launch() {
		activity = App.launch();
		view = App.customView(activity);
	}

	/**
	 * Reads the view's field named manual_distance, the distance the view last computed.
	 */
	private float distance() {
		return App.field(view, "manual_distance");
	}

	private PointF point(int n) {
		return App.field(view, "manualPoint_" + n);
	}

	@Test
	public void draggingAPointOrTheLineFollowsThePinholeModel() {
		// The default points are 160,323 minus 160,146, which is 177 px apart, so the start
		// distance uses 177 px.
		assertEquals(App.distance(2.5, 177, 60), distance(), 1e-3);
		// Dragging point 2 from y 323 to 373 widens the gap to 373 minus 146, which is 227 px, and
		// the distance is recomputed for that length.
		App.drag(view, 160, 323, 160, 373);
		assertEquals(App.distance(2.5, 227, 60), distance(), 1e-3);
		assertTrue(activity.modified);
		// the line moves both points and keeps the distance
		App.drag(view, 160, 250, 200, 270);
		// The drag along the line from (160,250) to (200,270) is an offset of (40,20), so
		// (160,146) becomes (200,166) and (160,373) becomes (200,393).
		assertEquals(new PointF(200, 166), point(1));
		assertEquals(new PointF(200, 393), point(2));
		assertEquals(App.distance(2.5, 227, 60), distance(), 1e-3);
	}

	@Test
	public void theZoomBoxFineMovesTheSelectedPointAFifth() {
		App.tap(view, 284, 242);	// capture: the camera stops and the picture is zoomed
		App.tap(view, 160, 323);	// select point 2
		// A 50 by 50 drag in the zoom box moves the selected point only 10 by 10, so point 2 goes
		// from (160,323) to (170,333).
		App.drag(view, 230, 310, 280, 360);
		assertEquals(new PointF(170, 333), point(2));
		// The new gap is 10 px across and 333 minus 146, which is 187 px down, so the pixel length
		// is hypot(10, 187).
		assertEquals(App.distance(2.5, Math.hypot(10, 187), 60), distance(), 1e-3);
	}

	@Test
	public void referenceLengthAndDistanceRecomputeTheOther() {
		App.tap(view, 240, 80);	// the reference length box
		RefLengthActivity length = App.open(activity, RefLengthActivity.class);
		EditText lengthText = length.findViewById(R.id.et_ref_length);
		assertEquals("2.5", lengthText.getText().toString());
		lengthText.setText("5");
		App.click(length, "OK");
		// Without App.answer the activity never receives the new length, and the distance would
		// stay at its 2.5 m value.
		App.answer(activity, length);
		assertEquals(App.distance(5, 177, 60), distance(), 1e-3);

		App.tap(view, 90, 385);	// the distance box
		RefDistanceActivity distance = App.open(activity, RefDistanceActivity.class);
		((EditText) distance.findViewById(R.id.et_ref_distance)).setText("10");
		App.click(distance, "OK");
		App.answer(activity, distance);
		// The distance entered by hand is kept as typed, and the reference length is derived from
		// it instead.
		assertEquals(10, distance(), 1e-4);
		// Length scales with distance. Doubling the distance from about 5 to 10 would double the
		// length from 5 to 10. The expected value is 5 times 10 divided by the distance computed
		// for 5 m.
		assertEquals(5 * 10 / App.distance(5, 177, 60), (float) App.field(view, "manual_length"), 1e-4);
	}

	@Test
	public void aCommaDecimalLocaleKeepsTheReferencesAsTheyAre() {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, so this checks that the stored 2.5 is
		// shown and read back unchanged.
		Locale.setDefault(Locale.GERMANY);
		try {
			App.tap(view, 240, 80);
			RefLengthActivity length = App.open(activity, RefLengthActivity.class);
			assertEquals("2.5", ((EditText) length.findViewById(R.id.et_ref_length)).getText().toString());
			App.click(length, "OK");
			App.answer(activity, length);
			App.tap(view, 90, 385);
			RefDistanceActivity distance = App.open(activity, RefDistanceActivity.class);
			App.click(distance, "OK");
			App.answer(activity, distance);
			assertEquals(App.distance(2.5, 177, 60), distance(), 1e-2);
		} finally {
			// Restores the default locale even on a failed assertion, so the other tests keep
			// their decimal point.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aReferenceThatIsNoNumberGivesAToast() {
		App.tap(view, 240, 80);
		RefLengthActivity length = App.open(activity, RefLengthActivity.class);
		((EditText) length.findViewById(R.id.et_ref_length)).setText("");
		App.click(length, "OK");
		// An empty field is rejected with a toast, and the length screen stays open because it is
		// not finishing.
		assertEquals("Please key in a valid number for reference length", ShadowToast.getTextOfLatestToast());
		assertFalse(length.isFinishing());
	}

	@Test
	public void aUnitConvertsEveryValueAndIsRemembered() {
		View units = App.layer(activity, 3);
		App.tap(view, 300, 15);	// the unit box
		assertEquals(View.VISIBLE, units.getVisibility());
		// Back closes the unit layer first and does not finish the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, units.getVisibility());
		assertFalse(activity.isFinishing());

		App.tap(view, 300, 15);
		App.click(units, "cm");
		assertEquals(View.GONE, units.getVisibility());
		// Switching to cm converts each stored value: the 2.5 m reference becomes 250, the
		// distance is multiplied by 100, and the 0.75 calibration reference becomes 75.
		assertEquals(250, (float) App.field(view, "manual_length"), 1e-3);
		assertEquals(100 * App.distance(2.5, 177, 60), distance(), 1e-2);
		assertEquals(75, (float) App.field(view, "cal_length"), 1e-3);
		// The chosen unit is saved in the default shared preferences under UNIT_PREF.
		assertEquals("cm", PreferenceManager.getDefaultSharedPreferences(activity).getString(ManualDistanceActivity.UNIT_PREF, null));
	}

	@Test
	public void theTitleBoxRenamesTheMeasurement() {
		activity.adAppear = false;	// the ad's 30 seconds are over and the title shows
		App.tap(view, 12, 12);
		TitleActivity title = App.open(activity, TitleActivity.class);
		EditText titleText = title.findViewById(R.id.et_title);
		// The first measurement is numbered 1 in its default title.
		assertEquals("M.Distance 1", titleText.getText().toString());
		titleText.setText("Kitchen door");
		App.click(title, "OK");
		App.answer(activity, title);
		assertEquals("Kitchen door", view.title);
	}
}
