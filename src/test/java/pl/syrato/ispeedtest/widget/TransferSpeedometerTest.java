/*
 * Checks under Robolectric that the speedometer's first chart scale maps speeds to tick positions
 * piecewise, and that setValue clamps the speed into the scale's 0 to 50 range while keeping the
 * second argument as the point's y value.
 */
package pl.syrato.ispeedtest.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.syrato.widget.chart.ChartScale;
import pl.syrato.widget.chart.Point;

@RunWith(RobolectricTestRunner.class)
public class TransferSpeedometerTest {

	private final TransferSpeedometer speedometer = new TransferSpeedometer(RuntimeEnvironment.getApplication());

	@Test
	public void scaleMapsLabelledSpeedsToTheirTicksPiecewise() {
		ChartScale scale = speedometer.getChartModel().getScales()[0];

		assertEquals(0f, scale.scale(0), 1e-6f);
		assertEquals(1f / 3, scale.scale(1), 1e-6f);
		// 4.5 lies halfway between 1 and 8, so a piecewise-linear mapping puts it halfway between
		// their ticks, 1/3 and 2/3, at 0.5.
		assertEquals(0.5f, scale.scale(4.5), 1e-6f);
		assertEquals(2f / 3, scale.scale(8), 1e-6f);
		assertEquals(1f, scale.scale(50), 1e-6f);
	}

	@Test
	public void valueIsClampedToTheScale() {
		speedometer.setValue(80f, 40);
		Point point = (Point) speedometer.getChartModel().getItems()[0];
		assertEquals(50.0, point.xValue, 0);
		assertEquals(40.0, point.yValue, 0);

		// Clamping applies at the lower end too: -2 becomes 0.
		speedometer.setValue(-2f, 0);
		assertEquals(0.0, ((Point) speedometer.getChartModel().getItems()[0]).xValue, 0);
	}
}
