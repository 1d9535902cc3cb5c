/*
 * A list preference whose choice dialog shows an image next to each entry and whose settings row
 * carries an info button. The constructor reads the optional entryImages array and wraps each
 * drawable; above Gingerbread MR1 it also tints each one with the primary color. onBindView tints
 * the preference's own icon the same way. The inner adapter pairs entry i with image i and checks
 * the entry whose value equals the current one.
 */
package org.tallemex.gui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.ListPreference;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;

import org.bikenatureguide.R;

public class ImageListPreference extends ListPreference
{
    private ArrayList<Drawable> entryImages;
    private InfoPreference info;

    public ImageListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        entryImages = new ArrayList<Drawable>();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
        // A result of 0 means the attribute is absent, and the entry list then shows no images.
        int id = a.getResourceId(R.styleable.ImageListPreference_entryImages, 0);
        if (id != 0) {
            TypedArray ta = a.getResources().obtainTypedArray(id);

            for (int i = 0; i < ta.length(); i++) {
                // Each drawable is wrapped so that DrawableCompat tinting works on every supported
                // version.
                entryImages.add(DrawableCompat.wrap(ta.getDrawable(i)));
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                for (Drawable d : entryImages) {
                    // mutate() gives this drawable its own state, so the tint does not spread to
                    // other uses of the same resource.
                    DrawableCompat.setTint(d.mutate(), context.getResources().getColor(R.color.bng_primary));
                }
            }
            // The typed array is recycled only after every drawable has been read from it.
            ta.recycle();
        }
        a.recycle();
        info = new InfoPreference(this, context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        setLayoutResource(R.layout.settings_image_list);
        View v = super.onCreateView(parent);
        // The icon view is hidden on versions older than Honeycomb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            v.findViewById(android.R.id.icon).setVisibility(View.GONE);
        }
        v.findViewById(android.R.id.widget_frame).setVisibility(View.VISIBLE);
        v.findViewById(R.id.settings_info).setOnClickListener(info);
        // The info button appears only when an info text was configured.
        v.findViewById(R.id.settings_info).setVisibility(info.hasInfoText() ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            Drawable d = getIcon();
            if (d != null) {
                // The icon is wrapped and mutated on every bind before tinting, and setIcon
                // replaces the original.
                d = DrawableCompat.wrap(d).mutate();
                DrawableCompat.setTint(d, getContext().getResources().getColor(R.color.bng_primary));
                setIcon(d);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // The dialog list is backed by this adapter and this preference handles item clicks,
        // before the superclass prepares the rest of the builder.
        builder.setAdapter(new ImageListAdapter(getContext()), this);
        super.onPrepareDialogBuilder(builder);
    }

    private class ImageListAdapter extends ArrayAdapter<CharSequence>
    {
        public ImageListAdapter(Context context)
        {
            // The entries become the list items, each shown in the text1 view of the item layout.
            super(context, R.layout.settings_image_list_item, android.R.id.text1, getEntries());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get default
            View v = super.getView(position, convertView, parent);

            // See if this entry is the current value
            CharSequence[] entryValues = getEntryValues();
            // Bounds checks keep an entry-values array shorter than the entries from throwing. A
            // null current value matches nothing, so no row is checked.
            if (position >= 0 && position < entryValues.length) {
                CharSequence prefValue = getValue();
                CharSequence entryValue = entryValues[position];
                CheckedTextView ctv = (CheckedTextView) v.findViewById(android.R.id.text1);
                ctv.setChecked(entryValue.equals(prefValue));
            }

            // Add image
            if (position >= 0 && position < entryImages.size()) {
                ImageView viewImage = (ImageView) v.findViewById(android.R.id.icon);
                viewImage.setImageDrawable(entryImages.get(position));
            }
            return v;
        }
    }
}
