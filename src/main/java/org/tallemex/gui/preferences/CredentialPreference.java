/*
 * A settings entry whose dialog handles login, registration and password reset against the server.
 * Username and password are stored together as one persisted string, "username:password", which
 * parseValue splits again. The positive button runs the local field checks in onPreDialogClosed
 * and then starts a CredentialServerTask in register, reset or verify mode. The task reports back
 * through onPreExecute, onCancelled and onPostExecute, which close the dialog after a successful
 * login or switch it to reset mode after wrong credentials. The flags isLoggedIn,
 * forcePasswordReset and resetPassword decide the link label and the positive button text.
 */
package org.tallemex.gui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.tallemex.BCGApp;
import org.tallemex.gui.CredentialNotification;
import org.tallemex.util.CredentialServerTask;
import org.tallemex.util.CredentialServerTaskInterface;
import org.bikenatureguide.R;

public class CredentialPreference extends DialogPreference implements CredentialServerTaskInterface
{
	/**
	 * This array is handed to the notification together with the settings_account_error_msg
	 * strings; an entry of 0 names no field.
	 */
	private final int[] API_ERROR_AFFECTED_TEXTVIEW = { 0, 0, R.id.settings_username, R.id.settings_password, R.id.settings_email, R.id.settings_username, R.id.settings_email, R.id.settings_username, 0, 0 };
	private final int[] NOTIFICATION_DRAWABLE = { 0, R.drawable.checkmark, R.drawable.crossmark };

	private CharSequence usernameHintKey;
	private CredentialNotification mNotification;
	private Button positiveButton;
	private View dialogView;
	private InfoPreference info;
	private boolean isLoggedIn, resetPassword, forcePasswordReset;
	private CredentialServerTask runningServerTask;

	public CredentialPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CredentialPreference);
		// This is an optional attribute naming another shared preference, whose value prefills the
		// username when none is stored.
		usernameHintKey = a.getText(R.styleable.CredentialPreference_usernameHint);
		a.recycle();

		setDialogLayoutResource(R.layout.settings_credentials);
		info = new InfoPreference(this, context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		setLayoutResource(R.layout.settings_image_list);
		View v = super.onCreateView(parent);
		// The icon view is hidden on versions older than Honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			v.findViewById(android.R.id.icon).setVisibility(View.GONE);
		}
		v.findViewById(android.R.id.widget_frame).setVisibility(View.VISIBLE);
		v.findViewById(R.id.settings_info).setOnClickListener(info);
		// The info button appears only when an info text was configured.
		v.findViewById(R.id.settings_info).setVisibility(info.hasInfoText() ? View.VISIBLE : View.GONE);
		return v;
	}

	@Override
	protected void showDialog(Bundle state)
	{
		// The superclass must run first so that getDialog() returns the dialog, the positive
		// button exists and onBindDialogView has already set dialogView.
		super.showDialog(state);
		// initialize notification
		mNotification = new CredentialNotification(getDialog(), R.id.settings_notification_text, R.id.settings_notification, R.id.settings_progress, NOTIFICATION_DRAWABLE);
		mNotification.setAPIErrorMsgAndAffectedFields(getContext().getResources().getStringArray(R.array.settings_account_error_msg), API_ERROR_AFFECTED_TEXTVIEW);
		if (getDialog() instanceof AlertDialog) {
			positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveButton != null) {
				// This listener replaces the default positive click. onPreDialogClosed returns
				// false on every path, so this branch never dismisses; the dialog is closed from
				// onPostExecute after a successful login.
				positiveButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (onPreDialogClosed(true)) {
							getDialog().dismiss();
							onDialogClosed(true);
						}
					}
				});
				// The reset flag is cleared on every open, so a wrong-credentials result from an
				// earlier session no longer relabels the link.
				forcePasswordReset = false;
				toggleRegisterButton();
				togglePositiveButton();
			}
		}
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		dialogView = view;
		CharSequence username = getPersistedUsername();
		CharSequence password = getPersistedPassword();
		if (username == null) {
			if (usernameHintKey != null) {
				// The username is prefilled from the hint preference, but nothing is persisted
				// until a positive close.
				username = getPreferenceManager().getSharedPreferences().getString(usernameHintKey.toString(), null);
			}
			((EditText) view.findViewById(R.id.settings_username)).requestFocus();
		} else if (password.length() != 0) {
			// parseValue returns either two nulls or two non-null parts, so a non-null username
			// guarantees that password can be read safely. Only a non-empty stored password counts
			// as logged in.
			isLoggedIn = true;
		}
		((EditText) view.findViewById(R.id.settings_username)).setText(username);
		((EditText) view.findViewById(R.id.settings_password)).setText(password);

		dialogView.findViewById(R.id.settings_registration_link).setOnClickListener(onRegistrationClicked);
		// The registration fields start hidden; inRegistrationMode depends on this layout's
		// visibility.
		dialogView.findViewById(R.id.settings_registration_layout).setVisibility(View.GONE);
	}

	protected View.OnClickListener onRegistrationClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// A click cancels any pending request and clears the notification. When a reset is
			// available, meaning the user is logged in or had wrong credentials, the click sends a
			// reset request; otherwise it reveals the registration fields.
			if (runningServerTask != null) {
				runningServerTask.cancel(true);
			}
			mNotification.showNotification(CredentialNotification.ViewState.NONE, null, false);
			if (isPasswordResetEnabled()) {
				resetPassword = true;
				// The return value is ignored. If validation fails, resetPassword is cleared again
				// inside the call.
				onPreDialogClosed(false);
			} else {
				dialogView.findViewById(R.id.settings_registration_link).setVisibility(View.GONE);
				dialogView.findViewById(R.id.settings_registration_layout).setVisibility(View.VISIBLE);
				togglePositiveButton();
			}
		}
	};

	@Override
	public void onPreExecute()
	{
		mNotification.showNotification(CredentialNotification.ViewState.WORKING, getContext().getString(R.string.settings_account_verifying), true);
	}

	@Override
	public void onCancelled(Integer result)
	{
		mNotification.showNotification(CredentialNotification.ViewState.NONE, null, false);
	}

	@Override
	public void onPostExecute(Integer result)
	{
		// The generic result notification is shown first; the reset success case below overwrites
		// it.
		mNotification.showNotification(result.intValue());
		switch (result) {
			// 0 - success
			case 0:
				if (resetPassword) {
					mNotification.showNotification(CredentialNotification.ViewState.OK, getContext().getString(R.string.settings_account_reset_password_success), false);
					// The stored password is dropped, so "name:secret" becomes "name:", the
					// password field reads empty and the user counts as logged out.
					setPersistedData(getPersistedUsername(), null);
					setEditValue(R.id.settings_password, getPersistedPassword());
					isLoggedIn = false;
					forcePasswordReset = false;
					togglePositiveButton();
					toggleRegisterButton();
				} else {
					// close dialog on successful login
					if (getDialog() != null && getDialog().isShowing()) {
						// onDialogClosed(true) is called directly so the entered username and
						// password get persisted.
						getDialog().dismiss();
						onDialogClosed(true);
					}
				}
				break;

			// 1 - wrong credentials
			case 1:
				// change dialog so user can reset his pw
				forcePasswordReset = true;
				toggleRegisterButton();
				break;
		}
		// resetPassword is cleared after every result, so the next positive press verifies again
		// unless the link is used.
		resetPassword = false;
		BCGApp.getObtainedPackages().resetRestoreFromAPI();
	}

	/**
	 * Called before dialog is finished. If false is returned, closing the dialog is aborted
	 * @param positiveResult - dialog was closed via positive or negative button
	 */
	protected boolean onPreDialogClosed(boolean positiveResult)
	{
		if (!fieldsPreValidationCheck(R.id.settings_username, R.id.settings_password, R.id.settings_repeat_password, R.id.settings_email)) {
			// A failed check also clears a pending reset request.
			resetPassword = false;
			return false;
		}

		// check credentials/register user we want to login
		String[] creds = { getEditValue(R.id.settings_username), getEditValue(R.id.settings_password), getEditValue(R.id.settings_email), BCGApp.getInstance().getSelectedCity() != null ? BCGApp.getInstance().getSelectedCity().getCountryCityCode() : null };
		if (runningServerTask != null) {
			// A previous request is cancelled so that only the newest task reports results.
			runningServerTask.cancel(true);
		}
		runningServerTask = new CredentialServerTask(BCGApp.getAPI(), this);
		// Mode precedence is registration, then reset, then plain verification.
		if (inRegistrationMode()) {
			runningServerTask.execute(creds, CredentialServerTask.CreditsDetails.REGISTER);
		} else if (resetPassword) {
			runningServerTask.execute(creds, CredentialServerTask.CreditsDetails.PW_RESET);
		} else {
			runningServerTask.execute(creds, CredentialServerTask.CreditsDetails.VERIFY);
		}

		// The dialog is never closed here; on success it is closed from onPostExecute.
		return false;
	}

	private String getEditValue(int id)
	{
		// This returns null while no dialog view is bound.
		return dialogView == null ? null : ((EditText) dialogView.findViewById(id)).getText().toString();
	}

	private void setEditValue(int id, String text)
	{
		if (dialogView != null) {
			((EditText) dialogView.findViewById(id)).setText(text);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// A positive close persists the fields, and any other close cancels a pending request.
		if (positiveResult && dialogView != null) {
			String username = getEditValue(R.id.settings_username);
			String password = getEditValue(R.id.settings_password);
			setPersistedData(username, password);
		} else if (!positiveResult && runningServerTask != null) {
			runningServerTask.cancel(true);
		}
		super.onDialogClosed(positiveResult);
	}

	private boolean inRegistrationMode()
	{
		return dialogView != null && dialogView.findViewById(R.id.settings_registration_layout).getVisibility() == View.VISIBLE;
	}

	private boolean fieldsPreValidationCheck(int id_username, int id_password, int id_repeat_password, int id_email)
	{
		// This requires a bound dialog view; otherwise getEditValue returns null and length()
		// throws.
		int passwordLen = getEditValue(id_password).length();
		String email = getEditValue(id_email);

		// The checks run in order and report only the first failure. An empty password is allowed
		// only for a reset. Length, repeat and email rules apply only in registration mode, so a
		// 5-character password is rejected there before the repeat comparison.
		if (getEditValue(id_username).length() == 0) {
			validationCheckNotification(id_username, R.string.settings_account_missing_username);
		} else if (passwordLen == 0 && !resetPassword) {
			validationCheckNotification(id_password, R.string.settings_account_missing_password);
		} else if (passwordLen < 6 && inRegistrationMode()) {
			validationCheckNotification(id_password, R.string.settings_account_malformed_password);
		} else if (!getEditValue(R.id.settings_password).equals(getEditValue(R.id.settings_repeat_password)) && inRegistrationMode()) {
			validationCheckNotification(id_repeat_password, R.string.settings_account_password_mismatch);
		} else if ((!email.contains("@") || email.length() == 0) && inRegistrationMode()) {
			validationCheckNotification(id_email, R.string.settings_account_malformed_email);
		} else {
			return true;
		}
		return false;
	}

	private void validationCheckNotification(int fieldId, int stringId)
	{
		// The message is shown and the offending field is marked and focused.
		mNotification.showNotification(CredentialNotification.ViewState.NOT_OK, getContext().getString(stringId), false);
		mNotification.setStateByIdAndFocus(fieldId, CredentialNotification.ViewState.NOT_OK);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	private void setPersistedData(String username, String password)
	{
		// A null username removes the stored value entirely.
		if (username == null) {
			persistString(null);
		} else {
			// A null password is stored as empty; for example, "name" with null becomes "name:".
			persistString(username + ":" + (password == null ? "" : password));
		}
	}

	public String getPersistedUsername()
	{
		return parseUsername(getPersistedString(null));
	}

	public String getPersistedPassword()
	{
		return parsePassword(getPersistedString(null));
	}

	public void setUsernameHintKey(CharSequence key)
	{
		usernameHintKey = key;
	}

	public void fakeOwnDialog(Context context)
	{
		// This opens the dialog just as tapping the preference would; the context argument is not
		// used.
		super.onClick();
	}

	public static String parseUsername(String val)
	{
		return parseValue(val)[0];
	}

	public static String parsePassword(String val)
	{
		return parseValue(val)[1];
	}

	private static String[] parseValue(String val)
	{
		// The split limit of 2 keeps colons inside the password, so "name:pa:ss" gives "name" and
		// "pa:ss". A null value or one without a colon gives two nulls.
		return val != null && val.contains(":") ? val.split(":", 2) : new String[] { null, null };
	}

	/**
	 * Requires dialogView to be bound; the link reads "reset password" when a reset is available
	 * and "register" otherwise.
	 */
	private void toggleRegisterButton()
	{
		((Button) dialogView.findViewById(R.id.settings_registration_link)).setText(isPasswordResetEnabled() ? R.string.settings_account_reset_password : R.string.settings_account_registration);
	}

	private void togglePositiveButton()
	{
		// In registration mode the button always reads OK; otherwise it reads OK when logged in
		// and Login when not.
		if (inRegistrationMode()) {
			positiveButton.setText(android.R.string.ok);
		} else {
			positiveButton.setText(isLoggedIn ? android.R.string.ok : R.string.settings_account_login);
		}
	}
	
	private boolean isPasswordResetEnabled() {
		return isLoggedIn || forcePasswordReset;
	}
}
