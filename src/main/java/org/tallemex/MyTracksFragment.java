/*
 * Lists the recorded tracks returned by TrackingHelper, with an empty-state footer whose text
 * depends on whether tracking is enabled. onSyncButtonClicked shows a progress bar, registers a
 * local receiver for the sync-done broadcast and starts the sync service. When that broadcast
 * arrives, the receiver unregisters itself and detaches and reattaches the fragment, which
 * rebuilds the view and reloads the list. onDestroy also unregisters the receiver, for the case
 * where a sync is still pending when the fragment goes away.
 */
package org.tallemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.tallemex.data.TrackingHelper;
import org.tallemex.data.util.TracksSyncIntentService;
import org.tallemex.gui.StatusBar;
import org.tallemex.gui.data.TrackListAdapter;
import org.tallemex.kraken.model.Track;
import org.bikenatureguide.R;

public class MyTracksFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private ContentLoadingProgressBar syncProgress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_tracks, null);
	}
	
	
	@Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// A clickable root consumes the touches it receives, so taps on empty parts of this
			// screen do not reach views beneath it.
			view.setClickable(true);
			StatusBar statusBar = (StatusBar) view.findViewById(R.id.myTracksStatusBar);
			statusBar.modifyForMenus(false).setStatusText(R.string.tracking_my_tracks);		
			// the menu button starts the sync (BikeComputerActivity.onStatusBarMenuClicked)
			statusBar.getStatusBarMenuButton().setVisibility(View.VISIBLE);
			// Kept in a field because onSyncButtonClicked shows it later; reattaching the fragment
			// inflates a new, hidden bar.
			syncProgress = (ContentLoadingProgressBar) view.findViewById(R.id.syncProgress);
			loadTrackList();
	  	  }

	
	@Override
	public void onDestroy() {
		// LocalBroadcastManager ignores a receiver that is not registered, so this is harmless
		// when no sync was started or it has already finished.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncDone);
		super.onDestroy();
	}
	
	private void loadTrackList() {
		ListView list = (ListView)getView().findViewById(R.id.more_list);
		TrackingHelper th = new TrackingHelper(getActivity());
		List<Track> tracks = th.getAllTracks();
		
		View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.main_more_emptyview, null);
		TextView emptyText = (TextView) emptyView.findViewById(android.R.id.text1);
		// The footer text is chosen before the track count is known; it only shows if the list
		// turns out to be empty.
		if(!BCGApp.getSettings().isTrackingEnabled()) {
			emptyText.setText(R.string.tracking_feature_disabled);
		} else {
			emptyText.setText(R.string.tracking_empty);
		}
		// The empty view is added as a footer, not set as the list's empty view, so it is attached
		// only when there are no tracks at all.
		if(tracks.size()==0) {
			list.addFooterView(emptyView);
		}
		list.setAdapter(new TrackListAdapter(getActivity(), tracks));
	}

	public void onSyncButtonClicked(){
		syncProgress.show();
		// joins the device-track sync, as MainActivity.syncTracksForDevice does
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncDone, new IntentFilter(TracksSyncIntentService.TRACKS_UPDATE_DONE));
		getActivity().startService(new Intent(getActivity(), TracksSyncIntentService.class).setAction(TracksSyncIntentService.TRACKS_UPDATE_ACTION));
	}

	private BroadcastReceiver syncDone = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregistering first means one sync produces one refresh, even if the broadcast is
			// sent again.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			// a new view: progress hidden, list (and its empty footer) reloaded
			getFragmentManager().beginTransaction().detach(MyTracksFragment.this).attach(MyTracksFragment.this).commitAllowingStateLoss();
		}
	};
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	
}
