/*
 * Shows a disclaimer that must be accepted before LoadingActivity starts; agreeing forwards this
 * activity's extras to it and closes this screen, while disagreeing or leaving just closes it. A
 * remembered agreement, stored under hideDisclaimer in the default shared preferences, skips the
 * screen on later launches.
 */
package org.tallemex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import org.tallemex.gui.StatusBar;
import org.bikenatureguide.R;

public class DisclaimerActivity extends BCGActivity {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer);
        StatusBar statusBar = (StatusBar)findViewById(R.id.disclaimerStatusBar);
        statusBar.modifyForMenus(false).setStatusText(R.string.disclaimer);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With a stored agreement, onCreate accepts at once; the layout is already set, so
        // performAgree can still find the checkbox.
        if(prefs.getBoolean("hideDisclaimer", false)) {
            performAgree(null);
        }
    }

    public void performAgree(View v) {
        CheckBox rememberBox = (CheckBox)findViewById(R.id.disclaimer_remember);
        if(rememberBox.isChecked()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("hideDisclaimer", true);
            editor.commit();
        }

        // start the loading activity
        Intent intent = new Intent(this, LoadingActivity.class);
        // All incoming extras, such as city and pois, are passed on unchanged.
        intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    public void performDisagree(View v) {
        finish();
    }

    @Override
    public void onStatusBarBackClicked(View v) {
        finish();
    }

    @Override
    public void onStatusBarMenuClicked(View v) {
        // nothing
    }

    @Override
    public void onStatusBarHomeClicked(View v) {
        finish();
    }

    @Override
    public void onDialogPositiveButtonClicked(int dialogId) {
        // nothing
    }
}
