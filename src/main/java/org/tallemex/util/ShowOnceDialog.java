package org.tallemex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.bikenatureguide.R;

/**
 * The type Show once dialog.
 */
public class ShowOnceDialog implements DialogInterface.OnClickListener {

    /**
     * Once the preference at key is true, show() skips the dialog and replays the default answer
     * instead.
     */
    private AlertDialog.Builder dialogBuilder;
    private SharedPreferences prefs;
    private String key;
    private View v;
    private DialogType type;
    private DialogInterface.OnClickListener yesListener;
    private DialogInterface.OnClickListener noListener;

    /**
     * Instantiates a new Show once dialog.
     *
     * @param context   the context
     * @param resTitle  the res title
     * @param resMsg    the res msg
     * @param showOnce  the show once
     */
    public ShowOnceDialog(Context context, int resTitle, int resMsg, String showOnce) {
        this(context, resTitle, resMsg, showOnce, true);
    }

    /**
     * Instantiates a new Show once dialog.
     *
     * @param context        the context
     * @param resTitle       the res title
     * @param resMsg         the res msg
     * @param showOnce       the show once
     * @param defaultChecked the default checked
     */
    public ShowOnceDialog(Context context, int resTitle, int resMsg, String showOnce, boolean defaultChecked) {
        this(context, resTitle, resMsg, null, showOnce, defaultChecked, DialogType.NEUTRAL);
    }

    /**
     * Instantiates a new Show once dialog.
     *
     * @param context         the context
     * @param resTitle        the res title
     * @param resMsg          the res msg
     * @param resMsgArguments the res msg arguments
     * @param showOnce        the show once
     * @param defaultChecked  the default checked
     * @param type            the type
     */
    public ShowOnceDialog(Context context, int resTitle, int resMsg, Object[] resMsgArguments, String showOnce, boolean defaultChecked,
                          DialogType type) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = showOnce;
        this.type = type;

        // The view is inflated without a parent.
        v = LayoutInflater.from(context).inflate(R.layout.once_dialog, null);
        // A resTitle of 0 keeps the layout's own title.
        if (resTitle != 0)
            ((TextView) v.findViewById(android.R.id.title)).setText(resTitle);

        // The message text is rendered as HTML.
        String s = (resMsgArguments == null) ? context.getString(resMsg) : context.getString(resMsg, resMsgArguments);
        ((TextView) v.findViewById(android.R.id.text1)).setText(Html.fromHtml(s));
        ((CheckBox) v.findViewById(R.id.remember)).setChecked(defaultChecked);

        dialogBuilder = new AlertDialog.Builder(context).setView(v);
    }

    /**
     * Sets positive button listener.
     *
     * @param listener the listener
     */
    public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
        this.yesListener = listener;
    }

    /**
     * Sets negative button listener.
     *
     * @param listener the listener
     */
    public void setNegativeButtonListener(DialogInterface.OnClickListener listener) {
        this.noListener = listener;
    }

    /**
     * Show.
     */
    public void show() {
        // A null key means the dialog is always shown.
        if (key == null || !prefs.getBoolean(key, false)) {
            // Only the default answer routes through onClick, which stores "remember". The other
            // button goes straight to its listener, so choosing it never suppresses the dialog.
            if (type == DialogType.QUERY_DEFAULT_NO) {
                dialogBuilder.setNegativeButton(R.string.dialog_no, this);
                dialogBuilder.setPositiveButton(R.string.dialog_yes, yesListener);
            } else if (type == DialogType.QUERY_DEFAULT_YES) {
                dialogBuilder.setNegativeButton(R.string.dialog_no, noListener);
                dialogBuilder.setPositiveButton(R.string.dialog_yes, this);
            } else if (type == DialogType.NEUTRAL) {
                dialogBuilder.setNeutralButton(android.R.string.ok, this);
            }

            dialogBuilder.show();
        } else {
            // When suppressed, the default listener gets a newly created dialog that is never
            // shown. NEUTRAL calls nothing.
            if (type == DialogType.QUERY_DEFAULT_NO && noListener != null) {
                noListener.onClick(dialogBuilder.create(), AlertDialog.BUTTON_NEGATIVE);
            } else if (type == DialogType.QUERY_DEFAULT_YES && yesListener != null) {
                yesListener.onClick(dialogBuilder.create(), AlertDialog.BUTTON_POSITIVE);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is saved only when the box is checked and a key exists. commit() writes
        // synchronously.
        boolean rememberChecked = ((CheckBox) v.findViewById(R.id.remember)).isChecked();
        if (rememberChecked && key != null) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(key, true);
            e.commit();
        }

        if (type == DialogType.QUERY_DEFAULT_NO && noListener != null) {
            noListener.onClick(dialog, which);
        }
        if (type == DialogType.QUERY_DEFAULT_YES && yesListener != null) {
            yesListener.onClick(dialog, which);
        }

    }

    /**
     * The enum Dialog type.
     */
    public static enum DialogType {
        /**
         * Neutral dialog type.
         */
        NEUTRAL, /**
         * Query default no dialog type.
         */
        QUERY_DEFAULT_NO, /**
         * Query default yes dialog type.
         */
        QUERY_DEFAULT_YES
    }


}
