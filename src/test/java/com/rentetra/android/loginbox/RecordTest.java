/*
 * Records taplets in the recorder screen by feeding its web view client and page script handler
 * the calls a page would make, then stops, saves and reads the result back from the local store.
 * The tests cover a form login, a basic authentication pair replayed later from the list, the
 * thumbnail crop opened from the save dialog, starting with no address, and cancelling. Because
 * the recorder's timers follow the wall clock, idle sleeps in real time before it advances the
 * looper.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetra.android.loginbox.browser.RecorderJavaScriptHandler;
import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.TapletData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * A form with user and password fields and the clicked submit button; PlayTest builds taplets
     * from it too.
     */
    static final String LOGIN_FORM = "{\"fields\":{\"user\":{\"type\":\"text\",\"value\":\"ann\",\"label\":\"User name\"},"
            + "\"pass\":{\"type\":\"password\",\"value\":\"s3cret\",\"label\":\"Password\"}},\"formIndex\":0,"
            + "\"clicked\":{\"tag\":\"BUTTON\",\"type\":\"submit\",\"id\":\"go\",\"name\":\"\",\"text\":\"Log in\"}}";

    /** Keeps the pair the WebView is answered with, as a site's authentication prompt would get it. */
    static class AuthAnswer extends HttpAuthHandler {
        String username;
        String password;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            // Reports that no stored pair may be used, so the only pair seen is the one passed to
            // proceed.
            return false;
        }

        @Override
        public void proceed(String username, String password) {
            // Only keeps the pair, so the test can assert on it.
            this.username = username;
            this.password = password;
        }
    }

    private RecorderActivity recorder;
    private WebView webView;
    private WebViewClient client;
    private RecorderJavaScriptHandler page;

    /** The recorder times page loads by the wall clock, so real time passes before its timers run. */
    private static void idle() throws InterruptedException {
        Thread.sleep(3100);
        // After the 3100 ms sleep, 5 s of looper time run the recorder's pending tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void startRecording(String url) throws InterruptedException {
        // The address to record goes in the url extra, and the recorder loads it first.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RecorderActivity.class).putExtra("url", url);
        recorder = Robolectric.buildActivity(RecorderActivity.class, start).setup().get();
        // The web view is the first child of the layout with the webview id.
        webView = (WebView) ((LinearLayout) recorder.findViewById(R.id.webview)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        page = (RecorderJavaScriptHandler) shadowOf(webView).getJavascriptInterface("MYGO_androidRecorderHandler");
        client = shadowOf(webView).getWebViewClient();
        // The first page load and its title give the recorder its starting page and the name
        // offered when saving.
        client.onPageFinished(webView, url);
        page.setInitialTitle("Example Mail");
        idle();
    }

    private Dialog stop() {
        // Tapping the recording position view stops recording and shows the save dialog.
        recorder.findViewById(R.id.recordingPosition).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return latestSaveDialog();
    }

    private static Dialog latestSaveDialog() {
        // Returns the last save dialog shown, or null if none has been shown.
        Dialog save = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RecorderActivity.SaveTapletDialog) {
                save = dialog;
            }
        }
        return save;
    }

    private TapletData stopAndSave() throws InterruptedException {
        Dialog save = stop();
        // The save dialog offers the page title as the taplet's name.
        assertEquals("Example Mail", ((TextView) save.findViewById(R.id.save_taplet_name_edit)).getText().toString());
        save.findViewById(R.id.save_taplet_save_button).performClick();
        // After saving and the pool work, the recorder is finishing and the store holds exactly
        // one taplet, which is returned.
        Taplets.finishPoolWork();
        assertTrue(recorder.isFinishing());
        List<Long> ids = LocalStore.getInstance(recorder).getOrderedTapletIDs();
        assertEquals(1, ids.size());
        return LocalStore.getInstance(recorder).getTapletData(ids.get(0));
    }

    @Test
    public void recordingKeepsTheLoginAsATaplet() throws Exception {
        startRecording("https://mail.example.com/login");

        // the page script reports the typed form and the click on its log in button
        page.setUserDidEnterText();
        page.setHasTextValue(true);
        page.setHasPasswordValue(true);
        page.setFormData(LOGIN_FORM);
        page.initLastFormClickTime();
        page.onReceiveActionFromJS("userClicked");
        // The navigation to the inbox after the click, followed by idle, lets the recorder keep
        // the submitted form.
        client.shouldOverrideUrlLoading(webView, "https://mail.example.com/inbox");
        client.onPageFinished(webView, "https://mail.example.com/inbox");
        idle();

        TapletData taplet = stopAndSave();
        assertEquals("Example Mail", taplet.getTitle());
        // Two requests are kept: the login URL, and the submitted form.
        assertEquals(2, taplet.getRequests().size());
        assertEquals("https://mail.example.com/login", taplet.getRequests().get(0).getUrl());
        assertEquals(LOGIN_FORM, taplet.getRequests().get(1).getFormData());
        // Saving also starts the list screen.
        assertEquals(TapletMainListActivity.class.getName(),
                shadowOf(recorder).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void basicAuthenticationPairIsKeptAndAnsweredWhenTheNewRowPlays() throws Exception {
        startRecording("https://intranet.example.com/");
        AuthAnswer answer = new AuthAnswer();
        // The recorder asks for the pair in a dialog with username and password fields.
        client.onReceivedHttpAuthRequest(webView, answer, "intranet.example.com", "staff");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("ann");
        ((EditText) dialog.findViewById(R.id.password)).setText("pa55");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the dialog answers the waiting request with the typed pair.
        assertEquals("ann", answer.username);
        assertEquals("pa55", answer.password);

        // the new row loads the address, posts nothing, and answers the site's 401 with the pair
        stopAndSave();
        // Row 0 is the taplet just saved, since the store holds only that one.
        TapletMainListActivity list = AppStartTest.startToList();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView player = PlayTest.playerWebView(list);
        // The player loads the recorded address and answers the site's auth request with the saved
        // pair.
        assertEquals("https://intranet.example.com/", shadowOf(player).getLastLoadedUrl());
        AuthAnswer replayed = new AuthAnswer();
        shadowOf(player).getWebViewClient().onReceivedHttpAuthRequest(player, replayed, "intranet.example.com", "staff");
        assertEquals("ann", replayed.username);
        assertEquals("pa55", replayed.password);
    }

    @Test
    public void saveDialogThumbnailOpensTheCropAndTheTopButtonsCloseIt() throws Exception {
        startRecording("https://mail.example.com/login");
        // Each pass stops recording, opens the crop, then closes it, with cancel in the first pass
        // and accept in the second.
        for (int button : new int[] {R.id.record_thumbnail_edit_cancel_button, R.id.record_thumbnail_edit_accept_button}) {
            Dialog save = stop();
            save.findViewById(R.id.save_thumbnail_to_crop).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The crop fragment fills the main container, and the top buttons for it are shown.
            assertTrue(recorder.getSupportFragmentManager().findFragmentById(R.id.main) instanceof EditThumbnailFragment);
            assertEquals(View.VISIBLE, recorder.findViewById(R.id.buttons_thumbnails_edit_on_record_top).getVisibility());

            recorder.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, recorder.getSupportFragmentManager().findFragmentById(R.id.main));
            assertEquals(View.GONE, recorder.findViewById(R.id.buttons_thumbnails_edit_on_record_top).getVisibility());
            // Closing the crop shows a new save dialog, not the one the crop was opened from.
            assertTrue(latestSaveDialog() != save && latestSaveDialog().isShowing());
        }
    }

    @Test
    public void withNoAddressTheRecorderGoesBackToTheList() {
        // Started with no url extra.
        recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();

        assertTrue(recorder.isFinishing());
        assertEquals(TapletMainListActivity.class.getName(),
                shadowOf(recorder).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelAsksBeforeLeaving() throws Exception {
        startRecording("https://mail.example.com/login");

        // Cancel first shows a confirmation, and the recorder keeps running.
        recorder.findViewById(R.id.cancelRecordingPosition).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertTrue(!recorder.isFinishing());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming finishes the recorder, and nothing is stored.
        assertTrue(recorder.isFinishing());
        assertEquals(0, LocalStore.getInstance(recorder).getTapletCount());
    }
}
