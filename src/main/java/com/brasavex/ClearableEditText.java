/*
 * An EditText that shows a clear icon on the right while it is focused and not empty, and empties
 * itself when that icon is tapped. It registers itself as its own touch and focus listener and
 * gets text changes through TextChangeWatcher. The public listener setters are overridden to store
 * outside listeners, which it calls after its own handling, and an OnClearListener is told after
 * each clear.
 */
package com.brasavex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearableEditText extends EditText implements View.OnFocusChangeListener, View.OnTouchListener, TextChangeWatcher.TextChangeListener {

	private Drawable clearIcon;
	private OnClearListener clearListener;
	private View.OnFocusChangeListener focusListener;
	private View.OnTouchListener touchListener;
	
	public interface OnClearListener {
		void onClear();
	}
	
	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}
	
	private void init() {
		// Index 2 is the right-hand drawable; one set in the layout becomes the clear icon,
		// otherwise a system icon is used.
		clearIcon = getCompoundDrawables()[2];
		if (clearIcon == null)
			clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
		// setCompoundDrawables draws nothing for a drawable without bounds, so they are set here
		// once.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		setClearIconVisible(false);
		// Calls super because this class's overrides only store the caller's listener and would
		// never register this view.
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
		addTextChangedListener(new TextChangeWatcher(this,this));
	}
	
	@Override
	public void onTextValue(EditText editText, String text) {
		if (isFocused()) {
			setClearIconVisible(!text.toString().equalsIgnoreCase(""));
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			setClearIconVisible(getText().toString().equalsIgnoreCase("") ? false : true);
		} else {
		    setClearIconVisible(false);
		}
		if (focusListener != null)
			focusListener.onFocusChange(view, hasFocus);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean handled = false;
		if (getCompoundDrawables()[2] != null) {
			// The tap counts as a clear when x lies within the icon's width of the right padding
			// edge, for example width 300, right padding 10 and icon 24 give x > 266.
			boolean clearClicked = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
			if (clearClicked) {
				// Only ACTION_UP clears, but down and move events in the icon zone are consumed
				// too, so the outer listener never sees them.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setText("");
					if (clearListener != null)
						clearListener.onClear();
				}
				handled = true;
			} else {
				if (touchListener != null)
					handled = touchListener.onTouch(view, event);
			}
		} else if (touchListener != null) {
			handled = touchListener.onTouch(view, event);
		}
		return handled;
	}

	
	protected void setClearIconVisible(boolean visible) {
		Drawable rightIcon = visible ? clearIcon : null;
		setCompoundDrawables(getCompoundDrawables()[0], 
				             getCompoundDrawables()[1],
				             rightIcon, 
				             getCompoundDrawables()[3]);
	}
	
	public void setListener(OnClearListener listener) {
		this.clearListener = listener;
	}

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
    	this.focusListener = listener;
    }
    
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
    	this.touchListener = listener;
    }
}
