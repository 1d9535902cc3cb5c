package org.tallemex.gui;

/**
 * Notified when the user clears a {@link BCGAutoCompleteTextView} with its clear button.
 */
public interface BCGAutoCompleteClearListener {
	/**
	 * Called when the user presses the clear button.
	 */
	public void onClear();
}
