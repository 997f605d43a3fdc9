/*
 * Touch listener that hands every event to a GestureDetector and reports mostly horizontal flings
 * through two empty methods that a subclass overrides.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a mostly horizontal fling into onSwipeLeft or onSwipeRight.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the gesture with this detector, so a later fling
				// can be seen.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null) return false;
				float dx = e2.getX() - e1.getX();
				// A fling counts only if it moved at least 100 pixels sideways, more sideways than
				// up or down, at 100 pixels a second or faster; for example dx 150, dy 40 at speed
				// 300 is a right swipe.
				if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(dx) < Math.abs(e2.getY() - e1.getY()) || Math.abs(velocityX) < SWIPE_VELOCITY) {
					return false;
				}
				if (dx > 0) {
					onSwipeRight();
				} else {
					onSwipeLeft();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}
}
