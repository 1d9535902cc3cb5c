/*
 * Supplies the eight introduction pages to a ViewPager and listens to its page changes. The last
 * page is an empty LayoutFragment: once the pager settles on it, the host is told to hide the
 * introduction, so swiping past the final real page closes it. When the current page is a
 * StoreFragment, its video plays when scrolling stops and pauses while scrolling.
 */
package org.tallemex.introduction;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;

import org.tallemex.gui.LayoutFragment;
import org.tallemex.util.FragmentArrayPagerAdapter;
import org.bikenatureguide.R;

public class IntroductionPagerAdapter extends FragmentArrayPagerAdapter implements ViewPager.OnPageChangeListener
{
	private IntroductionControls controls;
	/**
	 * Set by onPageSelected; onPageScrollStateChanged reads it to tell which page the pager
	 * settled on.
	 */
	private int currentPage = 0;

	public IntroductionPagerAdapter(FragmentActivity activity, IntroductionControls controls)
	{
		super(activity, new Fragment[]
		{
		LayoutFragment.instanceWithLayout(LayoutFragment.class, R.layout.introduction_page1, true),
		LayoutFragment.instanceWithLayout(BikeTypeFragment.class, R.layout.introduction_biketype, true),
		LayoutFragment.instanceWithLayout(RoutingAlgorithmFragment.class, R.layout.introduction_routing_algorithm, true),
		IntroductionTextLayoutFragment.instanceWithParameters(R.layout.introduction_textpage, activity.getString(R.string.intro_offline_title), activity.getString(R.string.intro_offline_text), R.drawable.intro_04_offline, 3, 6),
		LayoutFragment.instanceWithLayout(TrackingFragment.class, R.layout.introduction_tracking, true),
		IntroductionTextLayoutFragment.instanceWithParameters(R.layout.introduction_textpage, activity.getString(R.string.intro_feedback_title), activity.getString(R.string.intro_feedback_text), R.drawable.intro_06_feedback, 5, 6),
		LayoutFragment.instanceWithLayout(StoreFragment.class,  R.layout.introduction_finnmount, true),
		new LayoutFragment()
		});

		this.controls = controls;
	}

	@Override
	public void onPageSelected(int position)
	{
		this.currentPage = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		Log.d("TalleMex", "onPageScrolled: " + position + ", " + positionOffset + ", " + positionOffsetPixels);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// Example: with eight pages, selecting index 7 and reaching the idle state calls
		// hideIntroductionScreen.
		if ((this.currentPage == (this.getCount() - 1)) && (state == ViewPager.SCROLL_STATE_IDLE))
		{
			this.controls.hideIntroductionScreen();
		}

		// Any state other than idle, such as dragging or settling, pauses the video.
		if (this.getItem(this.currentPage) instanceof StoreFragment)
		{
			StoreFragment frag = (StoreFragment) this.getItem(this.currentPage);

			if (state == ViewPager.SCROLL_STATE_IDLE)
			{
				frag.play();
			}
			else
			{
				frag.pause();
			}
		}
	}
}
