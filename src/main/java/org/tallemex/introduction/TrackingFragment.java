/*
 * Binds the intro's tracking radio group to the tracking setting, whose stored text is compared
 * with each radio's tag. An extra button records that the tracking info was viewed and shows an
 * explanation dialog with clickable links.
 */
package org.tallemex.introduction;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.tallemex.BCGApp;
import org.bikenatureguide.R;

public class TrackingFragment extends RadioGroupFragment
{
	@Override
	protected int getRadioGroupId()
	{
		return R.id.introduction_tracking_group;
	}

	@Override
	protected boolean isOptionSet(String tag)
	{
		return BCGApp.getSettings().getTrackingSetting().equals(tag);
	}

	@Override
	protected void setOption(String tag)
	{
		BCGApp.getSettings().setTrackingSetting(tag);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		Button button = (Button) view.findViewById(R.id.introduction_textpage_button);
		button.setOnClickListener(new View.OnClickListener()
		{
				@Override
			public void onClick(View v)
			{
				BCGApp.getSettings().setTrackingInfoViewed();

				// The message view is found in the dialog after show(); the link movement method
				// makes links in the message text respond to taps.
				TextView messageView = (TextView) new AlertDialog.Builder(TrackingFragment.this.getActivity()).setTitle(R.string.settings_recording).setMessage(R.string.settings_recording_stext).setNeutralButton(android.R.string.ok, null).show().findViewById(android.R.id.message);
				messageView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		});
	}
}
