/*
 * Base class for intro pages whose layout holds a radio group bound to one setting. Subclasses
 * name the group and map each radio's tag to the setting. After the view is created, each tagged
 * radio gets this fragment as its click listener, and the radio matching the stored value is
 * checked.
 */
package org.tallemex.introduction;

import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioGroup;

import org.tallemex.gui.LayoutFragment;

public abstract class RadioGroupFragment extends LayoutFragment implements View.OnClickListener
{
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		RadioGroup radioGroup = (RadioGroup) view.findViewById(getRadioGroupId());

		for (int i = 0; i < radioGroup.getChildCount(); i++)
		{
			View radio = radioGroup.getChildAt(i);
			if (radio.getTag() != null)
			{
				radio.setOnClickListener(this);

				if ((radio instanceof Checkable) && (isOptionSet(radio.getTag().toString())))
				{
					((Checkable) radio).setChecked(true);
				}
			}
		}
	}

	protected abstract int getRadioGroupId();

	protected abstract boolean isOptionSet(String tag);

	protected abstract void setOption(String tag);

	@Override
	public void onClick(View view)
	{
		if (view.getTag() != null)
		{
			// The setting is stored first and then every tagged radio is checked against it again,
			// so the checked state follows the stored value.
			setOption(view.getTag().toString());

			RadioGroup radioGroup = (RadioGroup) this.getView().findViewById(getRadioGroupId());

			for (int i = 0; i < radioGroup.getChildCount(); i++)
			{
				View radio = radioGroup.getChildAt(i);

				if ((radio instanceof Checkable) && (radio.getTag() != null) && (isOptionSet(radio.getTag().toString())))
				{
					((Checkable) radio).setChecked(true);
				}
			}
		}
	}
}
