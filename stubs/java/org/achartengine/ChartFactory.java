/*
 * STAND-IN for the AChartEngine charting library, which no registry serves: only the members the
 * real-time plot and the logged-data plot call. See GraphicalView for what it draws.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	private ChartFactory() {
	}

	/** A line chart of time series; the format is not used by the stand-in. */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		// This stub does no check that dataset and renderer hold equal series counts, unlike
		// AChartEngine, which throws IllegalArgumentException.
		return new GraphicalView(context, dataset, renderer);
	}
}
