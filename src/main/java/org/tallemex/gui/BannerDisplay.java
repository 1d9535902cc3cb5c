/*
 * Picks and shows sponsor banners for a city on an activity's screen, and holds helpers shared
 * with BCGImageDownloader. displayBanners loads the city's banners from the database if needed and
 * takes at most two bitmaps from local files with getBannerBitmapsByPriority. It passes them
 * through filterLargeBanner and fills banner1 and banner2. It then slides the acknowledgement
 * container in or out and toggles the progress info view. BitmapAndLink pairs an image with its
 * optional link, and OpenLinkListener opens that link when a banner is tapped.
 */
package org.tallemex.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.data.model.Banner;
import org.tallemex.data.model.City;
import org.tallemex.util.App;
import org.tallemex.util.FileUtils;
import org.bikenatureguide.R;

public class BannerDisplay {

	/**
	 * Width in pixels, as returned by Bitmap.getWidth, at or above which a banner counts as large.
	 */
	private static int LARGE_BANNER_MIN_WIDTH = 201;

	/**
	 * takes a City, an Activity and displays banners / acknowledgements
	 */
	public static void displayBanners(final Activity parent, City city) {

		// Banners not yet loaded are fetched into the city object before selection.
		if (city.banners == null) {
			BCGApp.getDBWrapper().getCityBanners(city);
		}

		// At most two banners, each with priority 2 or lower.
		List<BitmapAndLink> bitmaps = getBannerBitmapsByPriority(city, 2, 2); //first two banners

		filterLargeBanner(bitmaps);

		final boolean foundBitmaps = bitmaps.size() > 0;

		// With no bitmaps, banner1 keeps whatever it showed before; the container is hidden
		// further down instead.
		if (foundBitmaps) {
			((ImageView)parent.findViewById(R.id.banner1)).setImageBitmap(bitmaps.get(0).bitmap);
			String link = bitmaps.get(0).link;
			parent.findViewById(R.id.banner1).setClickable(link != null);
			if (link != null) {
				parent.findViewById(R.id.banner1).setOnClickListener(new BannerDisplay.OpenLinkListener(link));
			}
		}
		if (bitmaps.size() > 1) {
			((ImageView)parent.findViewById(R.id.banner2)).setImageBitmap(bitmaps.get(1).bitmap);
			String link = bitmaps.get(1).link;
			parent.findViewById(R.id.banner2).setClickable(link != null);
			if (link != null) {
				parent.findViewById(R.id.banner2).setOnClickListener(new BannerDisplay.OpenLinkListener(link));
			}
		}

		// banner2 is shown only when a second bitmap survived the large-banner filter.
		parent.findViewById(R.id.banner2).setVisibility(bitmaps.size() > 1 ? View.VISIBLE : View.GONE);

		final View parentView = parent.findViewById(R.id.city_sponsor_acknowledgements);
		if (parentView != null) {
			boolean visible = parentView.getVisibility() == View.VISIBLE;

			int endState = foundBitmaps? View.VISIBLE : View.GONE;

			// An animation is used only when the visibility has to change: slide in when the
			// container is hidden and banners were found, slide out when it is visible and none
			// were found; otherwise it is left as it is.
			Animation slideAnimation = null;

			if (!visible && foundBitmaps) {				
				slideAnimation = AnimationUtils.loadAnimation(parent, R.anim.slide_in_below);
			}
			else if (visible && !foundBitmaps) {
				slideAnimation = AnimationUtils.loadAnimation(parent, R.anim.slide_out_below);
			}
			
			if (slideAnimation != null) {
				final int finalVisibility = endState;
				slideAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						parentView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						parentView.setVisibility(finalVisibility);
					}
				});

				// Made visible before the animation starts so the slide is seen even when sliding
				// out; onAnimationEnd then applies the final visibility.
				parentView.setVisibility(View.VISIBLE);
				parentView.startAnimation(slideAnimation);
			}
		}

		// The progress info view takes the banners' place and is shown only when no banner was
		// found.
		View progressInfoView = parent.findViewById(R.id.progress_info);
		if (progressInfoView != null) {
			progressInfoView.setVisibility(foundBitmaps ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Returns a list of banner bitmaps with priority <= maxPriority. Banners with priority zero come first,
	 * the others are chosen randomly.
	 * @param highestNumber	stop when found (at most) this number of banners
	 * @param maxPriority	don't consider banners with priority larger than this 
	 */

	private static List<BitmapAndLink> getBannerBitmapsByPriority(City city, int highestNumber, int maxPriority) {
		// A city without banners yields an empty list.
		List<BitmapAndLink> ret;
		if (city.banners == null) {
			ret = new ArrayList<BitmapAndLink>();
		}
		else {
			ret = new ArrayList<BitmapAndLink>();

			//poor man's recursion
			List<Banner> input = new ArrayList<Banner>();
			for (Banner b : city.banners) {
				if (b.priority <= maxPriority) {
					input.add(b);
				}
			}
			// Each pass removes exactly one banner from input, so the loop ends; banners whose
			// bitmap file is missing are removed but do not count toward highestNumber.
			nextBanner:
			while (input.size() > 0 && ret.size() < highestNumber) {

				//find first banner with priority zero and display it
				for (int i = 0; i < input.size(); i++) {
					Banner b = input.get(i);
					if (b.priority == 0) {
						Bitmap bitmap = FileUtils.getBannerBitmap(city, b);
						if (bitmap != null)
							ret.add(new BitmapAndLink(bitmap, b.link));
						input.remove(i);
						continue nextBanner;
					}
				}

				//else get a random index and delete it
				int idx = (int)(Math.random() * input.size());
				Bitmap bitmap = FileUtils.getBannerBitmap(city, input.get(idx));
				if (bitmap != null)
					ret.add(new BitmapAndLink(bitmap, input.get(idx).link));
				input.remove(idx);
			}
		}
		return ret;
	}

	/**
	 * If there are at least two banners and one of them is large, keeps only the first large banner.
	 */
	public static void filterLargeBanner(List<BitmapAndLink> banners) {
		// Lists with fewer than two entries are left unchanged; null entries and entries without a
		// bitmap are skipped. For example, widths 120, 300 and 250 leave only the 300-wide banner.
		if (banners.size() >= 2) {
			BitmapAndLink foundBanner = null;
			for (BitmapAndLink b : banners) {
				if (b != null && b.bitmap != null && b.bitmap.getWidth() >= LARGE_BANNER_MIN_WIDTH) {
					foundBanner = b;
					break;
				}
			}
			if (foundBanner != null) {
				banners.clear();
				banners.add(foundBanner);
			}
		}
	}

	public static class OpenLinkListener implements View.OnClickListener {
		private String url;

		public OpenLinkListener(String url) {
			this.url = url;
		}

		/**
		 * Opens the URL with an ACTION_VIEW intent; if no activity can handle it, the error is
		 * logged and the tap does nothing.
		 */
		public void onClick(View v) {
			if (url != null) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				try {
					v.getContext().startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					App.log("catched bad URL : " + url);
					e.printStackTrace();
				}
			}
		}

	}

	public static class BitmapAndLink {
		public Bitmap bitmap;
		public String link;

		public BitmapAndLink(Bitmap bitmap, String link) {
			this.bitmap = bitmap;
			this.link = link;
		}
	}


}
