/*
 * Stand-in for android-wheel's WheelView, which no package registry serves: a text that shows the current
 * number and turns by a vertical drag, one item for each line height dragged; only what CountdownFragment calls.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends TextView {

	private NumericWheelAdapter adapter;
	private boolean cyclic;
	private int currentItem;
	private float lastY;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		setText(adapter.getItemText(currentItem));
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	/**
	 * Moves to an item: round past the ends when cyclic, else kept within them
	 */
	public void setCurrentItem(int index) {
		int count = adapter.getItemsCount();
		if (cyclic) {
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(index, count - 1));
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			setText(adapter.getItemText(index));
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// dragging up turns to the next numbers
			float lineHeight = Math.max(1, getLineHeight());
			int steps = (int) ((lastY - event.getY()) / lineHeight);
			if (steps != 0) {
				lastY -= steps * lineHeight;
				setCurrentItem(currentItem + steps);
			}
			break;
		}
		return true;
	}
}
