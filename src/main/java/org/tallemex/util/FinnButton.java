/*
 * Button subclass whose three constructors all call init, which does nothing in edit mode or at
 * run time, so it behaves as a plain Button.
 */
package org.tallemex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FinnButton extends Button {
	public FinnButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FinnButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FinnButton(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		if (!isInEditMode()) {
		}
	}
}
