/*
 * Exception whose message reports the installed app version as no longer supported for installing
 * or updating city packs.
 */
package org.tallemex.exceptions;

import org.tallemex.BCGApp;

public class UnsupportedVersionException extends Exception {
	public String getMessage() {
		String msg = "";
		// The version lookup can throw; any failure is swallowed, so the message is then the empty
		// string.
		try {
			msg = "This version (" + BCGApp.getInstance().getPackageManager().getPackageInfo("org.tallemex", 0).versionName + ") of the app is nomore supported and can't update / install city packs.";
		}
		catch (Exception e) {}
		return msg;
	}
}
