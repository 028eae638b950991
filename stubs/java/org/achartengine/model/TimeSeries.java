/*
 * STAND-IN for the AChartEngine charting library, which no registry serves: only the members the
 * real-time plot and the logged-data plot call. See GraphicalView for what it draws.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A titled series of points whose x is a time in milliseconds. */
public class TimeSeries implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mTitle;
	private final List<double[]> mPoints = new ArrayList<double[]>();

	public TimeSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public synchronized void add(Date x, double y) {
		// Points stay in the order they are added, where AChartEngine's series keeps them ordered
		// by x.
		mPoints.add(new double[] { x.getTime(), y });
	}

	public synchronized void clear() {
		mPoints.clear();
	}

	public synchronized int getItemCount() {
		return mPoints.size();
	}

	public synchronized double getX(int index) {
		return mPoints.get(index)[0];
	}

	public synchronized double getY(int index) {
		return mPoints.get(index)[1];
	}

	public synchronized double getMinX() {
		double min = Double.MAX_VALUE;
		for (double[] p : mPoints)
			min = Math.min(min, p[0]);
		return min;
	}

	public synchronized double getMaxX() {
		double max = -Double.MAX_VALUE;
		for (double[] p : mPoints)
			max = Math.max(max, p[0]);
		return max;
	}
}
