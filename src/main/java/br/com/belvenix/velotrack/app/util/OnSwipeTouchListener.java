/*
 * Passes every touch event to a GestureDetector and calls onSwipeBottom when a fling passes the
 * test below. The hook does nothing here, so subclasses override it.
 */
package br.com.belvenix.velotrack.app.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeBottom for a downward fling that is longer than it is wide.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is what makes the detector go on to report the fling.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// Example: a fling from y=200 to y=350, drifting 40 in x at 500 px/s downward,
				// passes, since 150 > 100, 150 > 40 and 500 > 100. An upward fling has a negative
				// diffY and fails.
				if (diffY > SWIPE_DISTANCE && Math.abs(diffY) > Math.abs(diffX) && velocityY > SWIPE_VELOCITY) {
					onSwipeBottom();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeBottom() {
	}
}
