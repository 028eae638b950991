/*
 * STAND-IN for the AChartEngine charting library, which no registry serves: only the members the
 * real-time plot and the logged-data plot call. See GraphicalView for what it draws.
 */
package org.achartengine.tools;

/** A zoom in or out by a factor. */
public class ZoomEvent {
	private final boolean mZoomIn;
	private final float mZoomRate;

	public ZoomEvent(boolean zoomIn, float zoomRate) {
		mZoomIn = zoomIn;
		mZoomRate = zoomRate;
	}

	public boolean isZoomIn() {
		return mZoomIn;
	}

	public float getZoomRate() {
		return mZoomRate;
	}
}
