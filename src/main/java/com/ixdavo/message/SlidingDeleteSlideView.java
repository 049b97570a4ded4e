package com.ixdavo.message;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdavo.ihome.R;

/**
 * One list row: the row's own view on the left, a Delete button (the holder) hidden on its
 * right. Sliding the row left scrolls the holder into view.
 */
public class SlidingDeleteSlideView extends LinearLayout {
	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START = 1;
	public static final int SLIDE_STATUS_ON = 2;

	public interface OnSlideListener {
		public void onSlide(View view, int status);
	}

	private LinearLayout mViewContent;
	private int mHolderWidth;
	private int mLastX;
	private boolean mSliding;
	private OnSlideListener mOnSlideListener;

	public SlidingDeleteSlideView(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		View.inflate(context, R.layout.message_slide_view_merge, this);
		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		// The holder has a fixed width in the layout: that is how far the row slides.
		mHolderWidth = findViewById(R.id.holder).getLayoutParams().width;
	}

	public void setContentView(View view) {
		mViewContent.addView(view);
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	/** Closes the row. */
	public void shrink() {
		if (getScrollX() != 0) {
			scrollTo(0, 0);
		}
	}

	/** Touch events the list hands over once it sees a horizontal slide on this row. */
	public void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = x;
			mSliding = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mSliding) {
				mSliding = true;
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, SLIDE_STATUS_START);
				}
			}
			int scrollX = getScrollX() + mLastX - x;
			if (scrollX < 0) {
				scrollX = 0;
			} else if (scrollX > mHolderWidth) {
				scrollX = mHolderWidth;
			}
			scrollTo(scrollX, 0);
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Past half the holder it opens fully, else it closes.
			int status;
			if (getScrollX() > mHolderWidth / 2) {
				scrollTo(mHolderWidth, 0);
				status = SLIDE_STATUS_ON;
			} else {
				scrollTo(0, 0);
				status = SLIDE_STATUS_OFF;
			}
			mSliding = false;
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, status);
			}
			break;
		}
	}
}
