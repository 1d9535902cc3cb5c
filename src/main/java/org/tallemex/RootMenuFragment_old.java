/*
 * A menu of ten text rows built by MoreListAdapter, where onItemClick maps each row position to
 * one action. The actions are settings, a FAQ dialog, the app store, a feedback mail, sharing, a
 * promo screen, the website, a disclaimer, credits and a counted "do not press" row. Dispatch goes
 * by position only, so the order of strings in the adapter and the switch cases have to stay in
 * step. onCreateView sets the status bar up for menus, and onDetach switches it back to
 * start-screen mode.
 */
package org.tallemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.tallemex.gui.StatusBar;
import org.bikenatureguide.R;

public class RootMenuFragment_old extends Fragment implements AdapterView.OnItemClickListener {
	
	public static final boolean ENABLE_USERVOICE = false;

	/**
	 * Kept as a field so onDetach can restore the start-screen mode on the same status bar.
	 */
	private StatusBar statusBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.root_menu, container, false);

		statusBar = (StatusBar) view.findViewById(R.id.menuStatusBar);
		statusBar.setStatusText(getResources().getText(R.string.menu));
		statusBar.modifyForMenus(false);

		ListView list = (ListView) view.findViewById(R.id.menu_list);
		list.setAdapter(new MoreListAdapter(getActivity()));
		list.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onDetach() {
		statusBar.modifyForStartScreen();
		super.onDetach();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each case number is the index of a label in the MoreListAdapter constructor: 0 is
		// settings and 9 is "do not press".
		switch (position) {
		case 0:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			break;
		case 1:
			Resources res = getResources();
			// TextUtils.concat keeps the spans of the styled resource texts, and the movement
			// method set after show() makes the links in them tappable.
			CharSequence csFaq = TextUtils.concat(
					res.getText(R.string.menu_faq1_stext), "\n\n",
					res.getText(R.string.menu_faq2_stext), "\n\n",
					res.getText(R.string.menu_faq3_stext), "\n\n",
					res.getText(R.string.menu_faq4_stext), "\n\n",
					res.getText(R.string.menu_faq_gps_stext), "\n\n",
					res.getText(R.string.menu_faq_compass_stext));
			AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.menu_faq)
					.setMessage(csFaq)
					.setNeutralButton(android.R.string.ok, null)
					.show();
			((TextView)alert.findViewById(android.R.id.message))
			.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		case 2:
			BCGApp.openInMarket(getActivity());
			break;
		case 3:
			Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.setType("message/rfc822");
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@cycleapp.example" });
			// The subject holds the app name, version, device model and Android release, each
			// URL-encoded; a model "Pixel 7" shows as "Pixel+7".
			String subject = getString(R.string.app_name) + " version " + URLEncoder.encode(BCGApp.getInstance().getVersion()) + ", " + URLEncoder.encode(android.os.Build.MODEL) + ", Android " + URLEncoder.encode(android.os.Build.VERSION.RELEASE);
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			try {
				startActivity(mailIntent);
			}
			catch (android.content.ActivityNotFoundException ex) {  
				// The application context is used for the toast instead of the fragment's
				// activity.
				Toast.makeText(BCGApp.getInstance(), "Sorry, couldn't find an App for that on your device.", Toast.LENGTH_LONG).show();
			}
			break;
		case 4:
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.menu_spread_text_twitter));
			try {
				startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_spread_title)));
			}
			catch (android.content.ActivityNotFoundException ex) {  
				Toast.makeText(BCGApp.getInstance(), "Sorry, couldn't find an App for that on your device.", Toast.LENGTH_LONG).show();
			}
			break;
		case 5:
		    startActivity(new Intent(getActivity(), FinnPromoActivity.class));
		    break;
		case 6:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cycleapp.example")));
			break;
		case 7:
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.disclaimer)
					.setMessage(R.string.disclaimer_stext)
					.setNeutralButton(android.R.string.ok, null)
					.show();
			break;
		case 8:
			// res was declared in case 1, and Java switch cases share one scope, so it is
			// reassigned here because case 1 may not have run.
			res = getResources();
			CharSequence cs = TextUtils.concat(
					res.getText(R.string.credits_intro_stext), "\n\n",
					res.getText(R.string.credits_osm_stext), "\n\n",
					res.getText(R.string.credits_wikipedia_stext), "\n\n",
					res.getText(R.string.credits_sqlite), "\n\n",
					res.getText(R.string.credits_base64), "\n\n",
					res.getText(R.string.credits_android_geojson));
			AlertDialog alert2 = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.menu_credits)
					.setMessage(cs)
					.setNeutralButton(android.R.string.ok, null)
					.show();
			((TextView)alert2.findViewById(android.R.id.message))
			.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		case 9:
			doNotPressPressed();
			break;
		}

	}

	/**
	 * Turns the screen upside down and increments the click count of the
	 * 'Do not press' button in the more-menu.
	 * 
	 */
	private void doNotPressPressed() {
		// The reverse-portrait request stays in force for the activity until something requests
		// another orientation.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The count starts at 0 when no value is stored, so the first press saves 1; commit writes
		// synchronously.
		int brave_cnt = prefs.getInt("do_not_press_cnt", 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("do_not_press_cnt", ++brave_cnt);
		e.commit();
	}

	private class MoreListAdapter extends ArrayAdapter<String> {

		/**
		 * Only six icons exist for the ten rows, so rows 6 to 9 are drawn without one.
		 */
		private int[] icons = { R.drawable.icon_gear, R.drawable.icon_faq,
				R.drawable.icon_star, R.drawable.icon_mail,
				R.drawable.icon_megaphone, R.drawable.finn_list_icon };

		private Drawable[] drawableIcons;

		private MoreListAdapter(Activity activity) {
			super(activity, R.layout.menu_list_item, new String[] {
					activity.getString(R.string.settings),
					activity.getString(R.string.menu_faq),
					activity.getString(R.string.menu_rate),
					activity.getString(R.string.menu_feedback),
					activity.getString(R.string.menu_spread),
					activity.getString(R.string.menu_finn),
					activity.getString(R.string.menu_about),
					activity.getString(R.string.menu_tos),
					activity.getString(R.string.menu_credits),
					activity.getString(R.string.menu_do_not_press) });
			// Casting the activity means this adapter needs a BCGActivity host, which tints the
			// icons to the status bar color.
			drawableIcons = getDrawablesArrayFromIds(icons);
			((BCGActivity) activity).colorIconToStatusBarColor(drawableIcons);
		}

		private Drawable[] getDrawablesArrayFromIds(int[] icons) {
			Drawable[] drawables = new Drawable[icons.length];
			for (int i = 0; i < icons.length; i++) {
				// getResources here is the enclosing fragment's, which works because the adapter
				// is built in onCreateView while the fragment is attached.
				drawables[i] = getResources().getDrawable(icons[i]);
			}
			return drawables;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView may reuse convertView from another row, so the icon is set or cleared
			// on every call.
			View v = super.getView(position, convertView, parent);
			if (position < drawableIcons.length) {
				TextView tv = ((TextView) v.findViewById(R.id.list_title));
				tv.setCompoundDrawablesWithIntrinsicBounds(
						drawableIcons[position], null, null, null);

			} else {
				// a recycled row drops the icon it had
				((TextView) v.findViewById(R.id.list_title)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			return v;
		}
	}
}
