package org.tallemex.introduction;

import org.tallemex.BCGApp;
import org.bikenatureguide.R;

/**
 * Radio tags must be routing profile numbers 0 to 2 in decimal, stored as an int.
 */
public class RoutingAlgorithmFragment extends RadioGroupFragment
{
	@Override
	protected int getRadioGroupId()
	{
		return R.id.introduction_routing_group;
	}

	@Override
	protected boolean isOptionSet(String tag)
	{
		return Integer.toString(BCGApp.getSettings().getRoutingProfile()).equals(tag);
	}

	@Override
	protected void setOption(String tag)
	{
		BCGApp.getSettings().setRoutingProfile(Integer.parseInt(tag));
	}
}
