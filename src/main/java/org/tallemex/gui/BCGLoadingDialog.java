/*
 * Dialog that shows only a spinner, wrapped to its content, in the loading dialog theme. Whether
 * it can be cancelled is decided at each show call, from the listener given to the constructor.
 */
package org.tallemex.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.bikenatureguide.R;

public class BCGLoadingDialog extends Dialog {
	private DialogInterface.OnCancelListener cancelListener;
	
	public BCGLoadingDialog(Context context, DialogInterface.OnCancelListener cancelListener) {
		super(context, R.style.LoadingDialogTheme);
		this.cancelListener = cancelListener;
		ProgressBar view = new ProgressBar(this.getContext());
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * A null listener makes the dialog non-cancellable; otherwise cancelling calls that listener.
	 */
	public void show() {
		this.setCancelable(cancelListener != null);
		this.setOnCancelListener(cancelListener);
		super.show();
	}
}
