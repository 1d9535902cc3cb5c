// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx.packages;

import com.skobbler.ngx.versioning.SKVersioningManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.tallemex.BCGApp;

/**
 * Moves <name>.skm into the versioned package folder, returning false if the move fails.
 */
public class SKPackageManager {
	private static final SKPackageManager instance = new SKPackageManager();

	public static SKPackageManager getInstance() { return instance; }

	public boolean addOfflinePackage(String folder, String name) {
		File dir = new File(BCGApp.getSKMapsDir() + "/Maps/v1/" + SKVersioningManager.getInstance().getLocalMapVersion() + "/package");
		dir.mkdirs();
		try {
			Files.move(new File(folder, name + ".skm").toPath(), new File(dir, name + ".skm").toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
