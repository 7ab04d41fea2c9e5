// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), written for this project.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * A left-hand menu below the content. The behind view is pinned to the left edge with the behind
 * width; opening the menu moves the above (content) view right by that width. A horizontal swipe
 * opens or closes it, a tap on the visible part of the content closes it.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int ANIMATION_MS = 250;
	private static final int MARGIN_DP = 48;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mSlidingEnabled = true;
	private boolean mShowing;
	private int mBehindWidth;
	private ValueAnimator mAnimator;
	private VelocityTracker mVelocityTracker;
	private float mDownX, mDownY;
	private float mStartOffset;
	private boolean mTracking;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = Math.max(configuration.getScaledMinimumFlingVelocity(), (int) (400 * density));
		mBehindWidth = (int) (250 * density);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(mBehindWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Sets the view shown above (the activity's content). */
	public void setContent(View view) {
		mAbove.removeAllViews();
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			mAbove.addView(view, params != null ? params
					: new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** Sets the menu view shown below, on the left. */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		if (view != null) {
			mBehind.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Returns the holder frame that setContent fills, which stays the same across calls, whereas
	 * SlidingMenu returns the content view that was set.
	 */
	public FrameLayout getContent() {
		return mAbove;
	}

	/**
	 * Returns the holder frame that setMenu fills, whereas SlidingMenu returns the menu view that
	 * was set.
	 */
	public FrameLayout getMenu() {
		return mBehind;
	}

	public void setTouchModeAbove(int mode) {
		if (mode != TOUCHMODE_MARGIN && mode != TOUCHMODE_FULLSCREEN && mode != TOUCHMODE_NONE) {
			// Throws IllegalArgumentException here, where SlidingMenu throws IllegalStateException
			// for a mode other than the three constants.
			throw new IllegalArgumentException("TouchMode must be TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE");
		}
		mTouchModeAbove = mode;
	}

	public int getTouchModeAbove() {
		return mTouchModeAbove;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return mSlidingEnabled;
	}

	public void setBehindWidth(int width) {
		mBehindWidth = Math.max(0, width);
		ViewGroup.LayoutParams params = mBehind.getLayoutParams();
		params.width = mBehindWidth;
		mBehind.setLayoutParams(params);
		if (mAnimator == null && !mDragging) {
			setOffset(mShowing ? mBehindWidth : 0);
		}
	}

	public int getBehindWidth() {
		return mBehindWidth;
	}

	/** True from showMenu() until showContent(), whether or not the slide animation has finished. */
	public boolean isMenuShowing() {
		return mShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		settle(true, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		settle(false, animate);
	}

	public void toggle() {
		if (mShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void settle(boolean show, boolean animate) {
		mShowing = show;
		cancelAnimation();
		float target = show ? mBehindWidth : 0;
		float from = mAbove.getTranslationX();
		if (!animate || from == target || !isShown()) {
			setOffset(target);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(from, target);
		mAnimator.setDuration((long) (ANIMATION_MS * Math.min(1f, Math.abs(target - from) / Math.max(1, mBehindWidth))));
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
				if (animation.getAnimatedFraction() >= 1f) {
					mAnimator = null;
				}
			}
		});
		mAnimator.start();
	}

	private void cancelAnimation() {
		if (mAnimator != null) {
			ValueAnimator animator = mAnimator;
			mAnimator = null;
			animator.cancel();
		}
	}

	private void setOffset(float offset) {
		mAbove.setTranslationX(offset);
		mBehind.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/** Whether a drag starting at x and moving by dx may move the content. */
	private boolean canStartDrag(float x, float dx) {
		if (mShowing) {
			return dx < 0;
		}
		if (!mSlidingEnabled || dx <= 0) {
			return false;
		}
		if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		return mTouchModeAbove == TOUCHMODE_MARGIN && x <= MARGIN_DP * getResources().getDisplayMetrics().density;
	}

	private boolean onContent(float x) {
		return x >= mAbove.getTranslationX();
	}

	private boolean checkDragStart(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && canStartDrag(mDownX, dx)) {
			mDragging = true;
			cancelAnimation();
			mStartOffset = mAbove.getTranslationX();
			mDownX = ev.getX();
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return mDragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled && !mShowing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			// While the menu is open a touch on the content belongs to the menu (tap closes it).
			return mShowing && onContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			if (!mTracking) {
				return false;
			}
			trackVelocity(ev);
			return checkDragStart(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopTracking();
			return false;
		default:
			return mDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mSlidingEnabled && !mShowing) {
				return false;
			}
			startTracking(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mTracking) {
				return false;
			}
			trackVelocity(ev);
			if (mDragging || checkDragStart(ev)) {
				float offset = mStartOffset + ev.getX() - mDownX;
				setOffset(Math.max(0, Math.min(mBehindWidth, offset)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mTracking) {
				return false;
			}
			trackVelocity(ev);
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				boolean open;
				if (Math.abs(velocity) >= mMinFlingVelocity) {
					open = velocity > 0;
				} else {
					open = mAbove.getTranslationX() > mBehindWidth / 2f;
				}
				mDragging = false;
				settle(open, true);
			} else if (mShowing && onContent(ev.getX())) {
				showContent();
			}
			stopTracking();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				settle(mShowing, true);
			}
			stopTracking();
			return true;
		default:
			return mTracking;
		}
	}

	private void startTracking(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mTracking = true;
		mDragging = false;
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker != null) {
			mVelocityTracker.addMovement(ev);
		}
	}

	private void stopTracking() {
		mTracking = false;
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
