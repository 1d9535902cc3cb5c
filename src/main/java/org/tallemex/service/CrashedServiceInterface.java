package org.tallemex.service;

import android.os.Binder;

/**
 * Used to stop a legacy navigation service instance which still runs.
 */
public class CrashedServiceInterface extends Binder {

	
	private NavigationService service;
	
	/**
	 * Holds the running service so a bound client can end it.
	 */
	public CrashedServiceInterface(NavigationService service) {
		this.service = service;
	}
	
	/**
	 * Stops the badly behaving service.
	 */
	public void putEndToMisery() {
		// Leaves the foreground state first, then stops the service itself.
		service.stopForegroundNavigationService();
		service.stopSelf();
	}
}
