package co.uk.zalvolia.fastdeliveryroute.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their handle (the left quarter of the row). Moving reports
 * onDrag; releasing over a row drops onto it, and releasing off the side of the list removes the
 * dragged row. Touches elsewhere act as on any list (click, long press).
 */
public class DragNDropListView extends ListView {
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;
	private boolean mDragMode = false;
	private int mStartPosition = INVALID_POSITION;
	private View mDragView;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartPosition = pointToPosition(x, y);
				if (x < getWidth() / 4 && mStartPosition != INVALID_POSITION) {
					mDragMode = true;
					mDragView = getChildAt(mStartPosition - getFirstVisiblePosition());
					if (mDragListener != null) mDragListener.onStartDrag(mDragView);
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragMode) {
					if (mDragListener != null) mDragListener.onDrag(x, y, this);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragMode) {
					mDragMode = false;
					if (mDragListener != null) mDragListener.onStopDrag(mDragView);
					if (x < 0 || x > getWidth()) {
						if (mRemoveListener != null) mRemoveListener.onRemove(mStartPosition);
					} else {
						int endPosition = pointToPosition(x, y);
						if (endPosition != INVALID_POSITION && mDropListener != null) {
							mDropListener.onDrop(mStartPosition, endPosition);
						}
					}
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
