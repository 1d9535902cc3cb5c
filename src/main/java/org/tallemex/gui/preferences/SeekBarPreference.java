/*
 * Shows an integer setting as a seek bar between two text labels, with an optional info button.
 * The label texts and the maximum come from the XML attributes. The stored or default value is
 * loaded into progress before the view is built, and onCreateView passes max and progress to a
 * SmoothSeekBarHelper that has this object as its delegate listener. The value is written back
 * only when a drag ends, by reading the helper's model progress and persisting it.
 */
package org.tallemex.gui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.Preference;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.tallemex.util.SmoothSeekBarHelper;
import org.bikenatureguide.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Handles clicks on the info button; its constructor gets this preference and the same XML
     * attributes.
     */
    private InfoPreference info;
    private CharSequence leftEntry, rightEntry;
    /**
     * progress holds the value shown when a view is created and also the value last persisted; max
     * goes to the helper unchanged.
     */
    private int max = 0, progress = 0;
    /**
     * A new helper is created in each onCreateView call; onStopTrackingTouch reads from it, so a
     * drag can only end after a view exists.
     */
    private SmoothSeekBarHelper seekBarHelper;

    public SeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Missing values give null labels and max 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        this.leftEntry = a.getText(R.styleable.SeekBarPreference_leftEntry);
        this.rightEntry = a.getText(R.styleable.SeekBarPreference_rightEntry);
        this.max = a.getInt(R.styleable.SeekBarPreference_android_max, 0);
        a.recycle();

        this.info = new InfoPreference(this, context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // Reads android:defaultValue as an int, falling back to 0 when the attribute is absent;
        // the result reaches onSetInitialValue as defaultValue.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // When a stored value exists, the persisted int wins and the default is ignored; otherwise
        // a null or non-Integer default falls back to 0.
        if (restoreValue)
        {
            this.progress = getPersistedInt(0);
        }
        else
        {
            if ((defaultValue != null) && (defaultValue instanceof Integer))
            {
                this.progress = (Integer) defaultValue;
            }
            else
            {
                this.progress = 0;
            }
        }
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        // Tinting runs only above API 10. mutate gives the wrapped drawable its own state, so the
        // tint does not carry over to other uses of the same icon drawable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            Drawable icon = this.getIcon();
            if (icon != null)
            {
                Drawable preIcon = DrawableCompat.wrap(icon).mutate();
                DrawableCompat.setTint(preIcon, this.getContext().getResources().getColor(R.color.bng_primary));
                this.setIcon(preIcon);
            }
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // The layout has to be set before super.onCreateView, which inflates it.
        this.setLayoutResource(R.layout.settings_seek_bar);

        View view = super.onCreateView(parent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            view.findViewById(android.R.id.icon).setVisibility(View.GONE);
        }

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.settings_seek_bar);
        // The bar starts at the progress loaded in onSetInitialValue, so it shows the stored
        // value.
        this.seekBarHelper = new SmoothSeekBarHelper(seekBar, max, progress);
        this.seekBarHelper.setDelegateListener(this);

        // Fills the secondary track across the whole bar.
        seekBar.setSecondaryProgress(seekBar.getMax());

        ((TextView) view.findViewById(R.id.settings_seek_left)).setText(leftEntry);
        ((TextView) view.findViewById(R.id.settings_seek_right)).setText(rightEntry);

        view.findViewById(android.R.id.widget_frame).setVisibility(View.VISIBLE);

        view.findViewById(R.id.settings_info).setOnClickListener(info);
        // The info button is shown only when the InfoPreference has text to show.
        view.findViewById(R.id.settings_info).setVisibility(info.hasInfoText() ? View.VISIBLE : View.GONE);

        return view;
    }

    public int getValue()
    {
        return this.progress;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Nothing to do here
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Nothing to do here
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Changes made during the drag are ignored, and only the model value at release is stored;
        // for example, a drag ending at model value 3 persists 3.
        this.progress = this.seekBarHelper.getModelProgress();
        persistInt(progress);
    }
}
