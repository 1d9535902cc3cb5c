/*
 * Shows recorded tracks as list rows. The constructor keeps the given list and the activity's
 * inflater. getCount, getItem and getItemId all read that list, and each row id is the track's id
 * field. getView reuses or inflates a row and formats the start time, duration, distance and
 * average speed. It also finds the track's city among the installed cities by country-city code
 * and stores the track in the row's tag.
 */
package org.tallemex.gui.data;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.data.TrackingHelper;
import org.tallemex.data.model.City;
import org.tallemex.kraken.model.Track;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

public class TrackListAdapter extends BaseAdapter
{
    protected Context context;
    protected List<Track> items;
    protected LayoutInflater inflater;

    /**
     * Builds an adapter for a given list of tracks of an activity
     * @param activity
     * @param items - list of tracks
     */
    public TrackListAdapter(Activity activity, List<Track> items)
    {
        this.context = activity;
        this.items = items;
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        // A recycled row is reused as is, and only a missing one is inflated; every field is
        // overwritten below, so no stale text survives.
        if (v == null) {
            v = inflater.inflate(R.layout.track_list_item, null);
        }
        v.setClickable(false);
        TextView tvName = (TextView)v.findViewById(android.R.id.text1);
        TextView tvDescr = (TextView)v.findViewById(android.R.id.text2);
        TextView tvLength = (TextView)v.findViewById(R.id.track_length);
        TextView tvSync = (TextView)v.findViewById(R.id.track_synchronized);

        Track t = items.get(position);
        // start_time is passed to Date, which takes milliseconds since the epoch.
        Date date = new Date(t.start_time);

        /* build a string indicating the start date, duration and length of the track */
        String dateStr = DateFormat.getMediumDateFormat(this.context).format(date);
        // The medium date and the time, both in the device's locale format, are joined by one
        // space.
        dateStr += " ";
        dateStr += DateFormat.getTimeFormat(this.context).format(date);

        // The duration is cast to int before formatting, so any fractional part is dropped.
        String durationStr = FormatUtil.getHumanReadableDuration((int)t.duration);
        String distStr = FormatUtil.getHumanReadableDistance(t.distance, BCGApp.useImperialUnits());
        String speedStr = FormatUtil.toKPHorMPH(t.avg_speed, BCGApp.useImperialUnits());

        City city = null;
        String ccCode;
        // When the track has no stored code, one is derived from the track itself; if that also
        // yields null, the city lookup below is skipped.
        if (TextUtils.isEmpty(t.cccode)) {
            ccCode = TrackingHelper.getCountryCityCode(t);
        } else {
            ccCode = t.cccode;
        }
        if (ccCode != null) {
            // This is a linear search in which the first installed city with an equal code wins;
            // with no match, city stays null and no "City: " prefix is added.
            for (City c : BCGApp.getInstalledCities()) {
                if (ccCode.equals(c.getCountryCityCode())) {
                    city = c;
                    break;
                }
            }
        }
        // An unnamed track is titled "City: date" and its description holds distance, duration and
        // speed. A named track puts its name in the title and moves the city and date into the
        // description. With no matching city, an unnamed track's title is just the date string.
        if (t.name == null || t.name.length() == 0) {
            tvName.setText((city != null ? city.name + ": " : "") + dateStr);
            tvDescr.setText(distStr +", "+durationStr+" ("+speedStr+")");
        } else {
            tvName.setText(t.name);
            tvDescr.setText((city != null ? city.name + ": " : "") + dateStr +", "+distStr +", "+durationStr+" ("+speedStr+")");
        }

        tvLength.setText(distStr);
        // A trackState of 1 or more counts as synchronized, and anything lower counts as
        // unsynchronized.
        tvSync.setText(t.trackState >= 1 ? R.string.tracking_synchronized : R.string.tracking_unsynchronized);

        // The track is stored in the tag so click handlers can recover it from the row view.
        v.setTag(t);
        return v;
    }

    @Override
    public boolean isEmpty()
    {
        return (getCount() == 0);
    }
}
