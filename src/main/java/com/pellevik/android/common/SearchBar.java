/*
 * Search field compound view: it wires the inflated EditText and clear ImageButton to itself as
 * click, focus, text and editor-action listener, and keeps its own hasFocus flag that drives the
 * cursor, the keyboard, the input's position and the external focus listener. Every text edit
 * restarts a debounced background wait which, if no newer edit replaces it, calls the
 * SearchBarListener on the UI thread through MainActivity. Clicks, platform focus events and the
 * IME search action all go through focus() and unfocus(), the only places that change the flag.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;

public class SearchBar extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener,
		TextWatcher, TextView.OnEditorActionListener {

	/**
	 * Debounce delay in milliseconds between the last edit and the search callback.
	 */
	private static final long WAIT_TIME = 750;

	private ImageButton clearButton;
	private EditText searchInput;
	/**
	 * Latest debounce thread; each edit replaces it, so normally only the newest one reaches
	 * performSearch.
	 */
	private Thread searchThread;
	private OnFocusChangeListener focusListener;
	/**
	 * The bar's own focus state, set only by focus() and unfocus(); it can differ from the
	 * EditText's platform focus.
	 */
	private boolean hasFocus;
	private SearchBarListener listener;

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Taps on the bar outside the input also reach onClick and focus it.
		setOnClickListener(this);
	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		// The inflated layout must contain children with ids search and clear; a missing one
		// leaves a null that fails on the next call.
		searchInput = (EditText) findViewById(R.id.search);
		// The cursor stays hidden until focus() shows it.
		searchInput.setCursorVisible(false);
		searchInput.setMaxLines(1);
		searchInput.addTextChangedListener(this);
		searchInput.setOnFocusChangeListener(this);
		setOnFocusChangeListener(this);
		searchInput.setOnClickListener(this);
		searchInput.setOnEditorActionListener(this);
		clearButton = (ImageButton) findViewById(R.id.clear);
		clearButton.setOnClickListener(this);
		// Starts centered, matching the initial unfocused state.
		setHint("Search");
		centerSearchInput(false);
	}

	@Override
	public void onClick(View view) {

		// A tap on the bar or input only focuses; when the bar is already focused the tap is
		// ignored here.
		if (view == this || view == searchInput) {
			if (!hasFocus) {
				focus();
			}
		} else if (view == clearButton) {
			// Clearing fires the text watcher, which hides this button and, when a listener is
			// set, schedules a search with the empty string.
			searchInput.getText().clear();
		}
	}

	public void setHint(String hint) {

		searchInput.setHint(hint);
	}

	public String getText() {

		return searchInput.getText().toString();
	}

	public void centerSearchInput(boolean animate) {

		// TODO Animate
		LayoutParams searchInputParams = (LayoutParams) searchInput.getLayoutParams();
		searchInputParams.leftMargin = 0;
		searchInputParams.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
		searchInput.setLayoutParams(searchInputParams);
	}

	public void decenterSearchInput(boolean animate) {

		// TODO Animate
		LayoutParams searchInputParams = (LayoutParams) searchInput.getLayoutParams();
		// A fixed 8 pixel left margin, and removing CENTER_IN_PARENT (value 0), puts the input at
		// the left while focused.
		searchInputParams.leftMargin = 8;
		searchInputParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		searchInput.setLayoutParams(searchInputParams);
	}

	public void setOnSearchFocusChangeListener(OnFocusChangeListener focusListener) {

		this.focusListener = focusListener;
	}

	public void setListener(SearchBarListener listener) {

		this.listener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// The clear button shows only while there is text, so deleting the last character hides
		// it.
		if (s.length() > 0) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			clearButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

		// With no listener no thread starts; a listener set later only sees edits made after it.
		if (listener != null) {
			// Interrupting a thread still in its sleep makes it throw and skip its search; a
			// thread already past the sleep still posts its search.
			if (searchThread != null && !searchThread.isInterrupted()) {
				searchThread.interrupt();
			}
			searchThread = new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						// Typing a, then b 300 ms later, interrupts the first thread at 300 ms,
						// and only the second reaches performSearch, about 750 ms after the b.
						Thread.sleep(WAIT_TIME);
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {

								performSearch();
							}
						});
					} catch (InterruptedException e) {
						// Interruption is the normal cancel path, so the thread ends here without
						// searching.
						DebugUtil.logError(e);
					}
				}
			});
			searchThread.start();
		}
	}

	public void unfocus() {

		unfocus(false);
	}

	public void unfocus(boolean forceUnfocus) {

		// Calls made while already unfocused do nothing, so the focus listener hears each change
		// once.
		if (hasFocus) {
			hasFocus = false;
			searchInput.setCursorVisible(false);
			// A forced unfocus clears the text first, which also schedules an empty search through
			// afterTextChanged.
			if (forceUnfocus) {
				searchInput.getText().clear();
			}
			// The input recenters only when empty; with text it stays at the left.
			if (searchInput.getText().length() == 0) {
				centerSearchInput(true);
			}
			if (focusListener != null) {
				focusListener.onFocusChange(this, false);
			}
			hideKeyboard(searchInput);
		}
	}

	public void focus() {

		if (!hasFocus) {
			hasFocus = true;
			searchInput.setCursorVisible(true);
			// hasFocus is already true here, so the onFocusChange this triggers does not re-enter
			// focus().
			searchInput.requestFocus();
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
			decenterSearchInput(true);
			if (focusListener != null) {
				focusListener.onFocusChange(this, true);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// The parameter is v's platform focus and the field is the bar's own. Input focus gained
		// while the bar is unfocused goes through focus(); any focus loss only hides the keyboard
		// and leaves the bar's state as it was.
		if (v == searchInput && hasFocus && !this.hasFocus) {
			focus();
		} else if (!hasFocus) {
			hideKeyboard(searchInput);
		}
	}

	public void hideKeyboard(View view) {

		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// The IME search key only unfocuses and consumes the event; the search itself comes from
		// the debounce started by the last edit. Other actions return false and get default
		// handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			unfocus();
			return true;
		}
		return false;
	}

	private void performSearch() {

		// Reads the text when the delay ends, so the term is whatever the field holds then.
		if (listener != null) {
			listener.onSearch(searchInput.getText().toString());
		}
	}

	public interface SearchBarListener {
		void onSearch(String searchTerm);
	}
}
