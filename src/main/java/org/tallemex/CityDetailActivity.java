/*
 * Shows one city's details (description, route list, POI count, price, sponsor banners and
 * picture) and decides which of purchase, voucher, trial, install or update to offer. onCreate
 * reads the city from the intent and the local database, then registers a billing listener whose
 * runnables call back into updateButtonState or downloadCity. updateButtonState turns the allow
 * flags into the status-bar multi-button and a hidden panel of detail buttons. Each action ends in
 * downloadCity, which starts CityDownloadActivity. onActivityResult passes that outcome back to
 * the caller, hands billing results to the billing object and may ask for registration before
 * finishing.
 */
package org.tallemex;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.tallemex.billing.CycleToFree;
import org.tallemex.billing.GooglePlayBilling;
import org.tallemex.billing.Promotions;
import org.tallemex.billing.Vouchers;
import org.tallemex.billing.Vouchers.VoucherDescription;
import org.tallemex.billing.Vouchers.VoucherValidity;
import org.tallemex.data.DownloadHelper.DownloadState;
import org.tallemex.data.LocalDatabaseHelper;
import org.tallemex.data.model.Banner;
import org.tallemex.data.model.City;
import org.tallemex.gui.BCGImageDownloader;
import org.tallemex.gui.CityPurchaseListener;
import org.tallemex.gui.NonScrollingAdapterView;
import org.tallemex.gui.StatusBar;
import org.tallemex.util.App;
import org.tallemex.util.CityFileSpecs;
import org.tallemex.util.FakeXMLParser;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

/**
 * Provides a city description and selection options for routes and POIs
 * of the given city.
 */
public class CityDetailActivity extends BCGActivity {

    /**
     * Compared in onActivityResult: after a first download of this city, a user with no username
     * is asked to register.
     */
    public static final String LONDON_CITY_CODE = "gb-london";
    /**
     * Request code for SettingsActivity. When it returns, onActivityResult reports the finished
     * download to the caller and closes.
     */
    public static final int REGISTRATION_REQUEST_CODE = 100;
    /**
     * Starts true in onCreate and only goes false through purchaseNotSupported. When it is false,
     * the purchase button shows a message instead of starting a purchase.
     */
    private boolean storeAvailable;
    private CycleToFree trial;
    /**
     * The allow flags and isInstalled are recomputed together in updateButtonState and read by
     * updateDetailButtons, downloadCity and onActivityResult.
     */
    private boolean allowUpdate;
    private boolean allowDownload;
    private boolean isInstalled;
    private boolean allowPurchase;
    private boolean allowTrial;
    private CityPurchaseListener listener;
    private City city;
    private Dialog voucherProgressDialog;
    private GooglePlayBilling billing;
    /**
     * A completed purchase refreshes the buttons and then starts the download with no promotion or
     * voucher.
     */
    private Runnable purchaseSuccessfulRunnable = new Runnable() {

        @Override
        public void run() {
            updateButtonState();
            downloadCity(null, null);
        }
    };
    private Runnable purchaseRefundedRunnable = new Runnable() {

        @Override
        public void run() {
            updateButtonState();
        }
    };
    /**
     * Only marks the store as unavailable; the buttons are not refreshed here.
     */
    private Runnable purchaseNotSupported = new Runnable() {

        @Override
        public void run() {
            storeAvailable = false;
        }
    };
    private Runnable purchaseRestoredRunnable = new Runnable() {

        @Override
        public void run() {
            updateButtonState();
        }
    };
    private View.OnClickListener purchaseButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (storeAvailable) {
                billing.buyCity(CityDetailActivity.this, city);
            } else {
                new AlertDialog.Builder(CityDetailActivity.this).setMessage(R.string.purchase_not_supported)
                .setNeutralButton(android.R.string.ok, null).show();
            }
        }
    };
    private View.OnClickListener voucherButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new Builder(CityDetailActivity.this);
            builder.setTitle(R.string.voucher_title);
            builder.setMessage(R.string.voucher_text);
            builder.setCancelable(true);
            // The dialog is created before its view and OK button are attached, so the text
            // watcher and the OK handler below can refer to it.
            final AlertDialog voucherDialog = builder.create();
            final EditText voucherInput = new EditText(CityDetailActivity.this);
            voucherInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // AllCaps upper-cases typed text in addition to the keyboard hint, so the voucher
            // check sees upper-case input.
            voucherInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            voucherInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            voucherInput.addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Nothing to do here
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Nothing to do here
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Vouchers.checksumMatches(s.toString());
                    boolean enabled = s.length() > 0;
                    voucherDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
                    voucherDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(enabled);
                }
            });
            LinearLayout layout = new LinearLayout(CityDetailActivity.this);
            int lPadding = BCGApp.dpToPixel(CityDetailActivity.this, 15);
            layout.setPadding(lPadding, 0, lPadding, 0);
            layout.addView(voucherInput, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            voucherDialog.setView(layout);
            voucherDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checks run in order: cleaned-up length first, then checksum, then
                            // the server check in onVoucherEntered. A failed local check shows an
                            // error whose OK reopens this dialog, because pressing a dialog button
                            // has already closed it.
                            String voucher = Vouchers.cleanedUpVoucher(voucherInput.getText().toString());
                            if (!Vouchers.lengthMatches(voucher)) {
                                showVoucherErrorMessage(VoucherValidity.VOUCHER_TOO_SHORT, voucherDialog);
                            } else if (!Vouchers.checksumMatches(voucher)) {
                                showVoucherErrorMessage(VoucherValidity.INVALID_VOUCHER, voucherDialog);
                            } else {
                                onVoucherEntered(voucher, voucherDialog);
                            }
                        }
                    });
            // The dialog's buttons exist only once it is shown, so OK is disabled after show(). At
            // that point the field is still empty.
            voucherDialog.show();
            if (voucherDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                voucherDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                voucherDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
            }
            voucherInput.requestFocus();
        }

    };
    private OnClickListener bikeToFreeButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The trial downloads the city with the promotion string "cycle_to_free" and no
            // voucher, and only after the user confirms.
            new AlertDialog.Builder(CityDetailActivity.this).setMessage(
                    getString(R.string.purchase_trial_explanation, city.toString())).setPositiveButton(
                            android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadCity("cycle_to_free", null);
                                }
                            }).setNegativeButton(android.R.string.no, null).show();
        }
    };
    private OnClickListener updateButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A promotional code is looked up only for a paid city that is not yet installed. Free
            // cities and updates of installed ones are downloaded with a null promotion.
            String promotionalCode = null;
            if (city.price > 0 && !isInstalled) {
                promotionalCode = Promotions.getPromotionalCode(city);
            }
            downloadCity(promotionalCode, null);
        }
    };
    private static final String TAG = "CityDetailActivity";
    private final static int CITY_PICTURE_HEIGHT = 222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        city = (City) getIntent().getExtras().getSerializable("city");
        billing = new GooglePlayBilling(this);
        storeAvailable = true;
        listener = new CityPurchaseListener(this, city, purchaseSuccessfulRunnable, purchaseRefundedRunnable,
                purchaseNotSupported, billing, purchaseRestoredRunnable);
        // Registered here and unregistered in onDestroy, so billing callbacks reach this activity
        // only while it exists.
        billing.registerListener(listener);
        trial = BCGApp.getCycleToFree();
        setContentView(R.layout.city_detail);
        StatusBar statusbar = (StatusBar) findViewById(R.id.cityDetailStatusBar);
        statusbar.modifyForMenus(true);
        ((TextView) statusbar.findViewById(R.id.statusBarText)).setText(R.string.city_detail);
        ArrayList<String> tours = new ArrayList<String>();
        city = BCGApp.getDBWrapper().getCityDetail(city);
        String descriptionString = city.description;
        // Text before "<routes>" is shown as the description. The rest, from "<routes>" on, goes
        // to FakeXMLParser, and the "route" entries it returns fill the tour list. With no
        // "<routes>" marker, the whole description is shown and the list stays empty.
        if (city.description != null) {
            int routesStartIndex = city.description.indexOf("<routes>");
            if (routesStartIndex != -1) {
                descriptionString = city.description.substring(0, routesStartIndex);
                tours.addAll(FakeXMLParser.parseFirstLevel(city.description.substring(routesStartIndex), "routes",
                        "route"));
            }
        }
        TextView tv = (TextView) findViewById(R.id.description);
        tv.setText(descriptionString);
        ((TextView) findViewById(R.id.cityName)).setText(city.name);
        TextView toursText = (TextView) findViewById(R.id.cityTours);
        toursText.setText(tours.size() + " " + getString(R.string.route_selection));
        // The route and POI lines are hidden when their count is zero.
        toursText.setVisibility(tours.size() == 0 ? View.GONE : View.VISIBLE);
        TextView poiText = (TextView) findViewById(R.id.cityPois);
        poiText.setText(city.pois + " " + getString(R.string.poi_selection));
        poiText.setVisibility(city.pois == 0 ? View.GONE : View.VISIBLE);
        setCityPriceText(R.id.cityPrice);
        NonScrollingAdapterView list = (NonScrollingAdapterView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_tour_list_item, R.id.tourName, tours));
        // Both image downloads start before the buttons are set up. Their results are not needed
        // by updateButtonState.
        initiateBannerDownload();
        initiateCityPictureDownload();
        initializeButtonListeners();
        updateButtonState();
    }

    @Override
    protected void onDestroy() {
        billing.unregisterListener();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is recomputed on each resume, so returning from the download or purchase
        // screens shows the current install and purchase status.
        updateButtonState();
    }

    public void onBackButtonPressed(View v) {
        // The back button first closes the open detail-button panel, and only a second press
        // leaves the activity.
        if (areDetailButtonsVisible()) {
            hideDetailButtons();
        } else {
            super.onBackPressed();
        }
    }

    private void setCityPriceText(int priceTextId) {
        TextView priceTextView = (TextView) findViewById(priceTextId);
        // Price is in cents. A price of zero or less, or a reduced price, shows the "free" label
        // and background. Otherwise, for example, 299 becomes 299 / 100 = 2.99 and is shown with a
        // euro sign.
        boolean reducedOrFree = city.price <= 0 || Promotions.isPriceReduced(city);
        if (reducedOrFree) {
            priceTextView.setText(getResources().getString(R.string.price_free));
            priceTextView.setTextColor(Color.WHITE);
            priceTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.price_free));
        } else {
            priceTextView.setText(FormatUtil.getFormattedPrice((double) Math.abs(city.price) / 100) + " €");
        }
    }

    private void initializeButtonListeners() {
        findViewById(R.id.city_purchase_button).setOnClickListener(purchaseButtonListener);
        findViewById(R.id.city_voucher_button).setOnClickListener(voucherButtonListener);
        findViewById(R.id.city_trial_button).setOnClickListener(bikeToFreeButtonListener);
        findViewById(R.id.city_update_button).setOnClickListener(updateButtonListener);
    }

    private void updateButtonState() {
        CityFileSpecs fileSpecs = new CityFileSpecs();
        // isInstalled is only refreshed here, so downloadCity and onActivityResult see the value
        // from the most recent call.
        isInstalled = BCGApp.getInstalledCities().contains(city);
        boolean hasUpdates = fileSpecs.getDlSize(city) > 0;
        // Installed and not marked as a cycle-to-free trial city, meaning the user already holds
        // the city outright.
        boolean wasInstalledWhileFree = isInstalled && !trial.isCycleToFree(city);
        // Purchase is offered only for a paid city that is not owned in any way: not installed
        // outright, not reduced, not bought through billing, not unlocked by voucher and not
        // obtained outside the trial.
        allowPurchase = city.price > 0 && !wasInstalledWhileFree && !Promotions.isPriceReduced(city)
                && !GooglePlayBilling.isCityPurchased(city) && !BCGApp.getVouchers().isCityUnlocked(city)
                && !BCGApp.getObtainedPackages().isCityObtainedNoTrial(city);
        // The trial is offered only where purchase is, and only while the trial rules allow a
        // download.
        allowTrial = allowPurchase && trial.isCycleToFreeDownloadAllowed(city);
        allowUpdate = (isInstalled && hasUpdates) || city.isUpdateableFromSubCity;
        allowDownload = !allowPurchase && !allowUpdate && !isInstalled;
        // When an update is pending and the city may be used under the trial, purchase is hidden.
        // allowTrial was already computed and stays as it is.
        if (allowUpdate && trial.isCycleToFreeAllowed(city)) {
            allowPurchase = false;
        }
        // With an update pending, the size shown is the remote package; otherwise it is the
        // installed size.
        int cityPackSize = hasUpdates ? fileSpecs.getRemoteSize(city) : fileSpecs.getInstalledSize(city);
        TextView sizeInfo = ((TextView) findViewById(R.id.size_info));
        sizeInfo.setText(FormatUtil.getHumanReadableFileSize(cityPackSize));
        // Purchase counts 2 so that it always leads to the multi-option branch, which also offers
        // the voucher button. Trial implies purchase was allowed. Update and download exclude each
        // other. A count of 1 therefore means exactly one of update or download. Example: purchase
        // plus trial gives 3, and the detail panel is used.
        int enabledFunctions = 0;
        if (allowPurchase) {
            enabledFunctions += 2;
        }
        if (allowTrial) {
            ++enabledFunctions;
        }
        if (allowUpdate) {
            ++enabledFunctions;
        }
        if (allowDownload) {
            ++enabledFunctions;
        }
        Button multiButton = (Button) findViewById(R.id.statusBarMultiButton);
        // Nothing to do means the city is installed and current, so the multi-button is shown
        // disabled with the "installed" label.
        if (enabledFunctions == 0) {
            multiButton.setVisibility(View.VISIBLE);
            multiButton.setText(R.string.installed);
            multiButton.setEnabled(false);
            multiButton.setClickable(false);
            setMultiButtonIcon(R.drawable.ic_action_save);
            hideDetailButtons();
        } else if (enabledFunctions == 1) {
            multiButton.setVisibility(View.VISIBLE);
            multiButton.setEnabled(true);
            multiButton.setClickable(true);
            if (allowUpdate) {
                multiButton.setText(R.string.update);
                setMultiButtonIcon(R.drawable.ic_action_refresh);
                multiButton.setOnClickListener(updateButtonListener);
            } else if (allowDownload) {
                multiButton.setText(R.string.install);
                setMultiButtonIcon(R.drawable.ic_action_download);
                multiButton.setOnClickListener(updateButtonListener);
            }
            hideDetailButtons();
        } else {
            multiButton.setVisibility(View.VISIBLE);
            multiButton.setText(R.string.install);
            multiButton.setEnabled(true);
            multiButton.setClickable(true);
            setMultiButtonIcon(R.drawable.ic_action_download);
        }
    }

    private void showDetailButtons() {
        // Button visibility is refreshed just before the panel opens, so it matches the latest
        // allow flags.
        if (!areDetailButtonsVisible()) {
            updateDetailButtons();
            findViewById(R.id.city_detail_buttons).setVisibility(View.VISIBLE);
        }
    }

    private void updateDetailButtons() {
        Button purchaseButton = (Button) findViewById(R.id.city_purchase_button);
        Button voucherButton = (Button) findViewById(R.id.city_voucher_button);
        Button bikeToFreeButton = (Button) findViewById(R.id.city_trial_button);
        Button updateButton = (Button) findViewById(R.id.city_update_button);
        purchaseButton.setVisibility(allowPurchase ? View.VISIBLE : View.GONE);
        // Uses the same cents-to-euro formatting as setCityPriceText.
        purchaseButton.setText(getString(R.string.purchase, FormatUtil.getFormattedPrice((double) Math
                .abs(city.price) / 100) + " €"));
        // The voucher option appears under the same condition as purchase.
        voucherButton.setVisibility(allowPurchase ? View.VISIBLE : View.GONE);
        bikeToFreeButton.setVisibility(allowTrial ? View.VISIBLE : View.GONE);
        // One button serves both cases and its label follows allowUpdate, because allowDownload is
        // never true together with allowUpdate.
        updateButton.setVisibility(allowUpdate || allowDownload ? View.VISIBLE : View.GONE);
        updateButton.setText(allowUpdate ? R.string.update : R.string.install);
    }

    private void hideDetailButtons() {
        if (areDetailButtonsVisible()) {
            findViewById(R.id.city_detail_buttons).setVisibility(View.GONE);
        }
    }

    private boolean areDetailButtonsVisible() {
        return findViewById(R.id.city_detail_buttons).getVisibility() == View.VISIBLE;
    }

    private void setMultiButtonIcon(int resId) {
        ((Button) findViewById(R.id.statusBarMultiButton)).setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void onVoucherEntered(final String voucher, final AlertDialog dialog) {
        new AsyncTask<String, Void, VoucherDescription>() {

            @Override
            protected void onPreExecute() {
                // The progress dialog is kept in a field so onPostExecute can dismiss it on the
                // main thread.
                voucherProgressDialog = ProgressDialog.show(CityDetailActivity.this, null,
                        getString(R.string.voucher_validating));
            }

            @Override
            protected VoucherDescription doInBackground(String... params) {
                // Runs off the main thread, since validating the voucher against the city may
                // contact a server.
                return BCGApp.getVouchers().isVoucherValid(voucher, city);
            }

            @Override
            protected void onPostExecute(VoucherDescription result) {
                voucherProgressDialog.dismiss();
                voucherProgressDialog = null;
                switch (result.validity) {
                case VALID_VOUCHER:
                    // A valid voucher may bring a sponsor banner. It is stored for this city's
                    // country-city code before the download starts.
                    if (result.bannerURL != null) {
                        LocalDatabaseHelper ldh = new LocalDatabaseHelper(CityDetailActivity.this);
                        ldh.addBannerURL(city.getCountryCityCode(), result.bannerURL, 0, result.bannerLink);
                    }
                    downloadCity(null, voucher);
                    dialog.dismiss();
                    break;
                default:
                    // Server-side errors pass null, so the voucher dialog is not reopened after
                    // the message.
                    showVoucherErrorMessage(result.validity, null);
                    break;
                }
            }
        }.execute(voucher);
    }

    private void showVoucherErrorMessage(VoucherValidity error, final AlertDialog showAfter) {
        new AlertDialog.Builder(this).setMessage(getVoucherErrorMessage(error)).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (showAfter != null) {
                            showAfter.show();
                        }
                    }
                }).show();
    }

    /**
     * Maps each voucher validity to its message string. Any validity not listed gives 0.
     */
    private int getVoucherErrorMessage(VoucherValidity result) {

        int messageId;
        switch (result) {
        case INTERNAL_ERROR:
            messageId = R.string.voucher_internal_error;
            break;
        case INVALID_VOUCHER:
            messageId = R.string.voucher_invalid_voucher;
            break;
        case VOUCHER_ALREADY_USED:
            messageId = R.string.voucher_already_used;
            break;
        case VOUCHER_NOT_FOR_CITY:
            messageId = R.string.voucher_not_for_city;
            break;
        case VOUCHER_TOO_SHORT:
            messageId = R.string.voucher_too_short;
            break;
        case AUTHENTICATION_ERROR:
            messageId = R.string.error_wrongcredentials;
            break;
        default:
            messageId = 0;
            break;
        }

        return messageId;
    }

    /**
     * Starts CityDownloadActivity for this single city. At most one of promotion and voucher is
     * set by the callers here. performInstall is true only when the city was not installed at the
     * last updateButtonState.
     */
    private void downloadCity(String promotion, String voucher) {
        Intent intent = new Intent(this, CityDownloadActivity.class);
        ArrayList<City> cityList = new ArrayList<City>();
        cityList.add(city);
        intent.putExtra("cityList", cityList);
        intent.putExtra("promotion", promotion);
        intent.putExtra("voucher", voucher);
        intent.putExtra("performInstall", !isInstalled);
        // Request code 0 lands in the last branch of onActivityResult.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onBackPressed() {
        // Same behaviour as onBackButtonPressed for the hardware back key.
        if (areDetailButtonsVisible()) {
            hideDetailButtons();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REGISTRATION_REQUEST_CODE) {
            // Registration came after a finished download, so the caller is still told the
            // download finished, with the city attached.
            setResult(DownloadState.DOWNLOAD_FINISHED.id, getIntent().putExtra("city", city));
            finish();
        // 2750 is the request code of the billing purchase flow
        } else if (requestCode == 2750) {
            billing.handleActivityResult(requestCode, resultCode, data);
        } else {
            // Android delivers this before onResume, so isInstalled still holds the state from
            // before the download. Only a first install that finished is reported back with the
            // city. Any other result is passed on, and the activity stays open.
            if (!isInstalled && resultCode == DownloadState.DOWNLOAD_FINISHED.id) {
                setResult(resultCode, getIntent().putExtra("city", city));
                // The London city with no stored username asks for registration. Yes opens
                // settings, and the finish happens when settings return. No closes at once.
                if (city.getCountryCityCode().equals(LONDON_CITY_CODE)
                        && BCGApp.getSettings().getUsername() == null) {
                    new AlertDialog.Builder(this).setTitle(R.string.london_beta).setMessage(
                            R.string.london_registration).setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getApplicationContext(),
                                                    SettingsActivity.class);
                                            startActivityForResult(intent, REGISTRATION_REQUEST_CODE);
                                        }
                                    }).setNegativeButton(android.R.string.no,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).show();
                } else {
                    finish();
                }
            } else {
                setResult(resultCode);
            }
        }
    }

    /**
     * Download images for the city's sponsors from a provided URL.
     */
    private void initiateBannerDownload() {
        // Two banner slots. BCGImageDownloader gets the root view, these slot ids and the
        // acknowledgement text id.
        int[] bannerViewIds = new int[] { R.id.banner1, R.id.banner2, };
        // The return value is not used; the download below reads city.banners.
        BCGApp.getDBWrapper().getCityBanners(city);
        App.log("downloading " + city.banners.size() + " banners");
        new BCGImageDownloader(findViewById(android.R.id.content), bannerViewIds,
                R.id.city_sponsor_acknowledgements, false).execute(city.banners.toArray());
    }

    /**
     * Initiate the download of the city's picture.
     */
    private void initiateCityPictureDownload() {
        // The file name is the country code, a dash, the city code and the square size, for
        // example "de" and "berlin" give "de-berlin_222x222.jpg". App.serverUrl is applied to the
        // whole address.
        String cityCode = city.country.code + "-" + city.code;
        String url = App.serverUrl("http://appdata.example/city-pics/" + cityCode + "_" + CITY_PICTURE_HEIGHT + "x"
                + CITY_PICTURE_HEIGHT + ".jpg");
        Banner banner = new Banner(1, url, 1, null);
        new BCGImageDownloader(findViewById(android.R.id.content), new int[] { R.id.cityPicture }, 0, true)
                .execute(banner);
    }

    @Override
    public void onStatusBarBackClicked(View v) {
        // Status-bar back and home leave the activity directly, even when the detail panel is
        // open.
        super.onBackPressed();
    }

    @Override
    public void onStatusBarMenuClicked(View v) {
        // The status-bar menu is the way into the detail panel when several actions are offered.
        showDetailButtons();
    }

    @Override
    public void onStatusBarHomeClicked(View v) {
        super.onBackPressed();
    }

    @Override
    public void onDialogPositiveButtonClicked(int dialogId) {
        // Nothing to do here.
    }
}
