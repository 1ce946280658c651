/*
 * Stands in for AChartEngine, which cannot be had here: only the members the app calls, and the
 * chart draws only lines.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Makes chart views.
 */
public class ChartFactory {
	private ChartFactory() {
	}

	/**
	 * A view that draws each series of the dataset as a line, with the renderer's settings.
	 */
	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		// No check is made here, unlike AChartEngine, which throws when the dataset and renderer
		// differ in series count.
		return new GraphicalView(context, dataset, renderer);
	}
}
