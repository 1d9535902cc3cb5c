package org.tallemex.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.util.SparseArrayCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.tallemex.util.CredentialServerTask;

/**
 * The CredentialNotification class is responsible for managing the notification area in the account dialogs and its
 * subviews.
 */

public class CredentialNotification {

    private Dialog mDialog;

    private View mNotificationArea;
    private View mNotificationProgress;
    private TextView mNotificationTextView;
    /**
     * Drawable ids for WORKING, OK and NOT_OK, in that order. This stays null unless exactly three
     * ids were passed, and then no state icons are ever set.
     */
    private int[] mNotificationDrawables;

    /**
     * Both arrays are keyed by API result code and filled by setAPIErrorMsgAndAffectedFields.
     */
    private SparseArrayCompat<Integer> mApiErrorNotificationViewId = new SparseArrayCompat<Integer>();
    private SparseArrayCompat<String> mApiErrorNotificationText = new SparseArrayCompat<String>();

    public enum ViewState { NONE, WORKING, OK,  NOT_OK}

    public CredentialNotification(Dialog dialog, int notificationTextViewId, int notificationAreaId,
                                  int notificationProgressId, int[] notificationDrawablesId) {

        mDialog = dialog;

        // Any length other than three leaves mNotificationDrawables null, so setTextViewState does
        // nothing.
        if (notificationDrawablesId.length == 3) {
            mNotificationDrawables = notificationDrawablesId;
        }

        mNotificationTextView = (TextView) mDialog.findViewById(notificationTextViewId);

        mNotificationArea = mDialog.findViewById(notificationAreaId);
        // A progress id of 0 means there is no progress view. mNotificationProgress then stays
        // null and showNotification skips it.
        if (notificationProgressId != 0)
            mNotificationProgress = mDialog.findViewById(notificationProgressId);
    }

    /**
     * errorMsg and errorFields are read by position, in parallel with
     * CredentialServerTask.API_RESULT_CODES, so both must be at least that long. Calling again
     * overwrites the entries for each code.
     */
    public void setAPIErrorMsgAndAffectedFields(String[] errorMsg, int[] errorFields) {
        for (int i = 0; i < CredentialServerTask.API_RESULT_CODES.length; i++) {
            mApiErrorNotificationText.put(CredentialServerTask.API_RESULT_CODES[i], errorMsg[i]);
            mApiErrorNotificationViewId.put(CredentialServerTask.API_RESULT_CODES[i], errorFields[i]);
        }
    }

    /**
     * Show the specified message in a working, ok or error style.
     *
     * @param state current state of the notification area
     * @param message message to show to the user
     * @param disableOkButton should the dialog OK button be disabled
     */
    public void showNotification(ViewState state, CharSequence message, boolean disableOkButton) {

        // The area is hidden only when the state is NONE and there is no message.
        mNotificationArea.setVisibility(state == ViewState.NONE && message == null ? View.GONE : View.VISIBLE);

        if (mNotificationProgress != null)
            mNotificationProgress.setVisibility(state == ViewState.WORKING ? View.VISIBLE : View.GONE);

        setTextViewState(mNotificationTextView, false, state);

        mNotificationTextView.setText(message);

        if (mDialog instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) mDialog;
            // The positive button can be absent, so it is checked before use.
            if (ad.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!disableOkButton);
                ad.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(!disableOkButton ? true : false);
            }
        }
    }

    /**
     * Shows the registered message for a server result code and marks its registered field. Code 0
     * uses the NONE style for the message.
     */
    public void showNotification(int apiResult) {
        if (mApiErrorNotificationText == null || mApiErrorNotificationViewId == null)
            return;

        for (Integer apiResultCode : CredentialServerTask.API_RESULT_CODES) {
            if (apiResult == apiResultCode) {
                showNotification(apiResult == 0 ? ViewState.NONE : ViewState.NOT_OK,
                        mApiErrorNotificationText.get(apiResult, null), false);
                setStateByIdAndFocus(mApiErrorNotificationViewId.get(apiResult, 0), ViewState.NOT_OK);
                return;
            }
        }
        // unknown result code: fall back to the generic error message
        showNotification(ViewState.NOT_OK, mApiErrorNotificationText.get(CredentialServerTask.DEFAULT_API_ERROR), false);
    }

    /**
     * Change the style of the notification text view to "working", "ok" or "error"
     *
     * @param view view who's styles has to be changed
     * @param rightDrawable the relative view is the main notification view or is it right of another view
     * @param state the view state to set
     */
    private void setTextViewState(TextView view, boolean rightDrawable, ViewState state) {
        if (mNotificationDrawables != null) {
            int stateResource = 0;
            // NONE leaves stateResource at 0, which clears any icon.
            switch (state) {
                case WORKING:
                    stateResource = mNotificationDrawables[0];
                    break;
                case OK:
                    stateResource = mNotificationDrawables[1];
                    break;
                case NOT_OK:
                    stateResource = mNotificationDrawables[2];
            }

            // The main notification text gets the icon on the left; input fields get it on the
            // right.
            int leftImage = (!rightDrawable ? stateResource : 0);
            int rightImage = (!rightDrawable ? 0 : stateResource);

            view.setCompoundDrawablesWithIntrinsicBounds(leftImage, 0, rightImage, 0);
        }
    }

    /**
     * Changes the visual state of the specified item and requests focus on it.
     * When in "not ok" style, additionally sets a text change listener to remove the "not ok" style.
     */
    public void setStateByIdAndFocus(int id, ViewState state) {
        // The id must refer to a TextView, or the cast fails.
        final TextView v = (TextView) mDialog.findViewById(id);
        if (v != null) {
            setTextViewState(v, true, state);
            v.requestFocus();
            if (state == ViewState.NOT_OK) {
                // The watcher removes itself after the first edit, so the error icon disappears as
                // soon as the user types. Each NOT_OK call adds another watcher.
                v.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        setTextViewState(v, true, ViewState.NONE);
                        v.removeTextChangedListener(this);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }
    }
}
