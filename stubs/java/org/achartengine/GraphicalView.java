/*
 * STAND-IN for the AChartEngine charting library, which no registry serves: only the members the
 * real-time plot and the logged-data plot call. This view draws each series as a line in its
 * renderer's colour within the axis ranges set (the data's range where none is set), with a
 * legend of the series titles; a drag pans it when panning is enabled, and when the zoom buttons
 * are made visible, taps on "+", "-" and "1:1" zoom in, out and reset, calling the listeners.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class GraphicalView extends View {
	private static final float ZOOM_RATE = 1.5f;
	private static final int BUTTON_SIZE = 48;
	private static final String[] BUTTONS = { "+", "-", "1:1" };
	private static final int DEFAULT_WIDTH = 800, DEFAULT_HEIGHT = 480;

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
	private final List<PanListener> mPanListeners = new ArrayList<PanListener>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mLastX, mLastY;
	private boolean mDragged;

	/**
	 * AChartEngine builds this view from a chart object; this stub takes the dataset and renderer
	 * directly and draws them itself.
	 */
	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	/**
	 * onButtons and onPinch are ignored here, so every listener gets every button zoom and reset;
	 * AChartEngine registers the listener with the buttons only when onButtons is set and with
	 * pinch zoom only when onPinch is set.
	 */
	public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
		mZoomListeners.add(listener);
	}

	public void addPanListener(PanListener listener) {
		mPanListeners.add(listener);
	}

	/** Redraws; callable from any thread. */
	public void repaint() {
		postInvalidate();
	}

	/** The chart drawn into a bitmap of the view's size. */
	public Bitmap toBitmap() {
		int w = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
		int h = getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawChart(new Canvas(bitmap), w, h);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawChart(canvas, getWidth(), getHeight());
	}

	/** xMin, xMax, yMin, yMax: the renderer's where set, else the data's. */
	private double[] ranges() {
		double[] r = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (TimeSeries s : mDataset.getSeries()) {
			for (int i = 0; i < s.getItemCount(); i++) {
				r[0] = Math.min(r[0], s.getX(i));
				r[1] = Math.max(r[1], s.getX(i));
				r[2] = Math.min(r[2], s.getY(i));
				r[3] = Math.max(r[3], s.getY(i));
			}
		}
		double[] set = { mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mRenderer.getYAxisMin(),
				mRenderer.getYAxisMax() };
		for (int i = 0; i < 4; i++) {
			if (!Double.isNaN(set[i]))
				r[i] = set[i];
			else if (Math.abs(r[i]) == Double.MAX_VALUE)
				r[i] = i % 2 == 0 ? 0 : 1;
		}
		if (r[1] <= r[0])
			r[1] = r[0] + 1;
		if (r[3] <= r[2])
			r[3] = r[2] + 1;
		return r;
	}

	private RectF plotArea(int w, int h) {
		int[] m = mRenderer.getMargins();
		return new RectF(m[1] + 40, m[0] + 60, w - m[3] - 10, h - m[2] - 30);
	}

	private void drawChart(Canvas canvas, int w, int h) {
		canvas.drawColor(Color.BLACK);
		RectF area = plotArea(w, h);
		double[] r = ranges();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawRect(area, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(14);
		canvas.drawText(String.valueOf((float) r[3]), 2, area.top + 14, mPaint);
		canvas.drawText(String.valueOf((float) r[2]), 2, area.bottom, mPaint);
		canvas.drawText(mRenderer.getYTitle(), 2, (area.top + area.bottom) / 2, mPaint);
		mPaint.setStrokeWidth(2);
		canvas.save();
		canvas.clipRect(area);
		List<TimeSeries> series = mDataset.getSeries();
		for (int s = 0; s < series.size() && s < mRenderer.getSeriesRenderers().size(); s++) {
			mPaint.setColor(mRenderer.getSeriesRenderers().get(s).getColor());
			TimeSeries ts = series.get(s);
			float px = 0, py = 0;
			for (int i = 0; i < ts.getItemCount(); i++) {
				float x = (float) (area.left + (ts.getX(i) - r[0]) / (r[1] - r[0]) * area.width());
				float y = (float) (area.bottom - (ts.getY(i) - r[2]) / (r[3] - r[2]) * area.height());
				if (i > 0)
					canvas.drawLine(px, py, x, y, mPaint);
				else
					canvas.drawCircle(x, y, 2, mPaint);
				px = x;
				py = y;
			}
		}
		canvas.restore();
		// the legend, one title to a column, each line of a title under the other
		for (int s = 0; s < series.size() && s < mRenderer.getSeriesRenderers().size(); s++) {
			mPaint.setColor(mRenderer.getSeriesRenderers().get(s).getColor());
			String[] lines = series.get(s).getTitle().split("\n");
			for (int l = 0; l < lines.length; l++)
				canvas.drawText(lines[l], 4 + s * (w / 4f), 18 + l * 18, mPaint);
		}
		if (mRenderer.isZoomButtonsVisible()) {
			for (int b = 0; b < BUTTONS.length; b++) {
				RectF button = buttonArea(b, w, h);
				mPaint.setColor(Color.DKGRAY);
				canvas.drawRect(button, mPaint);
				mPaint.setColor(Color.WHITE);
				canvas.drawText(BUTTONS[b], button.left + 10, button.centerY() + 5, mPaint);
			}
		}
	}

	private RectF buttonArea(int index, int w, int h) {
		float left = w - (BUTTONS.length - index) * (BUTTON_SIZE + 4);
		return new RectF(left, h - BUTTON_SIZE - 4, left + BUTTON_SIZE, h - 4);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mDragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mLastX, dy = event.getY() - mLastY;
			if (mRenderer.isPanEnabled() && (mDragged || Math.abs(dx) + Math.abs(dy) > 8)) {
				pan(dx, dy);
				mLastX = event.getX();
				mLastY = event.getY();
				mDragged = true;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragged && !tapButton(event.getX(), event.getY()))
				performClick();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void pan(float dx, float dy) {
		double[] r = ranges();
		RectF area = plotArea(getWidth(), getHeight());
		if (mRenderer.isPanXEnabled()) {
			double shift = -dx / Math.max(1, area.width()) * (r[1] - r[0]);
			mRenderer.setXAxisMin(r[0] + shift);
			mRenderer.setXAxisMax(r[1] + shift);
		}
		if (mRenderer.isPanYEnabled()) {
			double shift = dy / Math.max(1, area.height()) * (r[3] - r[2]);
			mRenderer.setYAxisMin(r[2] + shift);
			mRenderer.setYAxisMax(r[3] + shift);
		}
		for (PanListener l : mPanListeners)
			l.panApplied();
		invalidate();
	}

	private boolean tapButton(float x, float y) {
		if (!mRenderer.isZoomButtonsVisible())
			return false;
		for (int b = 0; b < BUTTONS.length; b++) {
			if (!buttonArea(b, getWidth(), getHeight()).contains(x, y))
				continue;
			if (b == 2) {
				// "1:1" here only calls zoomReset and leaves the axis ranges as they were, whereas
				// AChartEngine's fit zoom first refits the axes to the data.
				for (ZoomListener l : mZoomListeners)
					l.zoomReset();
			} else {
				zoom(b == 0);
			}
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * This stub zooms both axes without consulting the renderer's zoom-enabled settings, which
	 * AChartEngine's zoom tool respects for each axis.
	 */
	private void zoom(boolean in) {
		double[] r = ranges();
		double factor = in ? 1 / ZOOM_RATE : ZOOM_RATE;
		double cx = (r[0] + r[1]) / 2, cy = (r[2] + r[3]) / 2;
		double hx = (r[1] - r[0]) / 2 * factor, hy = (r[3] - r[2]) / 2 * factor;
		mRenderer.setXAxisMin(cx - hx);
		mRenderer.setXAxisMax(cx + hx);
		mRenderer.setYAxisMin(cy - hy);
		mRenderer.setYAxisMax(cy + hy);
		ZoomEvent event = new ZoomEvent(in, ZOOM_RATE);
		for (ZoomListener l : mZoomListeners)
			l.zoomApplied(event);
	}
}
