/*
 * Narrows the POI list adapter to the POIs of one tour. The constructor asks the database wrapper
 * for that tour's POIs in the given city and hands them to PoiListAdapter. getItems exposes the
 * resulting list.
 */
package org.tallemex.gui.data;

import android.app.Activity;

import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.data.model.City;
import org.tallemex.data.model.PoiModel;
import org.tallemex.data.model.TourModel;

public class TourPoiListAdapter extends PoiListAdapter
{

    public TourPoiListAdapter(Activity activity, City city, TourModel tour) {
        super(activity, city, BCGApp.getDBWrapper().getPoisOfTour(city, tour));
    }

    public List<PoiModel> getItems() {
        // Returns the field reference itself, so callers see the same list the adapter displays.
        return items;
    }

}
