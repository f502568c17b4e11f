/*
 * Checks that ChartModel calls a listener registered twice only once per setItems, and not at all
 * after removeListener.
 */
package pl.syrato.widget.chart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChartModelTest {

	private int changes;

	@Test
	public void listenersAreNotifiedOnceAndNotAfterRemoval() {
		ChartModel model = new ChartModel(new ChartScale[0]);
		ChartModel.Listener listener = new ChartModel.Listener() {
			@Override
			public void onChanged() {
				changes++;
			}
		};
		model.addListener(listener);
		// The second add must not double notifications, so the next setItems is expected to count
		// exactly one change.
		model.addListener(listener);

		model.setItems(new ChartModel.Plottable[] { new Point(1, 2) });
		assertEquals(1, changes);

		model.removeListener(listener);
		model.setItems(new ChartModel.Plottable[0]);
		assertEquals(1, changes);
	}
}
