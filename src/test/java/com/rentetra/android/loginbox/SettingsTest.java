package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.BillingStandInBuyActivity;
import com.android.vending.billing.BillingStandInService;
import com.android.vending.billing.IInAppBillingService;
import com.rentetra.android.loginbox.util.AppStoreUtil;
import com.rentetra.android.loginbox.util.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodePreferencesActivity;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void unbind() {
        TapletMainListActivity.mInAppService = null;
        BillingStandInService.clearOwnedItems();
    }

    private static TapinPreferenceActivity settings() {
        TapinPreferenceActivity activity = Robolectric.buildActivity(TapinPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void itemsOpenWhatTheyName() {
        TapinPreferenceActivity activity = settings();

        click(activity, R.id.settingsRateButton);
        assertEquals(AppStoreUtil.getAppStoreURI(activity), next(activity).getDataString());
        click(activity, R.id.shareWith);
        Intent share = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(activity.getString(R.string.shareTitle), share.getStringExtra(Intent.EXTRA_TITLE));
        click(activity, R.id.contactUsButton);
        Intent mail = (Intent) next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:feedback%40support.example?subject=LoginBox"));
        click(activity, R.id.settings_menu_accept);
        Intent list = next(activity);
        assertEquals(TapletMainListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags());
    }

    @Test
    public void helpPanelsOpenAndBackReturnsPanelByPanel() {
        TapinPreferenceActivity activity = settings();

        click(activity, R.id.help_settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backMainButton).getVisibility());
        Switch debugging = (Switch) activity.findViewById(R.id.debuggingModeOn);
        debugging.performClick();
        assertTrue(PreferencesManager.isDebuggingModeOn(activity));
        debugging.performClick();
        assertFalse(PreferencesManager.isDebuggingModeOn(activity));

        click(activity, R.id.help_settings_FAQ);
        assertEquals("http://product-site.example/app/help/",
                shadowOf((WebView) activity.findViewById(R.id.help_faq_webview)).getLastLoadedUrl());
        click(activity, R.id.backMainButton);
        click(activity, R.id.help_settings_about);
        String about = ((TextView) activity.findViewById(R.id.help_about_appname_version)).getText().toString();
        assertTrue(about, about.startsWith("LoginBox 1.0(1)"));
        assertEquals("product-site.example", ((TextView) activity.findViewById(R.id.help_about_site_url)).getText().toString());

        click(activity, R.id.backMainButton);
        assertTrue(activity.findViewById(R.id.help_settings_about) != null);
        click(activity, R.id.backMainButton);
        assertNull(activity.findViewById(R.id.help_settings_about));
        assertEquals(View.GONE, activity.findViewById(R.id.backMainButton).getVisibility());
    }

    @Test
    public void passcodeSwitchSetsAndRemovesThePasscodeThatTheLockAsksFor() {
        TapinPreferenceActivity activity = settings();
        Switch passcode = (Switch) activity.findViewById(R.id.setting_passcode_switch);

        passcode.performClick();
        Intent create = next(activity);
        assertEquals(PasscodePreferencesActivity.class.getName(), create.getComponent().getClassName());
        PasscodePreferencesActivity setup = Robolectric.buildActivity(PasscodePreferencesActivity.class, create).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("2468");
        form.getChildAt(1).performClick();
        assertTrue(AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());

        // the app asks for it at start, and the right code lets the user in
        TapletMainListActivity list = AppStartTest.startToList();
        Intent unlock = next(list);
        assertEquals(PasscodeUnlockActivity.class.getName(), unlock.getComponent().getClassName());
        PasscodeUnlockActivity lock = Robolectric.buildActivity(PasscodeUnlockActivity.class, unlock).setup().get();
        ViewGroup lockForm = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) lockForm.getChildAt(0)).setText("1111");
        lockForm.getChildAt(1).performClick();
        assertFalse(lock.isFinishing());
        ((EditText) lockForm.getChildAt(0)).setText("2468");
        lockForm.getChildAt(1).performClick();
        assertTrue(lock.isFinishing());

        passcode.performClick();
        assertFalse(AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());
    }

    @Test
    public void leavingTheAppLocksItAgain() {
        AppLockManager.getInstance().getCurrentAppLock().setPassword("2468");
        AppLockManager.getInstance().getCurrentAppLock().verifyPassword("2468");
        ActivityController<TapletMainListActivity> list = Robolectric.buildActivity(TapletMainListActivity.class).setup();
        assertNull(next(list.get()));

        list.pause().stop();
        list.restart().start().resume();

        assertEquals(PasscodeUnlockActivity.class.getName(), next(list.get()).getComponent().getClassName());
    }

    private TapinPreferenceActivity upgradePanel() {
        TapinPreferenceActivity activity = settings();
        click(activity, R.id.upgrateToPro);
        return activity;
    }

    private static IInAppBillingService billingStandIn() {
        return IInAppBillingService.Stub.asInterface(Robolectric.setupService(BillingStandInService.class).onBind(null));
    }

    @Test
    public void upgradeIsUnpaidAndABuyComesBackCancelled() {
        TapletMainListActivity.mInAppService = billingStandIn();
        TapinPreferenceActivity activity = upgradePanel();
        Button pro = (Button) activity.findViewById(R.id.pro_purchase);
        assertTrue(pro.isEnabled());
        assertEquals("Play Store", pro.getText().toString());

        pro.performClick();
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        buy.send();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BillingStandInBuyActivity.class.getName(), screen.getComponent().getClassName());
        BillingStandInBuyActivity store = Robolectric.buildActivity(BillingStandInBuyActivity.class, screen).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
        assertFalse(AppStoreUtil.isProPurchased(activity, TapletMainListActivity.mInAppService));
    }

    @Test
    public void upgradeShowsPurchasedOnlyForAnOwnedItem() {
        TapletMainListActivity.mInAppService = billingStandIn();
        BillingStandInService.addOwnedItem("loginbox_pro_yearly");

        Button pro = (Button) upgradePanel().findViewById(R.id.pro_purchase);

        assertFalse(pro.isEnabled());
        assertEquals("Purchased", pro.getText().toString());
    }

    @Test
    public void withNoBillingServiceNothingIsBought() {
        TapinPreferenceActivity activity = upgradePanel();

        activity.findViewById(R.id.pro_purchase).performClick();

        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
