package com.commonsware.cwac.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.evverel.R;

/*
 * Small working replacement of CommonsWare's cwac-touchlist TouchListView, as Evverel's fork uses
 * it: an ExpandableListView whose rows are moved by dragging their grabber view (the "grabber"
 * attribute, default @id/grabber). While dragging, a picture of the row follows the finger,
 * DragListener.drag(from, to) is told of each new position and, when the finger is lifted,
 * DropListener.drop(from, to) gets the flat list positions. Rows without a visible grabber
 * (e.g. child rows) are not dragged.
 */
public class TouchListView extends ExpandableListView {

	private DragListener mDragListener;
	private DropListener mDropListener;
	private int mGrabberId;

	private int mSrcPos = INVALID_POSITION;
	private int mDragPos;
	private int mDragY;
	private int mDragPointOffset;
	private Bitmap mDragBitmap;
	private Paint mDragPaint = new Paint();

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, R.id.grabber);
		a.recycle();
		mDragPaint.setAlpha(180);
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if ((mDragListener != null || mDropListener != null) && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				View item = getChildAt(pos - getFirstVisiblePosition());
				if (item != null && isOnGrabber(item, x - item.getLeft(), y - item.getTop())) {
					startDrag(item, pos, y);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/*
	 * Whether the point (relative to the row) falls on the row's visible grabber
	 */
	private boolean isOnGrabber(View item, int x, int y) {
		View grabber = item.findViewById(mGrabberId);
		if (grabber == null || !grabber.isShown())
			return false;
		int left = 0;
		int top = 0;
		View v = grabber;
		while (v != item) {
			left += v.getLeft();
			top += v.getTop();
			v = (View) v.getParent();
		}
		return x >= left && x < left + grabber.getWidth() && y >= top && y < top + grabber.getHeight();
	}

	private void startDrag(View item, int pos, int y) {
		mSrcPos = pos;
		mDragPos = pos;
		mDragY = y;
		mDragPointOffset = y - item.getTop();
		if (item.getWidth() > 0 && item.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
			item.draw(new Canvas(mDragBitmap));
		}
		invalidate();
	}

	private void stopDrag() {
		mSrcPos = INVALID_POSITION;
		mDragBitmap = null;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mSrcPos == INVALID_POSITION)
			return super.onTouchEvent(ev);

		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragY = (int) ev.getY();
				int pos = pointToPosition((int) ev.getX(), mDragY);
				if (pos != INVALID_POSITION && pos != mDragPos) {
					if (mDragListener != null)
						mDragListener.drag(mDragPos, pos);
					mDragPos = pos;
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				int from = mSrcPos;
				int to = mDragPos;
				stopDrag();
				if (mDropListener != null)
					mDropListener.drop(from, to);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null)
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragPointOffset, mDragPaint);
	}

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}
}
