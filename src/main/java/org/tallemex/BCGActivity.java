package org.tallemex;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.tallemex.util.BNGStyriaBranding;

/**
 * Subclasses must handle the status bar back, home and menu clicks and the positive button of
 * dialogs they show.
 */
public abstract class BCGActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the back button of the statusbar is clicked.
     *
     * @param v The clicked View
     */
    public abstract void onStatusBarBackClicked(View v);

    /**
     * @see BCGActivity#onStatusBarBackClicked(View)
     */
    public abstract void onStatusBarHomeClicked(View v);

    /**
     * @see BCGActivity#onStatusBarBackClicked(View)
     */
    public abstract void onStatusBarMenuClicked(View v);

    public abstract void onDialogPositiveButtonClicked(int dialogId);

    /**
     * @param dr The Drawables to be colored
     */
    public void colorIconToStatusBarColor(Drawable[] dr) {
        // Each drawable is wrapped and mutated before tinting, so the tint stays on this instance
        // and not on other users of the same drawable resource.
        BNGStyriaBranding branding = new BNGStyriaBranding();
        branding.initCurrentThemeAttributes(getTheme());
        for (Drawable icon : dr)
            DrawableCompat.setTint(DrawableCompat.wrap(icon).mutate(), branding.getBrandedStatusBarColor());
    }

    /**
     * Will set the Colors of Drawables associated with a TextView to the brandings StatusbarColor
     *
     * @param tvs      The TextViews associated with icons
     * @param iconSide The constant indicating the Orientation of the Icons
     */
    protected void colorIconToStatusBarColor(TextView[] tvs, int iconSide) {
        BNGStyriaBranding branding = new BNGStyriaBranding();
        branding.initCurrentThemeAttributes(getTheme());
        Drawable[] dr = new Drawable[tvs.length];
        for (int i = 0; i < dr.length; i++) {
            // iconSide follows the getCompoundDrawables order (0 left, 1 top, 2 right, 3 bottom);
            // any other value throws ArrayIndexOutOfBoundsException.
            // The tinted wrapper, which on some platforms is not the drawable itself, is set back.
            dr[i] = DrawableCompat.wrap(tvs[i].getCompoundDrawables()[iconSide]).mutate();
        }
        for (Drawable icon : dr)
            DrawableCompat.setTint(icon, branding.getBrandedStatusBarColor());

        // Only the iconSide slot is ever filled, so setting the drawables again clears any icons
        // on the other three sides of each TextView.
        Drawable[] drWithPos = new Drawable[4];
        for (int i = 0; i < tvs.length; i++) {
            drWithPos[iconSide] = dr[i];
            tvs[i].setCompoundDrawablesWithIntrinsicBounds(drWithPos[0], drWithPos[1], drWithPos[2], drWithPos[3]);
        }
    }

}
