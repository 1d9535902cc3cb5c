/*
 * Wraps a loading dialog chosen once at construction by API level: a themed ProgressDialog from
 * Honeycomb on, otherwise a BCGLoadingDialog. show and dismiss forward to whichever was created,
 * so exactly one of the two fields is non-null.
 */
package org.tallemex.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

/**
 * Loading dialog that uses a ProgressDialog from API level 11 on and a BCGLoadingDialog below.
 */
public class LoadingDialogAllVersions {
    private ProgressDialog postHCLoadingDialog;
    private BCGLoadingDialog preHCLoadingDialog;
    
    private DialogInterface.OnCancelListener listener;

    public LoadingDialogAllVersions(Context context, int theme, DialogInterface.OnCancelListener listener) {
        if(isPostHCCheck()) postHCLoadingDialog = new ProgressDialog(context, theme);
        else preHCLoadingDialog = new BCGLoadingDialog(context, listener);

        this.listener = listener;
    }
    
    public boolean isPostHCCheck() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    public void show() {
        if(postHCLoadingDialog != null) {
            postHCLoadingDialog.show();
            // The cancel listener is attached here on each show; the older dialog receives it
            // through its constructor instead.
            postHCLoadingDialog.setOnCancelListener(listener);
        } else preHCLoadingDialog.show();
    }

    public void dismiss() {
        if(postHCLoadingDialog != null) {
            postHCLoadingDialog.dismiss();
        } else preHCLoadingDialog.dismiss();
    }

}
