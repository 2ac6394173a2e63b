/*
 * Plays saved taplets in the player opened from the list, driving its web view by hand through
 * Robolectric's shadow. The tests call the page start and finish callbacks, the ready and player
 * script handlers, and HTTP auth requests themselves. playUntilSubmit brings a taplet to the point
 * where the analyzer script receives the recorded form data. Each test then feeds the player a
 * submit result and checks what it shows, loads or asks next. Other tests cover the report copy
 * that masks a taplet's data, and the site report sent by mail.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.rentetra.android.loginbox.browser.PlayerJavaScriptHandler;
import com.rentetra.android.loginbox.browser.ReadyJavaScriptHandler;
import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.util.EncryptedDataOutJavaScript;
import com.rentetra.android.loginbox.util.PreferencesManager;
import com.rentetra.android.loginbox.util.SendExRunnable;
import com.rentetra.android.loginbox.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private static final String LOGIN_URL = "https://mail.example.com/login";
    /**
     * A form whose answer field is a security question, keyed by its question text, so a new
     * question's answer can be added beside the known one.
     */
    private static final String QUESTION_FORM = "{\"fields\":{\"answer\":{\"type\":\"text\",\"isSecurityQuestion\":true,"
            + "\"value\":{\"First pet?\":\"Rex\"},\"label\":\"First pet?\"}},\"formIndex\":0,"
            + "\"clicked\":{\"tag\":\"BUTTON\",\"type\":\"submit\",\"id\":\"next\",\"name\":\"\",\"text\":\"Next\"}}";

    private TapletMainListActivity activity;
    private BrowserFragment browser;
    private WebView webView;
    private WebViewClient client;
    private PlayerJavaScriptHandler player;

    /**
     * Advances the main looper clock by the given seconds and runs the tasks that fall due;
     * idle(0) runs only tasks already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Walks the tree depth-first, parent before children, adding every view to found and returning
     * that same list.
     */
    static List<View> views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The web view of the player that a row's tap opened over the list. */
    static WebView playerWebView(TapletMainListActivity activity) {
        WebView found = null;
        for (View view : views(activity.getSupportFragmentManager().findFragmentById(R.id.main).getView(), new ArrayList<View>())) {
            // Keeps the last TapINWebview met in walk order, and returns null if the fragment's
            // tree has none.
            if (view instanceof TapINWebview) {
                found = (WebView) view;
            }
        }
        return found;
    }

    /** Plays the taplet from the list until the analyzer is handed the second request's form data. */
    private TapletData playUntilSubmit(String formData, String... laterUrlAndFormData) {
        Context context = RuntimeEnvironment.getApplication();
        // The arguments alternate URL and form data: the login URL with no form, then the session
        // URL with formData, then any extra arguments appended in the same way.
        List<String> requests = new ArrayList<String>(Arrays.asList(LOGIN_URL, null, "https://mail.example.com/session", formData));
        requests.addAll(Arrays.asList(laterUrlAndFormData));
        TapletData taplet = Taplets.save(context, "Mail", requests.toArray(new String[0]));
        activity = AppStartTest.startToList();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Taps row 0, the only saved taplet, and runs the posted work so the player fragment is in
        // the main container.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(0);
        browser = (BrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
        webView = playerWebView(activity);
        // The player begins by loading the first request's URL.
        assertEquals(LOGIN_URL, shadowOf(webView).getLastLoadedUrl());
        client = shadowOf(webView).getWebViewClient();
        player = (PlayerJavaScriptHandler) shadowOf(webView).getJavascriptInterface("MYGO_playerHandler");

        // Once the page finishes, the last script the player evaluated passes the next request's
        // form data to the ready check.
        client.onPageStarted(webView, LOGIN_URL, null);
        client.onPageFinished(webView, LOGIN_URL);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().endsWith("MYGO_PAGE_READY.android_isReady(" + formData + ")"));
        ((ReadyJavaScriptHandler) shadowOf(webView).getJavascriptInterface("MYGO_readyHandler")).setFormReady(true);
        // With the form reported ready, 5 s of looper time bring the player to hand that same form
        // data to the analyzer.
        idle(5);
        assertAnalyzerGiven(formData);
        return taplet;
    }

    /** The player's toolbar buttons: back, forward, actions, refresh. */
    private List<ImageButton> browserButtons() {
        List<ImageButton> buttons = new ArrayList<ImageButton>();
        for (View view : views(browser.getView(), new ArrayList<View>())) {
            // Order follows the tree walk; callers use index 0 as back, 2 as actions and 3 as
            // refresh.
            if (view instanceof ImageButton) {
                buttons.add((ImageButton) view);
            }
        }
        return buttons;
    }

    private void assertAnalyzerGiven(String formData) {
        // Compares only the end of the last evaluated script, which must call the analyzer's
        // submit with exactly this form data.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                .endsWith("if (typeof MYGO_SOFT != 'undefined'){ MYGO_SOFT.android_submitPage(" + formData + ");} "));
    }


    @Test
    public void reportCopyKeepsEachRequestAsRecorded() {
        Context context = RuntimeEnvironment.getApplication();
        TapletData taplet = Taplets.save(context, "Mail", LOGIN_URL, null, "https://mail.example.com/session", RecordTest.LOGIN_FORM);
        activity = AppStartTest.startToList();

        // The copy keeps the first request's URL and its absent post string, and the second
        // request's form data, unchanged.
        TapletData copy = Util.cleanTapletData(activity, taplet, new SendExRunnable(activity, new ArrayList<String>(), taplet, new Intent()));
        assertEquals(LOGIN_URL, copy.getRequests().get(0).getUrl());
        assertEquals(null, copy.getRequests().get(0).getPostString());
        assertEquals(RecordTest.LOGIN_FORM, copy.getRequests().get(1).getFormData());
    }

    @Test
    public void aReportOfABasicAuthTapletGoesOutAtOnceWithThePairMasked() {
        activity = AppStartTest.startToList();
        // The sample taplet that carries a basic authentication pair.
        TapletData basicAuth = LocalStore.getInstance(activity).getTestDummyData2();

        TapletData copy = Util.cleanTapletData(activity, basicAuth, new SendExRunnable(activity, new ArrayList<String>(), basicAuth, new Intent()));
        // The pair shows as *:* in the copy's text, and a chooser is started at once, within the
        // same call.
        assertTrue(copy.toString().contains("BASIC_AUTHENTICATION=*:*"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Keeps what Util.cleanTapletData hands its masking web views, which run no script here. */
    @Implements(WebView.class)
    public static class ShadowMaskingWebView extends ShadowWebView {
        /**
         * Static, so it outlives each shadow instance; the test that reads it clears it first,
         * because otherwise it keeps entries across tests.
         */
        static final List<EncryptedDataOutJavaScript> maskers = new ArrayList<EncryptedDataOutJavaScript>();

        @Implementation
        protected void addJavascriptInterface(Object object, String name) {
            super.addJavascriptInterface(object, name);
            // Keeps only the masking handlers, so the test can call their dataOut itself.
            if (object instanceof EncryptedDataOutJavaScript) {
                maskers.add((EncryptedDataOutJavaScript) object);
            }
        }
    }

    @Test
    @Config(shadows = ShadowMaskingWebView.class)
    public void reportSiteOfATapletEndingWithAPlainLinkMailsTheZip() throws InterruptedException {
        // Set before the player starts, so the whole run, including the report, uses debugging
        // mode.
        PreferencesManager.setDebuggingMode(RuntimeEnvironment.getApplication(), true);
        ShadowMaskingWebView.maskers.clear();
        // The extra inbox URL has no form after it, so the taplet ends with a plain link.
        playUntilSubmit(RecordTest.LOGIN_FORM, "https://mail.example.com/inbox");
        // After the submit, the 400 ms real-time gap and 5 s of looper time, the player loads the
        // inbox link.
        player.setSubmitResult("submitted");
        Thread.sleep(450); // the player waits 400 ms of real time between two submits
        idle(5);
        assertEquals("https://mail.example.com/inbox", shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, "https://mail.example.com/inbox", null);
        client.onPageFinished(webView, "https://mail.example.com/inbox");
        idle(10);
        // Index 2 is the actions button, which is enabled once the last page has loaded and the
        // looper has run for 10 s.
        ImageButton actions = browserButtons().get(2);
        assertTrue(actions.isEnabled());
        actions.performClick();

        ShadowDialog.getLatestDialog().findViewById(R.id.actions_report_bug).performClick();
        // Reporting creates exactly one masking web view; calling its dataOut with an empty object
        // and idling completes the report.
        assertEquals(1, ShadowMaskingWebView.maskers.size());
        ShadowMaskingWebView.maskers.get(0).dataOut("{}");
        idle(0);

        // The report is a chooser wrapping a mail intent whose attached stream ends in
        // logging.zip.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("logging.zip"));
    }

    @Test
    public void submittedPlaysTheLoginAndTheBrowserButtonsWork() {
        playUntilSubmit(RecordTest.LOGIN_FORM);
        // The progress bar's parent is the cover shown over the page, and it is visible while the
        // form is being submitted.
        View progress = browser.getView().findViewById(R.id.progressBar1);
        assertEquals(View.VISIBLE, ((View) progress.getParent()).getVisibility());

        // A submitted result, followed by the next page's load and 10 s of looper time, takes the
        // cover down.
        player.setSubmitResult("submitted");
        client.onPageStarted(webView, "https://mail.example.com/inbox", null);
        client.onPageFinished(webView, "https://mail.example.com/inbox");
        idle(10);
        assertEquals(View.GONE, ((View) progress.getParent()).getVisibility());

        // With canGoBack true and a link followed in the page, back calls goBack once and refresh
        // calls reload once.
        shadowOf(webView).setCanGoBack(true);
        client.shouldOverrideUrlLoading(webView, "https://mail.example.com/message/1");
        List<ImageButton> buttons = browserButtons();
        buttons.get(0).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        buttons.get(3).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // The screenshot entry of the actions dialog starts a chooser.
        buttons.get(2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.actions_send_screenshot_title).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void aBasicAuthenticationPairReadBackAndSavedAgainIsAnswered() {
        // the sample is a taplet read from its text; saving it again must keep its pair
        LocalStore store = LocalStore.getInstance(RuntimeEnvironment.getApplication());
        // The sample is saved and its pool work finished before the list starts, so row 0 is this
        // taplet.
        store.saveTapletAsync(store.getTestDummyData2());
        Taplets.finishPoolWork();
        activity = AppStartTest.startToList();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(0);
        webView = playerWebView(activity);
        RecordTest.AuthAnswer answer = new RecordTest.AuthAnswer();

        // The player answers the site's auth request with the sample's pair.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, answer, "intranet.example.org", "staff");

        assertEquals("ann", answer.username);
        assertEquals("sample-pass", answer.password);
    }

    @Test
    public void submittedNoClickLeavesThePageToTheUser() {
        playUntilSubmit(RecordTest.LOGIN_FORM);
        View cover = (View) browser.getView().findViewById(R.id.progressBar1).getParent();

        // A first submittedNoClick keeps the cover up through 5 s.
        player.setSubmitResult("submittedNoClick");
        idle(5);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // A second submittedNoClick, followed by 1 s, takes the cover down and leaves the page to
        // the user.
        player.setSubmitResult("submittedNoClick");
        idle(1);

        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void unknownSecurityQuestionIsAskedAndItsAnswerKept() {
        TapletData taplet = playUntilSubmit(QUESTION_FORM);
        // Evaluating a marker replaces the last script, so the final assertAnalyzerGiven can only
        // pass on a script run after this point.
        webView.evaluateJavascript("marker", null);

        // The text after the colon, quotes included, is the new question, and it becomes the
        // message of the dialog asking for the answer.
        player.setSubmitResult("recordSecurityQuestion:Favourite \"colour\"?");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Favourite \"colour\"?", shadowOf(ask).getMessage().toString());
        ((EditText) shadowOf(ask).getView()).setText("blue");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        Taplets.finishPoolWork();

        // The stored form now holds both answers keyed by question: the new one, with its quotes
        // escaped in the JSON, before First pet?.
        String answered = LocalStore.getInstance(activity).getTapletData(taplet.getTid()).getRequests().get(1).getFormData();
        assertTrue(answered.contains("\"value\":{\"Favourite \\\"colour\\\"?\":\"blue\",\"First pet?\":\"Rex\"}"));
        // After 5 s, the player hands the analyzer the updated form data.
        idle(5);
        assertAnalyzerGiven(answered);
    }

    @Test
    public void aPageLackingOneRecordedFieldEndsInTheOopsAlert() {
        playUntilSubmit(RecordTest.LOGIN_FORM);
        webView.evaluateJavascript("marker", null);

        // the analyzer fills the fields that are there and the player tries again; no try after
        // that makes progress
        player.setSubmitResult("partialClick");
        // After partialClick, the analyzer is handed the recorded form again.
        idle(5);
        assertAnalyzerGiven(RecordTest.LOGIN_FORM);
        // Four fieldsMissing results, each followed by 6 s of looper time, lead to the oops alert.
        for (int attempt = 0; attempt < 4; attempt++) {
            player.setSubmitResult("fieldsMissing");
            idle(6);
        }

        AlertDialog oops = ShadowAlertDialog.getLatestAlertDialog();
        // The alert shows the new-site message, and its negative button offers to report the site.
        assertEquals(activity.getString(R.string.oopsMessageNewSite), shadowOf(oops).getMessage().toString());
        assertEquals(activity.getString(R.string.reportSite), oops.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
