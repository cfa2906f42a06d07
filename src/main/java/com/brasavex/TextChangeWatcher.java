/*
 * Turns TextWatcher into a one-method listener: on each text change it passes the watched EditText
 * and its whole new text, and the before and after callbacks do nothing.
 */
package com.brasavex;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextChangeWatcher implements TextWatcher {

	public interface TextChangeListener {
		void onTextValue(EditText editText, String text);
	}
	
	private final EditText editText;
	private final TextChangeListener listener;
	
	
	public TextChangeWatcher(EditText editText, TextChangeListener listener) {
		this.editText = editText;
		this.listener = listener;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// s holds the whole text after the change, not just the changed range.
		listener.onTextValue(editText, s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		/* do nothing */
	}

	@Override
	public void afterTextChanged(Editable s) {
		/* do nothing */
	}
}
