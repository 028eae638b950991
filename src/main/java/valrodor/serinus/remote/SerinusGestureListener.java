package valrodor.serinus.remote;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns horizontal flings into four swipe callbacks: the direction of the fling and the half of
 * the screen (by the width set with setWidth) where it started.
 */
public abstract class SerinusGestureListener extends GestureDetector.SimpleOnGestureListener {

	// A fling shorter than this, or more vertical than horizontal, is not a swipe.
	private static final int SWIPE_MIN_DISTANCE = 60;

	private int mWidth;
	private int mHeight;

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(e2.getY() - e1.getY()))
			return false;
		boolean onLeft = e1.getX() < mWidth / 2f;
		if (dx > 0) {
			if (onLeft)
				onSwipeLeftToRightOnLeftScreen();
			else
				onSwipeLeftToRightOnRightScreen();
		} else {
			if (onLeft)
				onSwipeRightToLeftOnLeftScreen();
			else
				onSwipeRightToLeftOnRightScreen();
		}
		return true;
	}

	public abstract void onSwipeLeftToRightOnLeftScreen();

	public abstract void onSwipeRightToLeftOnLeftScreen();

	public abstract void onSwipeLeftToRightOnRightScreen();

	public abstract void onSwipeRightToLeftOnRightScreen();
}
