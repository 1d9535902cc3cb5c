/*
 * Binds the intro's bike-type radio group to the settings. Each radio's tag holds the bike profile
 * number as text, which is compared with the stored int profile and parsed back into it.
 */
package org.tallemex.introduction;

import org.tallemex.BCGApp;
import org.bikenatureguide.R;

public class BikeTypeFragment extends RadioGroupFragment
{
	@Override
	protected int getRadioGroupId()
	{
		return R.id.introduction_biketype_group;
	}

	@Override
	protected boolean isOptionSet(String tag)
	{
		return Integer.toString(BCGApp.getSettings().getBikeProfile()).equals(tag);
	}

	@Override
	protected void setOption(String tag)
	{
		BCGApp.getSettings().setBikeProfile(Integer.parseInt(tag));
	}
}
