package com.master.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.master.R;

/**
 * Holds a left menu, a right menu and a centre page that covers them. Dragging the centre page
 * right uncovers the left menu, dragging it left uncovers the right menu. Let go past half of the
 * menu's width, the menu settles open; short of that, the centre page springs back.
 *
 * The layout is the OnTouchListener of the centre page and of the views on it that take touches:
 * a touch that is no sideways drag is left to the view, so clicks and long presses still work.
 */
public class BidirSlidingLayout extends RelativeLayout implements View.OnTouchListener {

	private static final int SETTLE_DURATION_MS = 200;

	private View mLeftMenu;
	private View mRightMenu;
	private View mContent;
	private int mTouchSlop;
	private float mDownX, mDownY;
	private float mDownTranslation;
	private boolean mDragging;
	private ValueAnimator mAnimator;

	public BidirSlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movement within this many pixels of the down still counts as a tap.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated children must carry these three ids. Every method below uses them without a
		// null check.
		mLeftMenu = findViewById(R.id.left_menu);
		mRightMenu = findViewById(R.id.right_menu);
		mContent = findViewById(R.id.content);
	}

	/** Lets drags on the centre page move it. */
	public void setScrollEvent(View contentView) {
		contentView.setOnTouchListener(this);
	}

	public void scrollToRightMenu() {
		settleTo(-mRightMenu.getWidth());
	}

	public void scrollToContentFromLeftMenu() {
		settleTo(0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch during a settle stops it, so the drag starts from where the page is now.
			if (mAnimator != null) {
				mAnimator.cancel();
			}
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mDownTranslation = mContent.getTranslationX();
			mDragging = false;
			// Returning false lets the view see the down, so the touch can still become a click or
			// long press.
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - mDownX;
			float dy = event.getRawY() - mDownY;
			// Raw screen coordinates are used because the page's own coordinates shift as it
			// moves. Only a mostly sideways move past the slop becomes a drag; vertical moves stay
			// with the view.
			if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
				// From here on the touch is a drag: the view gets no click or long press.
				mDragging = true;
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				// The cancel clears the view's pressed state and any pending long press.
				v.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mDragging) {
				// Relative to the offset at the down, so a drag that starts with a menu open
				// continues from there.
				moveContentTo(mDownTranslation + dx);
			}
			return mDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				float offset = mContent.getTranslationX();
				// Example: a 300 px left menu released at 160 settles open at 300; released at 140
				// it springs back to 0.
				if (offset > mLeftMenu.getWidth() / 2f) {
					settleTo(mLeftMenu.getWidth());
				} else if (offset < -mRightMenu.getWidth() / 2f) {
					settleTo(-mRightMenu.getWidth());
				} else {
					settleTo(0);
				}
				return true;
			}
			return false;
		default:
			// Other actions are consumed only while dragging.
			return mDragging;
		}
	}

	private void settleTo(float offset) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// Starts from the current offset, so a settle that interrupts another continues without a
		// jump.
		mAnimator = ValueAnimator.ofFloat(mContent.getTranslationX(), offset);
		mAnimator.setDuration(SETTLE_DURATION_MS);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				moveContentTo((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	/** Moves the centre page by offset pixels, right for the left menu, left for the right one. */
	private void moveContentTo(float offset) {
		// Clamped so neither menu is uncovered past its own width.
		offset = Math.max(-mRightMenu.getWidth(), Math.min(mLeftMenu.getWidth(), offset));
		mContent.setTranslationX(offset);
		// Only the menu on the uncovered side is visible; at offset 0 both are hidden.
		mLeftMenu.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		mRightMenu.setVisibility(offset < 0 ? View.VISIBLE : View.INVISIBLE);
	}
}
