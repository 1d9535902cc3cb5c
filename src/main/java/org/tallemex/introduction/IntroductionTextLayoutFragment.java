/*
 * Builds a plain introduction page with a title, body text and an image, all passed in through
 * fragment arguments. instanceWithParameters creates the fragment through
 * LayoutFragment.instanceWithLayout and adds these values to its arguments. onCreateView then
 * reads them back into the views of the inflated layout.
 */
package org.tallemex.introduction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.tallemex.gui.LayoutFragment;
import org.bikenatureguide.R;

public class IntroductionTextLayoutFragment extends LayoutFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ((TextView) view.findViewById(R.id.introduction_textpage_title)).setText(this.getArguments().getCharSequence("title"));
        ((TextView) view.findViewById(R.id.introduction_textpage_text)).setText(this.getArguments().getCharSequence("text"));
        ((ImageView) view.findViewById(R.id.introduction_textpage_image)).setImageResource(this.getArguments().getInt("image"));

        int pageNumber = this.getArguments().getInt("pageNumber");
        int pageCount = this.getArguments().getInt("pageCount");

        return view;
    }

    public static IntroductionTextLayoutFragment instanceWithParameters(int layoutId, String title, String text, int image, int pageNumber, int pageCount)
    {
        IntroductionTextLayoutFragment frag = LayoutFragment.instanceWithLayout(IntroductionTextLayoutFragment.class, layoutId, true);

        Bundle args = new Bundle();
        // The arguments set by instanceWithLayout are copied first, so the layout settings stored
        // there survive when setArguments replaces the bundle.
        args.putAll(frag.getArguments());
        args.putString("title", title);
        args.putString("text", text);
        args.putInt("pageNumber", pageNumber);
        args.putInt("pageCount", pageCount);
        args.putInt("image", image);
        frag.setArguments(args);

        return frag;
    }
}
