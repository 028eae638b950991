/*
 * STAND-IN for the AChartEngine charting library, which no registry serves: only the members the
 * real-time plot and the logged-data plot call. See GraphicalView for what it draws.
 */
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The axis ranges (NaN where not set: the data's range is used), margins and switches. */
public class XYMultipleSeriesRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private String mYTitle = "";
	private boolean mZoomButtonsVisible;
	private boolean mClickEnabled;
	/**
	 * Panning starts off here, where AChartEngine's renderer has it on by default.
	 */
	private boolean mPanX, mPanY;
	private int[] mMargins = { 20, 30, 10, 20 };
	/**
	 * Unset bounds are NaN here, where AChartEngine marks them with MathHelper.NULL_VALUE.
	 */
	private double mXMin = Double.NaN, mXMax = Double.NaN, mYMin = Double.NaN, mYMax = Double.NaN;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public List<XYSeriesRenderer> getSeriesRenderers() {
		return mRenderers;
	}

	public String getYTitle() {
		return mYTitle;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public boolean isZoomButtonsVisible() {
		return mZoomButtonsVisible;
	}

	public void setZoomButtonsVisible(boolean visible) {
		mZoomButtonsVisible = visible;
	}

	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	public boolean isPanEnabled() {
		return mPanX || mPanY;
	}

	public void setPanEnabled(boolean x, boolean y) {
		mPanX = x;
		mPanY = y;
	}

	public boolean isPanXEnabled() {
		return mPanX;
	}

	public boolean isPanYEnabled() {
		return mPanY;
	}

	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public double getXAxisMin() {
		return mXMin;
	}

	public void setXAxisMin(double min) {
		mXMin = min;
	}

	public double getXAxisMax() {
		return mXMax;
	}

	public void setXAxisMax(double max) {
		mXMax = max;
	}

	public double getYAxisMin() {
		return mYMin;
	}

	public void setYAxisMin(double min) {
		mYMin = min;
	}

	public double getYAxisMax() {
		return mYMax;
	}

	public void setYAxisMax(double max) {
		mYMax = max;
	}
}
