package org.tallemex.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import org.bikenatureguide.R;

/**
 * Auto complete text view with a clear button on the right. Touching the view
 * filters and shows the drop down; touching the clear button empties the text.
 */
public class BCGAutoCompleteTextView extends AutoCompleteTextView {
	/**
	 * When true, the next dismissDropDown call is swallowed and the flag resets.
	 */
	private boolean notDismissDropDown = false;
	private Drawable clearButton;

	/**
	 * When true, the next enoughToFilter call returns false and the flag resets.
	 */
	private boolean notFiltering = false;
	
	private BCGAutoCompleteClearListener clearListener;
	private Context context;

	public BCGAutoCompleteTextView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Every constructor stores the context; only this one installs the clear button and touch handling.
	 */
	public BCGAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public BCGAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	private void initView() {
		clearButton = getResources().getDrawable(R.drawable.clear_search_red);

		final BCGAutoCompleteTextView view = this;
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					performClick();
					// Index 2 of the compound drawables is the right one; the clear button only
					// counts while it is shown.
					if (view.getCompoundDrawables()[2] != null) {
						// A tap hits the clear button when it lies in the rightmost strip: width
						// minus right padding minus the icon width.
						boolean tappedX = event.getX() > view.getWidth()
							- view.getPaddingRight() - clearButton.getIntrinsicWidth();
						if (tappedX) {
							setText("");
							setTag(null); //To be able to check if the user filled in a place completely, similar to android source code. 
							hideClearButton();
							if (clearListener != null) {
								clearListener.onClear();
							}
						}
					}
					// Filtering runs on every press, also right after clearing, so the drop down
					// refills from the current text.
					performFiltering(getText().toString(), 0);
					showSearchDropDown();
				}
				// Passes the event on so normal cursor and focus handling still happens.
				return v.onTouchEvent(event);
			}
		});
	}

	public void setFiltering(boolean notFilter) {
		this.notFiltering = notFilter;
	}
	
	/**
	 * Skips filtering once after setFiltering(true) was called.
	 * 
	 * Instead, filtering / results will be shown when clicking inside edit text.
	 */
	@Override
	public boolean enoughToFilter() {
		if (this.notFiltering) {
			this.notFiltering = false;
			return false;
		}
		return true;
	}
	
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// The clear button appears as soon as there is text to filter.
		if (this.getCompoundDrawables()[2] == null && text.length() != 0)
			this.showClearButton();

	    super.performFiltering(text, keyCode);
	}

	public void keepDropDownShown(boolean noDismiss) {
		notDismissDropDown = noDismiss;
	}

	/**
	 * On back clicked while the drop down is showing, only hide the keyboard
	 * if it was visible, otherwise dismiss the drop down.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// hideSoftInputFromWindow returns false when no keyboard was shown; only then is the drop
		// down dismissed, with the keep flag cleared first so the dismissal goes through.
		if ((isPopupShowing()) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (!imm.hideSoftInputFromWindow(this.getWindowToken(), 0)) {
				notDismissDropDown = false;
				dismissDropDown();
			}
			return true;
		} else
			return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * Without results the drop down is kept instead of being dismissed.
	 */
	@Override
	public void onFilterComplete(int count) {
		// The keep flag swallows only one dismissDropDown call; the super call is skipped for an
		// empty result.
		if (count < 1)
			notDismissDropDown = true;
		else
			super.onFilterComplete(count);
	}

	@Override
	public void dismissDropDown() {
		if (notDismissDropDown)
			notDismissDropDown = false;
		else
			super.dismissDropDown();
	}

	/**
	 * Show search drop down list.
	 */
	public void showSearchDropDown() {
		// Posted so the drop down opens after the current touch event has been handled.
		this.post(new Runnable() {
			public void run() {
				showDropDown();
			}
		});
	}

	/**
	 * Show clear button.
	 */
	public void showClearButton() {
		setCompoundDrawablesWithIntrinsicBounds(/* Left */null,
		/* Top */null,
		/* Right */clearButton,
		/* Bottom */null
		);
	}

	/**
	 * Hide clear button.
	 */
	public void hideClearButton() {
		setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	/**
	 * When the clear button is pressed, a callback will be invoked.
	 */
	public void setOnClearListener(BCGAutoCompleteClearListener onClearListener) {
		clearListener = onClearListener;
	}
}
