/*
 * STAND-IN for the AChartEngine charting library, which no registry serves: only the members the
 * real-time plot and the logged-data plot call. See GraphicalView for what it draws.
 */
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

/** How one series is drawn: only its colour is used by the stand-in. */
public class XYSeriesRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, which is transparent, where AChartEngine's series renderers start blue.
	 */
	private int mColor;
	private PointStyle mPointStyle;
	private boolean mFillPoints;
	private boolean mDisplayChartValues;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}
}
