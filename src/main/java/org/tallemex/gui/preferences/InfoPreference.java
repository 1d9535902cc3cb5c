package org.tallemex.gui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.bikenatureguide.R;

/**
 * Add this to a preference which has an info button.
 * The displayInfoDialog method may be useful to use it with a custom
 * DialogPreference.
 * If there is no infoText set, then displayInfoDialog won't have any effect.
 */
public class InfoPreference implements View.OnClickListener
{
    private CharSequence infoText;
    private Context context;
    private Preference preference;

    public InfoPreference(Preference preference, Context context, AttributeSet attrs)
    {
        super();
        this.preference = preference;
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoPreference);
        infoText = a.getText(R.styleable.InfoPreference_infoText);
        a.recycle();
    }

    public CharSequence getInfoText() {
        return infoText;
    }

    public boolean hasInfoText() {
        return (infoText != null);
    }

    public void displayInfoDialog()
    {
        if (hasInfoText()) {
            TextView message = (TextView) new AlertDialog.Builder(this.context)
                    .setTitle(preference.getTitle())
                    .setMessage(infoText)
                    .setNeutralButton(android.R.string.ok, null)
                    .show().findViewById(android.R.id.message);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(View v) {
        displayInfoDialog();
    }
}
