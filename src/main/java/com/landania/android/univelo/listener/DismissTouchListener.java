/*
 * Lets a ListView row be dragged sideways and dismissed. onTouch records the row under a down
 * event, moves and fades it once the drag passes the slop, and on up either runs dismiss or
 * animates the row back. dismiss slides the row out and shrinks its height, then calls onDismiss
 * and restores the row's translation, alpha and height. The listener from makeScrollListener sets
 * the shared paused flag, which blocks new swipes while the list is touch-scrolled. A velocity
 * tracker exists only from an accepted down until the matching up or cancel, and every other case
 * checks for it.
 */
package com.landania.android.univelo.listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener letting a list row be swiped sideways out of the list
 * 
 * - The row follows the finger once the move passes the touch slop
 * - Past half the row's width, or flung, the row slides out, collapses, and the callbacks are notified
 * - Otherwise the row slides back
 *
 */
@SuppressLint("NewApi")
public class DismissTouchListener implements View.OnTouchListener {
	
	/**
	 * Callbacks asked whether a row can be dismissed, and notified once it is
	 *
	 */
	public interface DismissCallbacks {
		/**
		 * Asked on each accepted down event; returning false leaves the row to the list's normal
		 * touch handling.
		 */
		public boolean canDismiss(int position);
		/**
		 * Gets a one-element array with the position captured at down, after the collapse; if the
		 * item is not removed there, the restored row shows again.
		 */
		public void onDismiss(ListView listView, int[] positions);
	}
	
	private ListView listView;
	private DismissCallbacks callbacks;
	private int slop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private long animationTime;
	
	private boolean paused;
	private View downView;
	private int downPosition;
	private float downX;
	private boolean swiping;
	private VelocityTracker velocityTracker;
	
	public DismissTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		
		ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
		slop = configuration.getScaledTouchSlop();
		// The platform minimum fling speed is multiplied by 16, so only a fast flick counts as a
		// fling, and a slower release must pass half the row width.
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}
	
	/**
	 * @return A scroll listener pausing the swipes while the list scrolls
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only touch scrolling pauses swipes; the fling and idle states both clear the
				// flag.
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (paused) {
					// Returning false on down lets the list keep handling the touch, so taps and
					// scrolling work until a swipe starts.
					return false;
				}
				int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
				if (position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
					// pointToPosition gives an adapter position, and subtracting the first visible
					// position turns it into a child index: position 7 with 5 first visible is
					// child 2.
					downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
					downPosition = position;
					downX = event.getRawX();
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
				}
				return false;
				
			case MotionEvent.ACTION_MOVE:
				// No tracker means the down was refused while paused or did not land on a
				// dismissible row.
				if (velocityTracker == null || paused) {
					break;
				}
				velocityTracker.addMovement(event);
				// Raw screen coordinates keep the row's own translation from changing the measured
				// delta.
				float deltaX = event.getRawX() - downX;
				if (!swiping && Math.abs(deltaX) > slop) {
					swiping = true;
					// Stops the list from taking the gesture over as a vertical scroll.
					listView.requestDisallowInterceptTouchEvent(true);
					// Cancel the list's own handling of the touch, so the row is neither pressed nor clicked
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
				if (swiping) {
					downView.setTranslationX(deltaX);
					// Alpha falls linearly with distance: on a 400 px row, a 100 px drag gives
					// 0.75, and a drag of the full width or more gives 0.
					downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / downView.getWidth()));
					return true;
				}
				break;
				
			case MotionEvent.ACTION_UP:
				if (velocityTracker == null) {
					break;
				}
				float upDeltaX = event.getRawX() - downX;
				velocityTracker.addMovement(event);
				// A unit of 1000 gives pixels per second, the unit of the configuration's fling
				// limits.
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				// A fling also needs the release velocity to point the same way as the drag, so
				// flicking back toward the start does not dismiss.
				boolean fling = swiping && Math.abs(velocityX) >= minFlingVelocity
						&& Math.abs(velocityX) <= maxFlingVelocity && (velocityX > 0) == (upDeltaX > 0);
				// Half the width uses integer division: on a 401 px row, a drag of more than 200
				// px dismisses.
				if (swiping && (Math.abs(upDeltaX) > downView.getWidth() / 2 || fling)) {
					dismiss(downView, downPosition, upDeltaX > 0);
				} else if (swiping) {
					downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
				}
				// Read before reset clears swiping.
				boolean handled = swiping;
				reset();
				return handled;
				
			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker == null) {
					break;
				}
				if (swiping) {
					downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
				}
				reset();
				// A cancel only ever restores the row and never dismisses it.
				break;
		}
		return false;
	}
	
	/**
	 * Each caller reaches this only with a tracker present, since the tracker is recycled here.
	 */
	private void reset() {
		velocityTracker.recycle();
		velocityTracker = null;
		downView = null;
		swiping = false;
	}
	
	/**
	 * Slide the row out, collapse it, then notify the callbacks and restore the row for its reuse
	 * 
	 */
	private void dismiss(final View view, final int position, boolean right) {
		// Slides by the full width in the direction of the drag.
		view.animate().translationX(right ? view.getWidth() : -view.getWidth()).alpha(0).setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {
					
					@Override
					public void onAnimationEnd(Animator animation) {
						final ViewGroup.LayoutParams params = view.getLayoutParams();
						final int height = view.getHeight();
						// Animates the row's layout height from its measured height down to 1 px
						// and applies the params on each frame.
						ValueAnimator collapse = ValueAnimator.ofInt(height, 1).setDuration(animationTime);
						collapse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							
							@Override
							public void onAnimationUpdate(ValueAnimator valueAnimator) {
								params.height = (Integer) valueAnimator.getAnimatedValue();
								view.setLayoutParams(params);
							}
						});
						collapse.addListener(new AnimatorListenerAdapter() {
							
							@Override
							public void onAnimationEnd(Animator animation) {
								// The callbacks run while the row is still collapsed and
								// transparent, so the adapter change happens before the row is
								// restored.
								callbacks.onDismiss(listView, new int[] { position });
								view.setAlpha(1f);
								view.setTranslationX(0);
								// List rows are reused, so without this a recycled view would stay
								// 1 px high, shifted and invisible.
								params.height = height;
								view.setLayoutParams(params);
							}
						});
						collapse.start();
					}
				});
	}
}
