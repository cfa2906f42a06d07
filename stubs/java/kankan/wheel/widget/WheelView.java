// A stand-in for the wheel widget library (kankan.wheel.widget): a scrolling column of the
// adapter's items instead of a wheel; a tap on an item makes it the current one.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends ScrollView {

	private static final int HIGHLIGHT = 0x40808080;

	private final LinearLayout items;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private int currentItem = 0;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		items = new LinearLayout(context);
		items.setOrientation(LinearLayout.VERTICAL);
		addView(items, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows one row per adapter item; the current item stays where it was if still in range.
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		items.removeAllViews();
		int count = adapter == null ? 0 : adapter.getItemsCount();
		for (int i = 0; i < count; i++) {
			final int index = i;
			View row = adapter.getItem(i, items);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			items.addView(row);
		}
		if (currentItem >= count) {
			currentItem = 0;
		}
		highlight();
	}

	/**
	 * Adds a changing listener.
	 */
	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes the item at index current and tells each listener the old and the new index; an
	 * index out of range is ignored.
	 */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= items.getChildCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		highlight();
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	private void highlight() {
		for (int i = 0; i < items.getChildCount(); i++) {
			View row = items.getChildAt(i);
			row.setSelected(i == currentItem);
			row.setBackgroundColor(i == currentItem ? HIGHLIGHT : Color.TRANSPARENT);
		}
	}
}
