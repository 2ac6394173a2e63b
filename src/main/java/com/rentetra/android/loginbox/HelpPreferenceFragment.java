/*
 * Builds the help settings screen: a list of tutorial, FAQ and about entries plus a debugging-mode
 * switch backed by PreferencesManager. Each entry click is tracked through
 * TapinPreferenceActivity. The FAQ and about entries then swap the pref_internal_main container to
 * a nested fragment and push that change on the back stack; each nested fragment is kept in a
 * field and reused on later clicks. The nested about fragment fills in app, version, store,
 * company and site text, and the nested FAQ fragment shows the online help page in a WebView. Each
 * of the three fragments keeps its inflated root so resetMainView can strip its child views.
 */
package com.rentetra.android.loginbox;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.rentetra.android.loginbox.ui.AbstractFragment;
import com.rentetra.android.loginbox.util.PreferencesManager;
import com.rentetra.android.loginbox.util.UITheme;
import com.rentetra.android.loginbox.util.Util;

/**
 * Displays the help settings.
 */
public class HelpPreferenceFragment extends AbstractFragment implements View.OnClickListener {

	/**
	 * Created on the first FAQ click and reused afterwards, so repeated visits replace the
	 * container with the same instance.
	 */
	private FAQPreferenceFragment faqPreferenceFragment;
	/**
	 * Kept after onCreateView so resetMainView can clear it; before the first onCreateView it is
	 * null and a reset does nothing.
	 */
	private ViewGroup mainSettingsView;
	private AboutPreferenceFragment aboutPreferenceFragment;

	public HelpPreferenceFragment() {
		super();
	}


	/**
	 * Initializes main screen with help menu
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainSettingsView = (ViewGroup) inflater.inflate(R.layout.help_preferences, container, false);
		int textViewId = R.id.help_settings_tutorial;
		// The tutorial, FAQ and about entries all route their clicks to onClick, with this
		// fragment as their listener.
		listenToHelpMenu(mainSettingsView, textViewId);
		textViewId = R.id.help_settings_FAQ;
		listenToHelpMenu(mainSettingsView, textViewId);
		textViewId = R.id.help_settings_about;
		listenToHelpMenu(mainSettingsView, textViewId);

		Switch debuggingMode = (Switch) mainSettingsView.findViewById(R.id.debuggingModeOn);
		// The switch is set from the stored value before the listener is attached, so this initial
		// setChecked does not fire a toggle.
		debuggingMode.setChecked(PreferencesManager.isDebuggingModeOn(getActivity()));
		debuggingMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The stored flag is flipped rather than set to isChecked, so it matches the
				// switch only because both start equal.
				PreferencesManager.toggleDebuggingMode(getActivity());
			}
		});

		return mainSettingsView;
	}

	private void listenToHelpMenu(ViewGroup mainSettingsView, int textViewId) {
		// Each id passed here must name a TextView inside the help_preferences layout.
		TextView textView = (TextView) mainSettingsView.findViewById(textViewId);
		textView.setOnClickListener(this);
	}

	/**
	 * Depending on the clicked view, tracks the click and shows the FAQ or about screen.
	 */
	@Override
	public void onClick(View v) {

		// The tutorial entry is only tracked; no screen is opened for it.
		if (v.getId() == R.id.help_settings_tutorial) {
			TapinPreferenceActivity.trackClickOnSettings(getActivity(), v, "tutorial");
		}

		if (v.getId() == R.id.help_settings_FAQ) {
			TapinPreferenceActivity.trackClickOnSettings(getActivity(), v, "FAQ");
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// The FAQ screen enters with the right_to_left animation and has no exit animation;
			// the about screen below sets no animation at all.
			ft.setCustomAnimations(R.anim.right_to_left, 0);
			if (faqPreferenceFragment == null) {
				faqPreferenceFragment = new FAQPreferenceFragment();
			}
			ft.replace(R.id.pref_internal_main, faqPreferenceFragment);
			// A null back-stack name still records the transaction, so Back pops the nested screen
			// and brings back the help list.
			ft.addToBackStack(null);
			// commitAllowingStateLoss lets the swap go through even after the activity has saved
			// its state, at the cost of the change being dropped if that saved state is restored.
			ft.commitAllowingStateLoss();
		}

		if (v.getId() == R.id.help_settings_about) {
			TapinPreferenceActivity.trackClickOnSettings(getActivity(), v, "about");
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// Same lazy creation and reuse as for the FAQ fragment.
			if (aboutPreferenceFragment == null) {
				aboutPreferenceFragment = new AboutPreferenceFragment();
			}
			ft.replace(R.id.pref_internal_main, aboutPreferenceFragment);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void resetMainView() {
		if (mainSettingsView != null) {
			mainSettingsView.removeAllViews();
		}
	}

	/**
	 * About screen pushed by the help list; it only reads values and sets text and fonts.
	 */
	public static class AboutPreferenceFragment extends AbstractFragment {

		private ViewGroup mainSettingsView = null;

		public AboutPreferenceFragment() {
			super();
		}

		/**
		 * Initializes the about screen with app, company and site details
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			mainSettingsView = (ViewGroup) inflater.inflate(R.layout.help_about_preferences, container, false);
			String appName = Util.getShorthenedAppName(getActivity());
			String version = Util.getAppVersion(getActivity());
			String versionCode = Util.getAppVersionCode(getActivity());
			// Stays empty when the package lookup throws, or when the manifest has no meta-data,
			// in which case ai.metaData is null and the NullPointerException is caught below.
			String store = "";
			try {
				ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				// getString returns null when the key is absent, and the concatenation below then
				// shows the text "null".
				store = bundle.getString("storeDownloadedFrom");
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("ABOUT", "Failed to load meta-data, NameNotFound: " + e.getMessage());
			} catch (NullPointerException e) {
				Log.e("ABOUT", "Failed to load meta-data, NullPointer: " + e.getMessage());
			}
			// For example app name "App", version "2.1", version code "57" and store "market" give
			// "App 2.1(57)@market".
			String nameAndVersion = appName + " " + version + "(" + versionCode + ")@" + store;
			TextView textViewNameAndVersion = (TextView) mainSettingsView.findViewById(R.id.help_about_appname_version);
			textViewNameAndVersion.setText(nameAndVersion);
			Typeface mediumFont=UITheme.getMediumFont(getActivity());
			textViewNameAndVersion.setTypeface(mediumFont);
			
			String companyName=Util.getCompanyName(getActivity());
			TextView companyNameView=(TextView) mainSettingsView.findViewById(R.id.help_about_company);
			companyNameView.setText(companyName);
			Typeface light= UITheme.getLightFont(getActivity());
			companyNameView.setTypeface(light);
			
			String siteText = "product-site.example";
			final TextView siteUrl= (TextView) mainSettingsView.findViewById(R.id.help_about_site_url);
			siteUrl.setText(siteText);
			Typeface siteFont= UITheme.getLightFont(getActivity());
			siteUrl.setTypeface(siteFont);
			
			textViewNameAndVersion.setText(nameAndVersion);

			return mainSettingsView;
		}

		@Override
		public void resetMainView() {
			if (mainSettingsView != null) {
				mainSettingsView.removeAllViews();
			}
		}
	}

	/**
	 * FAQ screen pushed by the help list; its content comes from the network rather than from app
	 * resources.
	 */
	public static class FAQPreferenceFragment extends AbstractFragment {

		private ViewGroup mainSettingsView = null;

		public FAQPreferenceFragment() {
			super();
		}

		/**
		 * Initializes main screen with FAQ fragment
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			mainSettingsView = (ViewGroup) inflater.inflate(R.layout.help_faq_preferences, container, false);
			String faqUrl;
			WebView faqWebView = (WebView) mainSettingsView.findViewById(R.id.help_faq_webview);

			faqUrl = "https://product-site.example/app/help/";
			faqWebView.loadUrl(faqUrl);
			faqWebView.setClickable(true);
			// JavaScript is enabled in this WebView's settings so the help page's scripts can run.
			faqWebView.getSettings().setJavaScriptEnabled(true);

			return mainSettingsView;
		}

		@Override
		public void resetMainView() {
			if (mainSettingsView != null) {
				mainSettingsView.removeAllViews();
			}
		}
	}

}
