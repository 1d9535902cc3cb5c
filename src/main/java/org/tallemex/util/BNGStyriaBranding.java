/*
 * Holds the branding style chosen from the current city and applies it: it picks the activity
 * theme, reads the themed colors into fields, and recolors or shows and hides views of the main
 * screen. setCurrentBrandingStyle must run before setThemeForBrandingAndInitAttributes, which
 * fills the color fields that brandMainActivity, brandHomeIcons, themeButtonStateList and
 * getThemedColorStateList read; until then those colors are zero.
 */
package org.tallemex.util;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.tallemex.BCGApp;
import org.tallemex.MainActivity;
import org.tallemex.data.model.City;
import org.bikenatureguide.R;

public class BNGStyriaBranding {
    public static final int BRANDING_STYLE_NO_BRANDING = 0;
    public static final int BRANDING_STYLE_STYRIA_BRANDING = 1;


    /**
     * Starts unbranded until setCurrentBrandingStyle is called.
     */
    private int currentBrandingStyle = BRANDING_STYLE_NO_BRANDING;
    private int brandedActionColor;
    private int brandedActionColorDisabled;
    private int brandedStatusBarColor;
    private int brandedStatusBarDividerColor;
    private int brandedTextColor;
    private int colorPrimary;
    private int genericBNGStatusBarColor = Color.parseColor("#1B4E18");
    private int styriaColor = Color.parseColor("#669805");



    // GETTER

    public int getBrandedActionColor() {
        return brandedActionColor;
    }

    public int getBrandedStatusBarColor() {
        return brandedStatusBarColor;
    }

    public int getBrandedStatusBarDividerColor() {
        return brandedStatusBarDividerColor;
    }

    public int getBrandedTextColor() {
        return brandedTextColor;
    }

    public int getColorPrimary() {
        return colorPrimary;
    }

    public int getCurrentBrandingStyle() {
        return currentBrandingStyle;
    }

    public Drawable getCurrentHomeBackgroundDrawable(Resources.Theme theme){
        TypedArray attrs = theme.obtainStyledAttributes(new int[]{R.attr.brandedHomeScreenBackground });
        Drawable current = attrs.getDrawable(0);
        attrs.recycle();
        // mutate gives this caller its own drawable state, so later changes to it do not affect
        // other users of the same theme drawable.
        return current.mutate();
    }

    // Setter

    public void setCurrentBrandingStyle(City city) {
        String code;
        // A null city maps to an empty code, which keeps the string switch from throwing and falls
        // to the unbranded default.
        if(city != null){
            code = city.code;
        }
        else{
            code = "";
        }

        switch(code){
            // Only the exact, case-sensitive code "styria" selects Styria branding; every other
            // code resets to no branding.
            case "styria":
                this.currentBrandingStyle = BRANDING_STYLE_STYRIA_BRANDING;
                break;
            default:
                this.currentBrandingStyle = BRANDING_STYLE_NO_BRANDING;
        }
    }

    // main Lifecycle
    public void brandMainActivity(MainActivity mainActivity, City city) {
        boolean forStyria = false;
        if (currentBrandingStyle == BRANDING_STYLE_STYRIA_BRANDING)forStyria = true;

        // The home background comes from the theme set earlier, so the activity's theme must
        // already be applied.
        mainActivity.findViewById(R.id.startScreenContainer).setBackgroundDrawable(getCurrentHomeBackgroundDrawable(mainActivity.getTheme()));
        brandSkylines(mainActivity);
        brandCityBar(mainActivity,forStyria);
        brandStatusBar(mainActivity, forStyria);

        boolean hasBanner = forStyria;

        ImageView im = mainActivity.findViewById(R.id.brandingBanner);
        Bitmap bm = null;
        // The banner is loaded from the database only for Styria; otherwise the image is set to
        // null, clearing any earlier banner.
        if(hasBanner) bm = BCGApp.getDBWrapper().getCityBannersBitmap(city);
        if(im != null){
            im.setImageBitmap(bm);
            im.setVisibility(hasBanner ? View.VISIBLE : View.GONE);
        }

        View finnImageView = mainActivity.findViewById(R.id.finn);
        // The finn view is shown exactly when the banner is hidden; unlike the banner, it is
        // assumed to exist in the layout.
        finnImageView.setVisibility(hasBanner ? View.GONE : View.VISIBLE);

    }

    public void brandCityBar(MainActivity mainActivity, boolean forStyria){
        View v = mainActivity.findViewById(R.id.verticalDivider1);
        View v2 = mainActivity.findViewById(R.id.verticalDivider2);
        // Both dividers take the themed divider color whatever forStyria says.
        v.setBackgroundColor(brandedStatusBarDividerColor);
        v2.setBackgroundColor(brandedStatusBarDividerColor);
    }

    // function to recolor the status bar to the styria color
    private void brandStatusBar(Activity mainActivity, boolean forStyria) {
        // For Styria the container is transparent so the background behind it shows; otherwise it
        // uses the status bar color resource, and the menu icon is tinted with the branded status
        // bar color or white to match.
        mainActivity.findViewById(R.id.statusBarContainer).setBackgroundColor(forStyria ? Color.TRANSPARENT : mainActivity.getResources().getColor(R.color.statusbar_start_color));
        ImageButton menuButton = mainActivity.findViewById(R.id.statusBarMenuButton);
        Drawable d = mainActivity.getResources().getDrawable(R.drawable.icon_menu_white);
        DrawableCompat.setTint(DrawableCompat.wrap(d).mutate(), forStyria ? brandedStatusBarColor : Color.WHITE);
        menuButton.setImageDrawable(d);
    }

    // MainActivity Life cycle
    // helpful if we want to assign different colors to buttons
    public void brandHomeIcons(Button mapButton, Button toursButton, Button bikeComputerButton) {
        ColorStateList cr;
        cr = getThemedColorStateList();

        // Index 0 is the left compound drawable, so each button must have one; wrap and mutate let
        // the tint apply to this button only.
        Drawable d = DrawableCompat.wrap(mapButton.getCompoundDrawables()[0]).mutate();
        DrawableCompat.setTintList(d, cr);
        mapButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

        d = DrawableCompat.wrap(toursButton.getCompoundDrawables()[0]).mutate();
        DrawableCompat.setTintList(d, cr);
        toursButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

        d = DrawableCompat.wrap(bikeComputerButton.getCompoundDrawables()[0]).mutate();
        DrawableCompat.setTintList(d, cr);
        bikeComputerButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        mapButton.setTextColor(cr);
        toursButton.setTextColor(cr);
        bikeComputerButton.setTextColor(cr);
    }

    // returns the color with its alpha replaced
    public int getColorWithNewAlpha(int color, float newAlpha) {
        // Example: color 0xFF123456 with newAlpha 0.4 gives alpha (int) 102.0 = 0x66 and result
        // 0x66123456; 0.7 gives 178 since the cast truncates 178.5.
        int alpha = (int) (255.0f * newAlpha);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    // helperfunction to style the lower dialog buttons
    public void themeButtonStateList(Button buttonToTheme){
        Drawable buttonBackground;
        buttonBackground = DrawableCompat.wrap(buttonToTheme.getBackground()).mutate();
        // Background and text use the same state list, so the button fades to 40% alpha in the
        // same states as its text.
        DrawableCompat.setTintList(buttonBackground, getThemedColorStateList());
        buttonToTheme.setBackgroundDrawable(buttonBackground);
        buttonToTheme.setTextColor(getThemedColorStateList());
    }

    public ColorStateList getThemedColorStateList() {
        // States are matched in order and the first match wins: any unselected view gets 40% alpha
        // even when enabled, a selected pressed view also gets 40%, and only a selected, enabled,
        // unpressed view gets the full color.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_selected},
                new int[] { android.R.attr.state_pressed},
                new int[] { android.R.attr.state_enabled},
        };

        // Each color pairs by index with the state set above.
        int[] colors = new int[] {
                getColorWithNewAlpha(brandedStatusBarColor, 0.4f),
                getColorWithNewAlpha(brandedStatusBarColor, 0.4f),
                brandedStatusBarColor
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Set Theme for the given activity, according to the branding style and load all relevant color codes
     * @param activity activity to set the theme, and load the colors
     */
    public void setThemeForBrandingAndInitAttributes(Activity activity) {
        // The Styria theme is applied only to MainActivity; every other activity gets the base
        // theme even under Styria branding, so its colors are the base ones.
        if(currentBrandingStyle == BRANDING_STYLE_STYRIA_BRANDING && !(activity instanceof MainActivity)){
            activity.setTheme(R.style.BCGTheme);
            initCurrentThemeAttributes(activity.getTheme());
        }
        else{
            switch(currentBrandingStyle){
                case BRANDING_STYLE_NO_BRANDING:{
                    activity.setTheme(R.style.BCGTheme);
                    initCurrentThemeAttributes(activity.getTheme());
                    break;
                }

                case BRANDING_STYLE_STYRIA_BRANDING:{
                    activity.setTheme(R.style.BCGTheme_Styria);
                    initCurrentThemeAttributes(activity.getTheme());
                    break;
                }
            }
        }
    }

    /**
     * Initalize all color codes with the current theme
     * @param theme current theme of an activity
     */
    public void initCurrentThemeAttributes(Resources.Theme theme){
        // The reads below depend on this array order; index 2, the home background, is skipped
        // here and read through getCurrentHomeBackgroundDrawable instead.
        TypedArray attrs = theme.obtainStyledAttributes(new int[]{
                R.attr.colorPrimary,
                R.attr.brandedActionColor,
                R.attr.brandedHomeScreenBackground,
                R.attr.brandedStatusBarColor,
                R.attr.brandedStatusbarDividerColor,
                R.attr.brandedTextColor});
        // Black is the fallback when the theme lacks an attribute.
        colorPrimary = attrs.getColor(0, Color.BLACK);
        brandedActionColor = attrs.getColor(1, Color.BLACK);
        brandedStatusBarColor = attrs.getColor(3, Color.BLACK);
        brandedStatusBarDividerColor = attrs.getColor(4, Color.BLACK);
        brandedTextColor = attrs.getColor(5, Color.BLACK);
        brandedActionColorDisabled = getColorWithNewAlpha(brandedActionColor,0.7f);//TODO currently not used

        // The TypedArray must be recycled and not used after this.
        attrs.recycle();
    }

    // MainActivity Life cycle
    private void brandSkylines(MainActivity mainActivity){
        // Only skyline_back is checked; layouts that have it are assumed to also contain
        // skyline_front and skyline_middle.
        if(mainActivity.findViewById(R.id.skyline_back) != null){
            if(currentBrandingStyle == BRANDING_STYLE_STYRIA_BRANDING){
                mainActivity.findViewById(R.id.skyline_back).setVisibility(View.GONE);
                mainActivity.findViewById(R.id.skyline_front).setVisibility(View.GONE);
                mainActivity.findViewById(R.id.skyline_middle).setVisibility(View.GONE);
            }
            else{
                mainActivity.findViewById(R.id.skyline_back).setVisibility(View.VISIBLE);
                mainActivity.findViewById(R.id.skyline_front).setVisibility(View.VISIBLE);
                mainActivity.findViewById(R.id.skyline_middle).setVisibility(View.VISIBLE);
            }
        }

    }
}
