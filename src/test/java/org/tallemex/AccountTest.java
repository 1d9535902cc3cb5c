/*
 * Drives the settings screen's account dialog against the replacement server's JSON-RPC user
 * methods: signing in, a failed sign-in followed by a password reset, registering, a taken name
 * and mismatched passwords. Each test opens a fresh dialog, fills its fields, clicks a button and
 * then checks the dialog's notification text, the stored settings and the server's user table.
 */
package org.tallemex;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.bikenatureguide.R;

/** The account dialog of the settings screen against the replacement server's user calls. */
public class AccountTest extends AppTestBase {
	private AlertDialog dialog;

	/**
	 * Builds the settings activity, taps its "Account" entry and keeps the dialog that tap shows,
	 * so every other helper here needs this to run first.
	 */
	private void openAccount() {
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsTest.tapEntry(screen.getListView(), "Account");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void type(int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	private String note() {
		return ((TextView) dialog.findViewById(R.id.settings_notification_text)).getText().toString();
	}

	/** Taps the button and waits for the server's answer to the given method. */
	private void send(View button, String method) throws Exception {
		// The server is static and lives for the whole class, so its request log holds calls from
		// earlier tests; counting first means only a call made by this click ends the wait.
		int before = calls(method).size();
		button.performClick();
		waitUntil(() -> {
			try {
				// The wait also needs the "Checking…" text to be gone, which means the answer has
				// reached the dialog and not just the server; the catch wraps the checked
				// exception from calls because BooleanSupplier cannot throw one.
				return calls(method).size() > before && !note().equals("Checking…");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private void register(String name, String password, String repeat, String email) {
		// Registration fields sit in a hidden layout that the link reveals, and the assertion
		// stops the typing below from going into unseen fields.
		dialog.findViewById(R.id.settings_registration_link).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.settings_registration_layout).getVisibility());
		type(R.id.settings_username, name);
		type(R.id.settings_password, password);
		type(R.id.settings_repeat_password, repeat);
		type(R.id.settings_email, email);
	}

	@Test
	public void signInStoresTheAccount() throws Exception {
		openAccount();
		type(R.id.settings_username, "rider");
		type(R.id.settings_password, "pedal123");
		send(dialog.getButton(AlertDialog.BUTTON_POSITIVE), "user.verify");
		assertFalse(dialog.isShowing());
		// A successful verify closes the dialog and stores both the name and the password in the
		// app's settings.
		assertEquals("rider", BCGApp.getSettings().getUsername());
		assertEquals("pedal123", BCGApp.getSettings().getPassword());
	}

	@Test
	public void wrongPasswordOffersReset() throws Exception {
		openAccount();
		type(R.id.settings_username, "rider");
		type(R.id.settings_password, "pedal124");
		send(dialog.getButton(AlertDialog.BUTTON_POSITIVE), "user.verify");
		assertEquals("Wrong user name or password.", note());
		// After the failed sign-in, the link that opens registration now offers a password reset.
		TextView link = (TextView) dialog.findViewById(R.id.settings_registration_link);
		assertEquals("Reset password", link.getText().toString());
		send(link, "user.reset");
		assertEquals("A new password has been sent to your email address.", note());
		// The server's resets counter for the user shows exactly one reset request arrived.
		assertEquals(1, ((Number) server.query("SELECT resets FROM user WHERE username = 'rider'").get(0)[0]).intValue());
		// A rejected sign-in stores no user name.
		assertNull(BCGApp.getSettings().getUsername());
	}

	@Test
	public void registerCreatesTheUser() throws Exception {
		openAccount();
		register("newrider", "secret1", "secret1", "new@rider.example");
		send(dialog.getButton(AlertDialog.BUTTON_POSITIVE), "user.register");
		assertFalse(dialog.isShowing());
		assertEquals("newrider", BCGApp.getSettings().getUsername());
		assertEquals(1, server.query("SELECT 1 FROM user WHERE username = 'newrider' AND password = 'secret1' AND email = 'new@rider.example'").size());
	}

	@Test
	public void takenNameIsMarked() throws Exception {
		openAccount();
		// "Rider" differs from the existing "rider" only in case, yet the server reports it as
		// taken.
		register("Rider", "secret1", "secret1", "other@rider.example");
		send(dialog.getButton(AlertDialog.BUTTON_POSITIVE), "user.register");
		assertEquals("This user name is already taken.", note());
		EditText name = (EditText) dialog.findViewById(R.id.settings_username);
		// Index 2 of getCompoundDrawables is the right-hand drawable, the marker placed on the
		// name field.
		assertNotNull(name.getCompoundDrawables()[2]);
		assertTrue(name.hasFocus());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void mismatchedPasswordsStayOnThePhone() throws Exception {
		openAccount();
		register("another", "secret1", "secret2", "another@rider.example");
		// If the request count is unchanged after the click, the mismatch was caught on the device
		// and no register call reached the server.
		int sent = calls("user.register").size();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// a request going out would have shown "Checking…" before the click returned
		assertEquals("The passwords do not match.", note());
		assertEquals(sent, calls("user.register").size());
	}
}
