// A stand-in for the wheel widget library (kankan.wheel.widget): the items of a WheelView, each
// shown with the item layout set by setItemResource() and its text view set by setItemTextResource().
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> {

	private final Context context;
	private final T[] items;
	private int itemResourceId;
	private int itemTextResourceId;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Sets the item layout; 0 shows each item in a plain TextView.
	 */
	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	/**
	 * Sets the id of the item layout's text view; 0 means the layout is the text view.
	 */
	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		T item = items[index];
		return item == null ? "" : item.toString();
	}

	/**
	 * An index out of range throws here, unlike the real adapter, which gives null.
	 */
	public View getItem(int index, ViewGroup parent) {
		View view;
		if (itemResourceId == 0) {
			view = new TextView(context);
		} else {
			view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
		}
		View text = itemTextResourceId == 0 ? view : view.findViewById(itemTextResourceId);
		if (text instanceof TextView) {
			((TextView) text).setText(getItemText(index));
		}
		return view;
	}
}
