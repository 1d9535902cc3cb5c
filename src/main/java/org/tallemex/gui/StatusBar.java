/*
 * Builds a status bar from the statusbar_layout resource, inflated into the view itself, and gives
 * callers its menu button, text, search field and divider views plus methods that restyle it per
 * screen. The child fields are filled in onFinishInflate, which runs when the bar is inflated from
 * XML, so the getters and restyling methods work only after that. modifyForMapScreen,
 * modifyForMenus and modifyBlack return the bar so calls can be chained.
 */
package org.tallemex.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.bikenatureguide.R;

public class StatusBar extends RelativeLayout implements View.OnClickListener {
	public static final String TAG = "StatusBar";

	protected View view;

	protected ImageButton statusBarMenuButton;
	protected TextView statusBarText;
	protected BCGAutoCompleteTextView statusBarSearchView;
	protected TextView nrhackView;
	protected LinearLayout statusBarDivider;
	protected LinearLayout statusbarContainer;
    protected Context context;
    protected Button statusBarMultiButton;

	/**
	 * Neither inflates the layout nor stores context, so the child views stay null and methods
	 * that read context cannot run; XML inflation goes through the two-argument constructor.
	 */
	public StatusBar(Context context, ViewGroup parentView) {
		super(context);
	}

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);

        // Inflating with this as root attaches the layout's views as children of the bar, so the
        // findViewById calls in onFinishInflate find them.
        view = LayoutInflater.from(getContext()).inflate(R.layout.statusbar_layout, this);
        this.context = context;
	}

	public ImageButton getStatusBarMenuButton() {
		return this.statusBarMenuButton;
	}
	public TextView getStatusBarText() {
		return this.statusBarText;
	}
	public BCGAutoCompleteTextView getStatusBarSearchView() {
		return this.statusBarSearchView;
	}

	public TextView getNrHackView() {
		return this.nrhackView;
	}

	public LinearLayout getStatusBarDivider() {
		return this.statusBarDivider;
	}

	public LinearLayout getStatusBarContainer() {
		return this.statusbarContainer;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		statusBarMenuButton = (ImageButton) findViewById(R.id.statusBarMenuButton);
		this.statusBarMultiButton = (Button) findViewById(R.id.statusBarMultiButton);
		statusBarText = (TextView) findViewById(R.id.statusBarText);
		statusBarSearchView = (BCGAutoCompleteTextView) findViewById(R.id.searchTextView);
		statusbarContainer = (LinearLayout) findViewById(R.id.statusBarContainer);
		nrhackView = (TextView) findViewById(R.id.nrHackView);
		statusBarDivider = (LinearLayout) findViewById(R.id.statusBarDivider);

		// Registering a listener also marks the bar clickable, so taps on its own area are
		// consumed by the bar even though onClick does nothing.
		setOnClickListener(this);
	}

    /**
     * Like the first constructor, this one leaves the layout uninflated and context null.
     */
    public StatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStatusText(CharSequence chars) {
        statusBarText.setText(chars);
    }

    public void setStatusText(int id) {

        // id is read as a string resource id, so the text shown is that resource, not the number.
        statusBarText.setText(id);
    }

    /**
     * Swaps the plain text for the search field and the multi button with a search icon, on a
     * black background.
     */
    public StatusBar modifyForMapScreen() {
        this.statusBarText.setVisibility(View.GONE);
        statusBarMultiButton.setVisibility(View.VISIBLE);
        statusBarSearchView.setVisibility(View.VISIBLE);
        statusbarContainer.setBackgroundColor(Color.BLACK);
        statusBarMultiButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_white_24dp, 0, 0,0);
        return this;
    }

    public void show(boolean show) {
        if (show) {
            this.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space in the layout, so views laid out
            // around it do not shift.
            this.setVisibility(View.INVISIBLE);
        }
    }

    public void modifyForStartScreen() {
        statusbarContainer.setTag("");
        statusbarContainer.setBackgroundColor(context.getResources().getColor(
                R.color.statusbar_start_color));

        statusBarMenuButton.setVisibility(View.VISIBLE);


        statusBarText.setVisibility(View.GONE);
        statusBarDivider.setVisibility(View.GONE);
    }



    public StatusBar modifyForMenus(boolean startscreen) {
        statusBarText.setClickable(true);
        statusBarDivider.setVisibility(View.VISIBLE);
        return this;
    }

    public StatusBar modifyBlack() {
        statusBarDivider.setVisibility(View.VISIBLE);
        statusBarDivider.setBackgroundColor(context.getResources().getColor(R.color.statusbar_divider_dark));
        statusbarContainer.setBackgroundColor(getResources().getColor(android.R.color.black));
        statusBarText.setClickable(true);
        statusBarText.setTextColor(Color.WHITE);
        return this;
    }

    @Override
    public void onClick(View v) {

    }
}
