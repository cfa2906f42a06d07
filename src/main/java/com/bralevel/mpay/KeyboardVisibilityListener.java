/*
 * Detects whether the soft keyboard is open by comparing the root view's height with the window's
 * visible frame on every global layout pass. It reports only changes of state: a hidden-to-shown
 * change sends the height difference, and a shown-to-hidden change sends a hidden event. Events go
 * to a static list of listeners, which every instance shares. A listener is added with addListener
 * and taken off with removeListener, and null entries are skipped.
 */
package com.bralevel.mpay;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public interface KeyboardListener {
		void onKeyboardShown(int keyboardHeight);

		void onKeyboardHidden();
	}

	private final View rootView;
	private boolean keyboardVisible = false;
	private int keyboardHeight = 0;
	/**
	 * Static and only ever raised, so it keeps the largest value passed to updateMaxKeyboardHeight
	 * by any instance.
	 */
	static int maxKeyboardHeight;
	/**
	 * Shared by all instances, so each listener hears events from every root view, until it is
	 * removed.
	 */
	private final static List<KeyboardListener> listeners = new LinkedList<KeyboardVisibilityListener.KeyboardListener>();

	/**
	 * Starts in the hidden state and raises the shared maximum to at least 300.
	 */
	public KeyboardVisibilityListener(final View rootView) {
		this(rootView, false);

		updateMaxKeyboardHeight(300);
	}

	/**
	 * Registers itself on the view tree observer at once, so layout passes start arriving as soon
	 * as it is constructed.
	 */
	public KeyboardVisibilityListener(final View rootView, boolean visible) {
		this.rootView = rootView;
		keyboardVisible = visible;
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	private void notifyKeyboardHidden() {
		for (KeyboardListener listener : listeners) {
			if (listener != null) {
				listener.onKeyboardHidden();
			}
		}
	}

	private void updateMaxKeyboardHeight(int keyboardHeight) {
		if (maxKeyboardHeight < keyboardHeight) {
			maxKeyboardHeight = keyboardHeight;
		}
		Log.e("AWS", "KeyboardSize : " + maxKeyboardHeight);
	}

	/**
	 * start listening to keyboard visibility changes
	 */
	public static void addListener(KeyboardListener listener) {
		listeners.add(listener);
	}

	/**
	 * stop listening, when the listener's screen is destroyed
	 */
	public static void removeListener(KeyboardListener listener) {
		listeners.remove(listener);
	}

	private void notifyKeyboardShown(int keyboardHeight) {
		this.keyboardHeight = keyboardHeight;
		for (KeyboardListener listener : listeners) {
			if (listener != null) {
				listener.onKeyboardShown(keyboardHeight);
			}
		}
	}

	@Override
	public void onGlobalLayout() {
		Log.e("AWS", "onGlobalLayout start");

		final Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		final int screenHeight = rootView.getRootView().getHeight();
		final int heightDifference = screenHeight - (r.bottom - r.top);

		// The difference is what the visible frame loses from the root height. With a 1920 root
		// and a frame from 63 to 1100, the difference is 883, which is over 100, so the keyboard
		// counts as shown. A frame from 63 to 1920 gives 63, which counts as hidden. Repeated
		// passes in the same state only log.
		if (!keyboardVisible && heightDifference > 100) {
			keyboardVisible = true;
			Log.e("AWS", "onGlobalLayout  heightDiff>100");

			notifyKeyboardShown(heightDifference);

		} else if (keyboardVisible && heightDifference <= 100) {
			Log.e("AWS", "onGlobalLayout  heightDiff<100");
			keyboardVisible = false;
			notifyKeyboardHidden();
		} else {
			Log.e("AWS", "onGlobalLayout heightDiff : " + heightDifference);
		}
	}
}
