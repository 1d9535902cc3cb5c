/*
 * Background task that downloads banner images and either puts them into image views or hands them
 * to a listener. The Banner objects passed to execute are sorted, only those with priority 0 or 1
 * are downloaded, and the list is reduced by BannerDisplay.filterLargeBanner. onPostExecute then
 * runs on the UI thread. If views is null, which is the case only with the listener constructor,
 * the list goes to the listener. Otherwise the images fill the views in order, and a container is
 * shown or hidden depending on whether anything was fetched.
 */
package org.tallemex.gui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.tallemex.data.DownloadHelper;
import org.tallemex.data.model.Banner;
import org.tallemex.util.App;
import org.bikenatureguide.R;

public class BCGImageDownloader extends AsyncTask<Object, Void, List<BannerDisplay.BitmapAndLink>> {
	private ImageView[] views;
	private boolean isPicture;
	private View viewContainer;
	private BCGImageDownloadListener listener;
	private Object object;

	/**
	 * Looks up the image views by id and hides them up front, so only views that later receive a
	 * bitmap or the placeholder become visible. A containerId of 0 means there is no container.
	 */
	public BCGImageDownloader(View rootView, int[] imageviewIds, int containerId, boolean isPicture) {
		views = new ImageView[imageviewIds.length];
		for (int i = 0; i < imageviewIds.length; i++) {
			views[i] = (ImageView)rootView.findViewById(imageviewIds[i]);
			views[i].setVisibility(View.GONE);
		}

		this.isPicture = isPicture;

		if (containerId != 0)
			viewContainer = rootView.findViewById(containerId);
	}

	/**
	 * Hides every given view for the same reason; container may be null.
	 */
	public BCGImageDownloader(ImageView[] views, View container, boolean isPicture) {
		this.views = views;

		for (int i = 0; i < views.length; i++)
			this.views[i].setVisibility(View.GONE);

		this.isPicture = isPicture;
		this.viewContainer = container;
	}
	
	/**
	 * Leaves views null, which makes onPostExecute deliver the result to the listener.
	 */
	public BCGImageDownloader(BCGImageDownloadListener listener, Object object) {
		this.listener = listener;
		this.object = object;
	}

	@Override
	protected List<BannerDisplay.BitmapAndLink> doInBackground(Object... params) {
		List<BannerDisplay.BitmapAndLink> bitmaps = new ArrayList<BannerDisplay.BitmapAndLink>();
		DownloadHelper dh = new DownloadHelper();
		
		//order banners by priority, then by id
		TreeSet<Banner> sortedBanners = new TreeSet<Banner>(new Comparator<Banner>(){
			// Compares by priority difference, and on a tie by id difference; for example,
			// priority 0 with id 9 sorts before priority 1 with id 5. Two banners with equal
			// priority and equal id compare as 0, so the TreeSet keeps only the first one added.
			public int compare(Banner lhs, Banner rhs) {
				return lhs.priority - rhs.priority == 0 ? lhs.id - rhs.id : lhs.priority - rhs.priority;
			}});
		// Every parameter must be a Banner, or the cast throws ClassCastException.
		for (Object o: params) {
			sortedBanners.add((Banner)o);
			App.log("adding banner " + ((Banner)o).id + " prio " + ((Banner)o).priority);
		}
		
		for (Banner b : sortedBanners) {
			// Banners with other priorities are logged when added but never downloaded.
			if (b.priority == 1 || b.priority == 0) {
				App.log("getting banner " + b.url);
				
				//empty link = null link
				if ("".equals(b.link))
					b.link = null;
				
				Bitmap bitmap;
				// A null bitmap means the download failed; that banner is left out, so the result
				// can be shorter than the input.
				bitmap = dh.downloadBanner(b);
				
				if (bitmap != null) {
					App.log("banner fetched successfully! " + b.id + " " + b.link);
					bitmaps.add(new BannerDisplay.BitmapAndLink(bitmap, b.link));
				}
				else {
					App.log("banner not fetched " + b.id);
				}
			}
		}
		// If at least two were fetched and one is wide, only that one remains.
		BannerDisplay.filterLargeBanner(bitmaps);
		return bitmaps;
	}

	@Override
	protected void onPostExecute(List<BannerDisplay.BitmapAndLink> result) {
		if (views == null) {
			// The listener may be null, in which case the result is dropped.
			if (listener != null)
				listener.hasImage(result, object);
		}
		else {
			if (viewContainer != null)
				viewContainer.setVisibility(result.size() > 0 ? View.VISIBLE : View.GONE);
	
			// With isPicture and no results, every view shows the city placeholder rather than
			// staying hidden.
			if (isPicture && result.size() == 0) {
				for (int i = 0; i < views.length; i++) {
					views[i].setImageResource(R.drawable.city_placeholder);
					views[i].setVisibility(View.VISIBLE);
				}
			}
			else {
				// Views beyond the number of results stay hidden; for example, three views and two
				// results leave the third view gone.
				for (int i = 0; i < views.length && i < result.size(); i++) {
					views[i].setImageBitmap(result.get(i).bitmap);
					
					String link = result.get(i).link;
					// Only views with a link are clickable and get an OpenLinkListener.
					views[i].setClickable(link != null);
					views[i].setVisibility(View.VISIBLE);
					if (link != null)
						views[i].setOnClickListener(new BannerDisplay.OpenLinkListener(link));
				}
			}
		}
	}
}
