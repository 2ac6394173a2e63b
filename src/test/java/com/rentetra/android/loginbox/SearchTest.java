/*
 * Starts SearchListActivity through Robolectric with three kinds of intent and checks what each
 * leads to. A search of plain words loads a web search into the activity's WebView. A search that
 * is an address starts RecorderActivity with the address in the "url" extra. A VIEW intent with a
 * results link loads that link unchanged. The search helper runs the activity's full setup, so
 * every check reads what the shadows recorded during creation.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static SearchListActivity search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchListActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
    }

    @Test
    public void wordsShowAWebSearch() {
        SearchListActivity activity = search("example mail & more");

        WebView webView = (WebView) activity.findViewById(R.id.searchWebview);
        // Spaces become %20 and the ampersand %26, so the whole query arrives as the single q
        // parameter.
        assertEquals("http://www.google.com/search?q=example%20mail%20%26%20more", shadowOf(webView).getLastLoadedUrl());
        // Words lead to a WebView load only; no activity is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anAddressStartsTheRecorder() {
        SearchListActivity activity = search("https://mail.example.com/login");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecorderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://mail.example.com/login", started.getStringExtra("url"));
        // After RecorderActivity, the queue is empty, so exactly one activity is started for an
        // address.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aResultsLinkLoadsInTheWebView() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q=example+mail"));
        SearchListActivity activity = Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.searchWebview);
        assertEquals("http://www.google.com/search?q=example+mail", shadowOf(webView).getLastLoadedUrl());
    }
}
