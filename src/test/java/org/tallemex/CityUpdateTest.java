package org.tallemex;

import static org.junit.Assert.*;

import android.widget.Button;

import java.nio.charset.StandardCharsets;

import org.bikenatureguide.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.tallemex.data.DownloadHelper;
import org.tallemex.data.model.City;

public class CityUpdateTest extends AppTestBase {
	/** Taps Update in the city selector and returns the finished update screen's result to the main screen. */
	private static CityDownloadActivity update(MainActivity main) throws Exception {
		main.findViewById(R.id.selectedCity).performClick();
		tap(main.findViewById(R.id.cityListContainer), main.getString(R.string.update));
		return finished(main);
	}

	private static CityDownloadActivity finished(MainActivity main) throws Exception {
		CityDownloadActivity download = started(CityDownloadActivity.class);
		System.out.println("DBG at start " + BCGApp.getInstalledCities() + " list " + download.cityList);
		waitUntil(download::isFinishing);
		returnTo(main, download);
		return download;
	}

	@Test
	public void subCityPackIsReplacedByItsParentThenOnlyChangedFilesAreFetched() throws Exception {
		new DownloadHelper().updateCitiesDB();
		new DownloadHelper().setCityInstalled(City.fromCityCode("gb-westminster"));
		MainActivity main = launch();
		assertEquals("Westminster", ((Button) main.findViewById(R.id.selectedCity)).getText().toString());
		main.findViewById(R.id.tourButton).performClick();
		main.findViewById(R.id.finn_button).performClick();
		CityDownloadActivity dd = finished(main);
		System.out.println("DBG result " + org.robolectric.Shadows.shadowOf(dd).getResultCode() + " list " + dd.cityList + " uninstall " + calls("package.uninstall") + " installed " + BCGApp.getInstalledCities() + " " + new org.tallemex.data.LocalDatabaseHelper(BCGApp.getInstance()).getInstalledCityCodes());
		for (City c : BCGApp.getInstalledCities()) System.out.println("DBG " + c + " sub " + c.isSubCity() + " parent " + c.parentId + " code " + c.installationCode);
		assertEquals("[London]", BCGApp.getInstalledCities().toString());
		assertEquals("London", ((Button) main.findViewById(R.id.selectedCity)).getText().toString());
		assertEquals("gb-westminster", calls("package.uninstall").get(0).getJSONObject("package").getString("id"));
		assertEquals(4, server.requests("/data/skm2-gb-london").size() + server.requests("/data/map-gb-london").size()
				+ server.requests("/data/route-gb-london").size() + server.requests("/data/poi-gb-london").size());

		server.changeFile("skm2-gb-london.skm", "offline map package gb-london, new edition\n".getBytes(StandardCharsets.UTF_8));
		int before = server.requests("/data/").size();
		update(main);
		assertEquals("[cities.sqlite, skm2-gb-london.skm]", server.requests("/data/").subList(before, server.requests("/data/").size())
				.stream().map(r -> r.path().substring(6)).toList().toString());
		assertEquals(BCGApp.AppState.APPSTATE_OK, BCGApp.getState());
	}

	@Test
	public void updateWithNothingChangedSaysSoAndFetchesNoCityFile() throws Exception {
		installCity("gb-london");
		int before = server.requests("/data/").size();
		CityDownloadActivity download = update(launch());
		assertEquals(download.getString(R.string.download_nothing_to_do), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, server.requests("/data/").size());
	}
}
