/*
 * Calls the view's computing methods directly on a launched activity: unit conversion, distance
 * and length from the view angles, calibration angles, line hit testing, and reading back a stored
 * value. Each expectation is written as its closed-form formula. The traced numbers show which
 * screen side and which view angle a case uses.
 */
package com.zaltevik.manualdistance;

import static org.junit.Assert.*;

import android.graphics.PointF;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private ManualDistanceActivity activity;
	private CustomView view;

	@Before
	public void launch() {
		activity = App.launch();
		view = App.customView(activity);
	}

	@Test
	public void convertUnitGoesThroughMillimetres() {
		// 2.5 m is 2500 mm. Dividing by 304.8 mm per foot gives 8.2021 ft.
		assertEquals(2500, view.convertUnit("m", "mm", 2.5f), 1e-3);
		assertEquals(8.2021, view.convertUnit("m", "ft", 2.5f), 1e-3);
		assertEquals(36, view.convertUnit("yd", "in", 1), 1e-3);
		assertEquals(30.48, view.convertUnit("ft", "cm", 1), 1e-3);
		// 5280 ft is 1609344 mm, which is 1.609344 km. The next line checks that m to km and back
		// returns 2.5.
		assertEquals(1.609344, view.convertUnit("ft", "km", 5280), 1e-6);
		assertEquals(2.5, view.convertUnit("km", "m", view.convertUnit("m", "km", 2.5f)), 1e-6);
	}

	@Test
	public void calculateLengthInvertsCalculateDistanceOnBothAxes() {
		PointF a = new PointF(100, 100), below = new PointF(130, 400), beside = new PointF(300, 160);
		// mostly vertical: the screen's height goes with the horizontal view angle
		float vertical = view.calculateDistance(2.5f, a, below, 60, 45);
		// The points are 30 px across and 300 px down, so the vertical reading uses the screen
		// height with the 60-degree angle.
		assertEquals(App.distance(2.5, Math.hypot(30, 300), 60), vertical, 1e-3);
		// Feeding the computed distance back into calculateLength must return the original 2.5.
		assertEquals(2.5, view.calculateLength(vertical, a, below, 60, 45), 1e-4);
		// mostly horizontal: the screen's width goes with the vertical view angle
		float horizontal = view.calculateDistance(2.5f, a, beside, 60, 45);
		// The points are 200 px across and 60 px down, so the reading uses the screen width with
		// half of the 45-degree angle, 22.5 degrees.
		assertEquals(App.WIDTH * 2.5 / Math.hypot(200, 60) / 2 / Math.tan(Math.toRadians(22.5)), horizontal, 1e-3);
		assertEquals(2.5, view.calculateLength(horizontal, a, beside, 60, 45), 1e-4);
	}

	@Test
	public void renewTempCalibrationDataDerivesTheViewAngles() {
		// the default calibration points are 177 px apart vertically, the reference 0.75 long
		view.updateCalibrateRefDistance(2);
		float hva = App.field(view, "tempHVA"), vva = App.field(view, "tempVVA");
		// At distance 2 the reference of 0.75 spanning 177 px gives the half-angle tangent HEIGHT
		// times 0.75 divided by 177, halved, then halved again.
		double expectedHva = Math.toDegrees(2 * Math.atan(App.HEIGHT * 0.75 / 177 / 2 / 2));
		assertEquals(expectedHva, hva, 1e-3);
		// The vertical angle keeps the same half-angle tangent, scaled by WIDTH over HEIGHT.
		assertEquals(Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(expectedHva / 2)) * App.WIDTH / App.HEIGHT)), vva, 1e-3);
		// a mostly horizontal reference sets the vertical angle from the screen's width
		activity.onBtnCalibrateClick(null);
		// This moves the lower calibration point to (300,150), which is 140 px across and 4 px
		// down from the other point, as the expected hypot(140, 4) shows.
		App.drag(view, 160, 323, 300, 150);
		view.updateCalibrateRefDistance(2);
		hva = App.field(view, "tempHVA");
		vva = App.field(view, "tempVVA");
		double expectedVva = Math.toDegrees(2 * Math.atan(App.WIDTH * 0.75 / Math.hypot(140, 4) / 2 / 2));
		assertEquals(expectedVva, vva, 1e-3);
		// Both angles keep the screen's aspect ratio through their half-angle tangents.
		assertEquals((double) App.HEIGHT / App.WIDTH, Math.tan(Math.toRadians(hva / 2)) / Math.tan(Math.toRadians(vva / 2)), 1e-4);
	}

	@Test
	public void isLineClickedNearTheSegmentOnly() {
		PointF top = new PointF(100, 100), bottom = new PointF(100, 300), right = new PointF(300, 100), slant = new PointF(200, 200);
		// On the vertical segment, a tap 20 px off is a hit and a tap 40 px off is a miss. A tap
		// 30 px past the end misses even though it is in line.
		assertTrue(view.isLineClicked(top, bottom, 120, 200));
		assertFalse(view.isLineClicked(top, bottom, 140, 200));
		assertFalse(view.isLineClicked(top, bottom, 100, 330));
		assertTrue(view.isLineClicked(top, right, 200, 80));
		assertFalse(view.isLineClicked(top, right, 200, 60));
		assertFalse(view.isLineClicked(top, right, 70, 100));
		// (160,140) is about 14 px from the diagonal and hits, (170,120) is about 35 px away and
		// misses, and (230,230) lies on the diagonal but past its end and misses.
		assertTrue(view.isLineClicked(top, slant, 160, 140));
		assertFalse(view.isLineClicked(top, slant, 170, 120));
		assertFalse(view.isLineClicked(top, slant, 230, 230));
	}

	@Test
	public void deserializationProcessRefusesAnUnexpectedClass() throws Exception {
		File file = File.createTempFile("measurement", ".txt");
		view.serializationProcess(file, 2.5f);
		// A stored float reads back as an equal value.
		assertEquals(2.5f, view.deserializationProcess(file));
		view.serializationProcess(file, new ArrayList<String>());
		// A stored list of another class reads back as null.
		assertNull(view.deserializationProcess(file));
	}
}
