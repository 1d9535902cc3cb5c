package org.tallemex.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Pages through a fixed array of fragments, one page per entry.
 */
public class FragmentArrayPagerAdapter extends FragmentPagerAdapter
{
	private Fragment[] fragments;

	public FragmentArrayPagerAdapter(FragmentActivity activity, Fragment[] fragments)
	{
		super(activity.getSupportFragmentManager());
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position)
	{
		return this.fragments[position];
	}

	@Override
	public int getCount()
	{
		return this.fragments.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// After a restore the fragment manager hands back its own instance; keep that one.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		this.fragments[position] = fragment;
		return fragment;
	}
}
