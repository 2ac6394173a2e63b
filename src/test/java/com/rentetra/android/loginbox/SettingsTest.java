/*
 * Exercises TapinPreferenceActivity under Robolectric: the intents its buttons send, its help
 * panels and back navigation, the passcode lock across activity lifecycles, and the pro upgrade
 * against BillingStandInService bound as the billing interface. The settings helper builds the
 * activity and then idles the main looper so queued work runs before checks; click does the same
 * after each click, and next pops the next intent the activity started. Billing state is static,
 * held in TapletMainListActivity.mInAppService and the service's owned items, so the @After method
 * clears both to keep tests apart.
 */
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

    /**
     * JUnit runs this after each test even when it fails, so no bound service or owned item can
     * carry into the next test.
     */
    @After
    public void unbind() {
        TapletMainListActivity.mInAppService = null;
        BillingStandInService.clearOwnedItems();
    }

    private static TapinPreferenceActivity settings() {
        TapinPreferenceActivity activity = Robolectric.buildActivity(TapinPreferenceActivity.class).setup().get();
        // Runs the tasks that setup left queued on the main looper, so checks see the screen after
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent next(Activity activity) {
        // Each call takes the next started intent off the shadow's queue: calls see intents in
        // start order and get null once none are left.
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
        // Contact starts a chooser; the mail intent sits inside it as EXTRA_INTENT, and its mailto
        // URI carries the address with @ percent-encoded as %40.
        Intent mail = (Intent) next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:feedback%40support.example?subject=LoginBox"));
        click(activity, R.id.settings_menu_accept);
        Intent list = next(activity);
        assertEquals(TapletMainListActivity.class.getName(), list.getComponent().getClassName());
        // getFlags must equal FLAG_ACTIVITY_CLEAR_TOP alone, so accept adds no other flag to the
        // intent for the list.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags());
    }

    @Test
    public void recreatedSettingsShowOnePanel() {
        ActivityController<TapinPreferenceActivity> settings = Robolectric.buildActivity(TapinPreferenceActivity.class).setup();
        // recreate runs the destroy-and-create cycle of a configuration change; the content view
        // must still hold one child, so no second panel is stacked on the first.
        settings.recreate();

        assertEquals(1, ((ViewGroup) settings.get().findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void helpPanelsOpenAndBackReturnsPanelByPanel() {
        TapinPreferenceActivity activity = settings();

        // Opening help shows the back button; the last steps expect it hidden again once every
        // panel is closed.
        click(activity, R.id.help_settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backMainButton).getVisibility());
        Switch debugging = (Switch) activity.findViewById(R.id.debuggingModeOn);
        // Each click on the debugging switch flips the stored preference, which is read back
        // through PreferencesManager.
        debugging.performClick();
        assertTrue(PreferencesManager.isDebuggingModeOn(activity));
        debugging.performClick();
        assertFalse(PreferencesManager.isDebuggingModeOn(activity));

        click(activity, R.id.help_settings_FAQ);
        assertEquals("https://product-site.example/app/help/",
                shadowOf((WebView) activity.findViewById(R.id.help_faq_webview)).getLastLoadedUrl());
        // Back from the FAQ returns to the help panel, which is why the about item can be clicked
        // next.
        click(activity, R.id.backMainButton);
        click(activity, R.id.help_settings_about);
        String about = ((TextView) activity.findViewById(R.id.help_about_appname_version)).getText().toString();
        assertEquals("LoginBox 1.0(1)@Google Play", about);
        assertEquals("product-site.example", ((TextView) activity.findViewById(R.id.help_about_site_url)).getText().toString());

        // Back pops one panel per press: the first returns to the help panel, where the about item
        // exists again, and the second returns to the main settings, where it is gone and the back
        // button is hidden.
        click(activity, R.id.backMainButton);
        assertTrue(activity.findViewById(R.id.help_settings_about) != null);
        click(activity, R.id.backMainButton);
        assertNull(activity.findViewById(R.id.help_settings_about));
        assertEquals(View.GONE, activity.findViewById(R.id.backMainButton).getVisibility());
    }

    @Test
    public void aPasscodeSetInSettingsIsAskedForOnceTheUserLeavesAndComesBack() {
        // Pausing the list before settings are set up and stopping it afterwards follows the order
        // Android uses when one activity starts another; each later hand-over in this test keeps
        // that order.
        ActivityController<TapletMainListActivity> list = Robolectric.buildActivity(TapletMainListActivity.class).setup();
        list.pause();
        ActivityController<TapinPreferenceActivity> settings = Robolectric.buildActivity(TapinPreferenceActivity.class).setup();
        list.stop();
        TapinPreferenceActivity activity = settings.get();
        Switch passcode = (Switch) activity.findViewById(R.id.setting_passcode_switch);

        // Turning the switch on starts PasscodePreferencesActivity to create the passcode.
        passcode.performClick();
        Intent create = next(activity);
        assertEquals(PasscodePreferencesActivity.class.getName(), create.getComponent().getClassName());
        settings.pause();
        ActivityController<PasscodePreferencesActivity> setup = Robolectric.buildActivity(PasscodePreferencesActivity.class, create).setup();
        settings.stop();
        // The passcode form is reached by position: the content's first child is the form, whose
        // first child is the text field and whose second is the confirm control.
        ViewGroup form = (ViewGroup) ((ViewGroup) setup.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("2468");
        form.getChildAt(1).performClick();
        assertTrue(AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());
        setup.pause();
        // Coming back to settings from the passcode screen must not start an unlock prompt, so no
        // intent is pending afterwards.
        settings.restart().resume();
        setup.stop().destroy();
        assertNull(next(activity));

        // Once stopped, settings is finishing; restarting the list then stands for the user
        // returning, and the list starts PasscodeUnlockActivity.
        settings.pause().stop();
        assertTrue(activity.isFinishing());
        list.restart().resume();
        Intent unlock = next(list.get());
        assertEquals(PasscodeUnlockActivity.class.getName(), unlock.getComponent().getClassName());
        PasscodeUnlockActivity lock = Robolectric.buildActivity(PasscodeUnlockActivity.class, unlock).setup().get();
        ViewGroup lockForm = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) lockForm.getChildAt(0)).setText("1111");
        lockForm.getChildAt(1).performClick();
        assertFalse(lock.isFinishing());
        ((EditText) lockForm.getChildAt(0)).setText("2468");
        lockForm.getChildAt(1).performClick();
        assertTrue(lock.isFinishing());

        // A second click on the same switch turns the lock off again.
        passcode.performClick();
        assertFalse(AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());
    }

    @Test
    public void aSetPasscodeIsAskedForAtStart() {
        // The password is set on the shared lock before the app starts; AppStartTest.startToList
        // then brings the app to the list, whose first started intent must be the unlock screen.
        AppLockManager.getInstance().getCurrentAppLock().setPassword("2468");

        TapletMainListActivity list = AppStartTest.startToList();

        assertEquals(PasscodeUnlockActivity.class.getName(), next(list).getComponent().getClassName());
    }

    private TapinPreferenceActivity upgradePanel() {
        TapinPreferenceActivity activity = settings();
        click(activity, R.id.upgrateToPro);
        return activity;
    }

    private static IInAppBillingService billingStandIn() {
        // Sets the service up in-process and wraps its binder as IInAppBillingService; tests place
        // the result in the static TapletMainListActivity.mInAppService.
        return IInAppBillingService.Stub.asInterface(Robolectric.setupService(BillingStandInService.class).onBind(null));
    }

    @Test
    public void upgradeIsUnpaidAndABuyComesBackCancelled() {
        // Set before upgradePanel runs, so the activity is built with the service already in
        // place.
        TapletMainListActivity.mInAppService = billingStandIn();
        TapinPreferenceActivity activity = upgradePanel();
        Button pro = (Button) activity.findViewById(R.id.pro_purchase);
        assertTrue(pro.isEnabled());
        assertEquals("Play Store", pro.getText().toString());

        pro.performClick();
        // Buying goes through an IntentSender that the shadow records; send fires it, and the
        // started screen is taken from the application's shadow, not the activity's.
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        buy.send();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BillingStandInBuyActivity.class.getName(), screen.getComponent().getClassName());
        BillingStandInBuyActivity store = Robolectric.buildActivity(BillingStandInBuyActivity.class, screen).setup().get();
        // BillingStandInBuyActivity ends with RESULT_CANCELED, and afterwards AppStoreUtil still
        // finds no pro purchase.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
        assertFalse(AppStoreUtil.isProPurchased(activity, TapletMainListActivity.mInAppService));
    }

    @Test
    public void upgradeShowsPurchasedOnlyForAnOwnedItem() {
        TapletMainListActivity.mInAppService = billingStandIn();
        // Owning the yearly product id makes the button a disabled label reading Purchased.
        BillingStandInService.addOwnedItem("loginbox_pro_yearly");

        Button pro = (Button) upgradePanel().findViewById(R.id.pro_purchase);

        assertFalse(pro.isEnabled());
        assertEquals("Purchased", pro.getText().toString());
    }

    @Test
    public void withNoBillingServiceNothingIsBought() {
        TapinPreferenceActivity activity = upgradePanel();

        // mInAppService is null here, as the @After reset leaves it, and the click records no
        // IntentSender request.
        activity.findViewById(R.id.pro_purchase).performClick();

        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
