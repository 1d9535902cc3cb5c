/*
 * Tests updating an installed city from the main screen's city selector, where the download screen
 * runs and hands its result back. update taps Update, and finished waits for the download screen
 * to finish and returns its result to the main screen. fetchedSince lists, sorted, the /data/
 * files requested after a given count. One case turns an installed district pack into its parent
 * city, then fetches only a changed file. Another checks the message shown when nothing changed.
 */
package org.tallemex;

import static org.junit.Assert.*;

import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.data.DownloadHelper;
import org.tallemex.data.model.City;
import org.tallemex.stubs.server.ReplacementServer.Request;
import org.tallemex.util.CityFileSpecs;
import org.tallemex.util.FileUtils;

public class CityUpdateTest extends AppTestBase {
	/** Taps Update in the city selector and returns the finished update screen's result to the main screen. */
	private static CityDownloadActivity update(MainActivity main) throws Exception {
		main.findViewById(R.id.selectedCity).performClick();
		tap(main.findViewById(R.id.cityListContainer), main.getString(R.string.update));
		return finished(main);
	}

	private static CityDownloadActivity finished(MainActivity main) throws Exception {
		CityDownloadActivity download = started(CityDownloadActivity.class);
		waitUntil(download::isFinishing);
		returnTo(main, download);
		return download;
	}

	/** The download files fetched since the given count of them, by name. */
	private static String fetchedSince(int count) {
		List<Request> all = server.requests("/data/");
		// Strips the six-character /data/ prefix, so /data/cities.sqlite becomes cities.sqlite;
		// sorting makes the string independent of fetch order.
		return all.subList(count, all.size()).stream().map(r -> r.path().substring(6)).sorted().toList().toString();
	}

	@Test
	public void subCityPackIsReplacedByItsParentThenOnlyChangedFilesAreFetched() throws Exception {
		new DownloadHelper().updateCitiesDB();
		// Installs Westminster, an older district pack, and leaves a map file of it, to check that
		// moving to London deletes it.
		new DownloadHelper().setCityInstalled(City.fromCityCode("gb-westminster"));
		File oldMap = new File(BCGApp.getDBDirectory(), "gb-westminster.map");
		assertTrue(oldMap.createNewFile());
		MainActivity main = launch();
		assertEquals("Westminster", ((Button) main.findViewById(R.id.selectedCity)).getText().toString());
		int before = server.requests("/data/").size();
		// Tapping the tour button and then finn_button starts the download of the parent city.
		main.findViewById(R.id.tourButton).performClick();
		main.findViewById(R.id.finn_button).performClick();
		finished(main);
		// The catalogue and all four London files are fetched; London replaces Westminster in the
		// installed list and the selection, the old map is deleted and Westminster is uninstalled
		// on the server.
		assertEquals("[cities.sqlite, map-gb-london.sqlite, poi-gb-london.sqlite, route-gb-london.sqlite, skm2-gb-london.skm]", fetchedSince(before));
		assertEquals("[London]", BCGApp.getInstalledCities().toString());
		assertFalse(oldMap.exists());
		assertEquals("London", ((Button) main.findViewById(R.id.selectedCity)).getText().toString());
		assertEquals("gb-westminster", calls("package.uninstall").get(0).getJSONObject("package").getString("id"));

		// Changes only the offline map package, so the next update fetches just that file besides
		// the catalogue.
		server.changeFile("skm2-gb-london.skm", "offline map package gb-london, new edition\n".getBytes(StandardCharsets.UTF_8));
		before = server.requests("/data/").size();
		update(main);
		assertEquals("[cities.sqlite, skm2-gb-london.skm]", fetchedSince(before));
		assertFalse(new CityFileSpecs().needAnythingToDownload(BCGApp.getInstalledCities().get(0)));
	}

	@Test
	public void updateWithNothingChangedSaysSoAndFetchesNoCityFile() throws Exception {
		installCity("gb-london");
		int before = server.requests("/data/").size();
		CityDownloadActivity download = update(launch());
		// With every file already current, the update shows the nothing-to-do message and fetches
		// only the catalogue.
		assertEquals(download.getString(R.string.download_nothing_to_do), ShadowToast.getTextOfLatestToast());
		assertEquals("[cities.sqlite]", fetchedSince(before));
	}

	@Test
	public void deletingTheFilesOfAFolderThatIsNotThereFails() {
		// A folder that doesn't exist makes deleteFiles return false.
		assertFalse(FileUtils.deleteFiles(BCGApp.getDBDirectory() + "/none", "*.map"));
	}
}
