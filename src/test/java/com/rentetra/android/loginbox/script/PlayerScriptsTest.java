/*
 * Checks the replay side of the page scripts in HtmlUnit. record.js first captures a login typed
 * into a page, and the JSON it sends through setFormData is then passed to ready.js and
 * analyzer.js. ready.js must report through setFormReady whether a page holds the recorded form,
 * and analyzer.js must fill the form, submit it and report the outcome through setSubmitResult.
 * Each page comes from PageScripts.open, so its bridge calls collect in that page's own
 * window.calls and are read back one method at a time.
 */
package com.rentetra.android.loginbox.script;

import static org.junit.Assert.assertEquals;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

public class PlayerScriptsTest {

    /**
     * The onsubmit handler also sets window.sent, so a test can see that the handler ran, while
     * "return false" still keeps the page from navigating away.
     */
    private static final String LOGIN_PAGE = RecordScriptTest.LOGIN_PAGE.replace("return false", "window.sent = true; return false");

    /** What record.js reports for the login page, typed and submitted. */
    private static String recordedLogin(WebClient client) throws Exception {
        HtmlPage page = PageScripts.open(client, LOGIN_PAGE);
        // Recording starts before anything is typed, so the typing and the click below happen on a
        // page that record.js already watches.
        PageScripts.run(page, "record", "MYGO_SOFT.recordFormsWhenLoaded();");
        page.getHtmlElementById("user").type("ann@mail.example");
        ((HtmlElement) page.getElementByName("pw")).type("s3cret");
        page.getHtmlElementById("go").click();
        // lastForm reads the last setFormData call, which is the one made at or after the click;
        // if the click made no such call, sent[sent.length - 1] is undefined and the evaluation
        // fails.
        return PageScripts.lastForm(page, "JSON.stringify(form)");
    }

    /** A fresh copy of the page, which ready.js finds ready and analyzer.js fills and submits. */
    private static HtmlPage replayed(WebClient client, String html, String formData) throws Exception {
        HtmlPage page = PageScripts.open(client, html);
        // The JSON text is pasted in as a JavaScript object literal, which works because JSON is
        // valid JavaScript.
        PageScripts.run(page, "ready", "MYGO_PAGE_READY.android_isReady(" + formData + ");");
        // "[[true]]" means exactly one setFormReady call, with the single argument true.
        assertEquals("[[true]]", PageScripts.calls(page, "setFormReady"));
        PageScripts.run(page, "analyzer", "MYGO_SOFT.android_submitPage(" + formData + ");");
        // Only the page's own onsubmit handler sets window.sent, so this shows that the form's
        // submit event fired.
        assertEquals("true", PageScripts.eval(page, "window.sent"));
        assertEquals("[[\"submitted\"]]", PageScripts.calls(page, "setSubmitResult"));
        return page;
    }

    @Test
    public void replaysARecordedLoginOnThePage() throws Exception {
        try (WebClient client = PageScripts.client()) {
            String formData = recordedLogin(client);

            // This page gets its own window.calls from open, so its setFormReady results don't mix
            // with those of the recorded page.
            HtmlPage empty = PageScripts.open(client, "<html><body><form><input name='q'></form></body></html>");
            PageScripts.run(empty, "ready", "MYGO_PAGE_READY.android_isReady(" + formData + ");");
            assertEquals("[[false]]", PageScripts.calls(empty, "setFormReady"));

            // A fresh copy of the page, so the values seen below can only have come from
            // analyzer.js.
            HtmlPage page = replayed(client, LOGIN_PAGE, formData);
            assertEquals("ann@mail.example", PageScripts.eval(page, "document.getElementById('user').value"));
            assertEquals("s3cret", PageScripts.eval(page, "document.getElementsByName('pw')[0].value"));
        }
    }

    @Test
    public void replaysALoginWhoseFieldsHaveNeitherNameNorId() throws Exception {
        String nameless = "<html><body><form action='/session' onsubmit='window.sent = true; return false'>"
                + "<input type='text'><input type='password'><button type='submit'>Log in</button></form></body></html>";
        try (WebClient client = PageScripts.client()) {
            HtmlPage recorded = PageScripts.open(client, nameless);
            PageScripts.run(recorded, "record", "MYGO_SOFT.recordFormsWhenLoaded();");
            ((HtmlElement) recorded.querySelectorAll("input").get(0)).type("ann");
            ((HtmlElement) recorded.querySelectorAll("input").get(1)).type("s3cret");
            ((HtmlElement) recorded.querySelector("button")).click();
            // Both inputs have neither name nor id, so the checks below go by position: each value
            // must land in the input at the index where it was typed.
            String formData = PageScripts.lastForm(recorded, "JSON.stringify(form)");

            HtmlPage page = replayed(client, nameless, formData);
            assertEquals("ann", PageScripts.eval(page, "document.getElementsByTagName('input')[0].value"));
            assertEquals("s3cret", PageScripts.eval(page, "document.getElementsByTagName('input')[1].value"));
        }
    }

    @Test
    public void reportsWhatStopsTheSubmit() throws Exception {
        try (WebClient client = PageScripts.client()) {
            String formData = recordedLogin(client);
            // Hand-written form data in the shape that record.js gives a security question: the
            // value maps the question text to its answer, and clicked is null.
            String question = "{\"fields\":{\"a\":{\"type\":\"text\",\"isSecurityQuestion\":true,\"value\":{\"First pet?\":\"Rex\"}}},"
                    + "\"formIndex\":0,\"clicked\":null}";

            // a page that lacks one recorded field: the first try fills the rest, later ones make no progress
            HtmlPage userOnly = PageScripts.open(client, "<html><body><form><input id='user' name='email'></form></body></html>");
            PageScripts.run(userOnly, "analyzer", "MYGO_SOFT.android_submitPage(" + formData + ");"
                    + "MYGO_SOFT.android_submitPage(" + formData + ");");
            // Both runs are listed in order, because window.calls is not cleared between the two
            // calls in one run.
            assertEquals("[[\"partialClick\"],[\"fieldsMissing\"]]", PageScripts.calls(userOnly, "setSubmitResult"));
            assertEquals("ann@mail.example", PageScripts.eval(userOnly, "document.getElementById('user').value"));

            // the recorded button is gone: the recorded form is submitted, and with no form nothing is
            HtmlPage otherButton = PageScripts.open(client, LOGIN_PAGE
                    .replace("<button id='go' type='submit'>Log in</button>", "<button id='signin' type='submit'>Sign in</button>")
                    .replace("<form ", "<iframe name='sent'></iframe><form target='sent' "));
            // The form targets the iframe named sent, so the submission loads there and the test
            // page and its window.calls stay in place.
            PageScripts.run(otherButton, "analyzer", "MYGO_SOFT.android_submitPage(" + formData + ");");
            assertEquals("[[\"submitted\"]]", PageScripts.calls(otherButton, "setSubmitResult"));
            // GET to the form's action, resolved against the login URL, with fields in document
            // order and "@" encoded as %40. The onsubmit handler returns false, which would cancel
            // a submission that fires the submit event, so this URL shows the form was sent
            // without that event. The mock's default response answers it.
            assertEquals("https://site.example/session?email=ann%40mail.example&pw=s3cret&token=abc",
                    client.getWebWindowByName("sent").getEnclosedPage().getUrl().toString());
            HtmlPage noForm = PageScripts.open(client, "<html><body><input id='user' name='email'><input name='pw'></body></html>");
            PageScripts.run(noForm, "analyzer", "MYGO_SOFT.android_submitPage(" + formData + ");");
            // The inputs stand outside any form, and the result is fieldsMissing even though both
            // recorded names are present.
            assertEquals("[[\"fieldsMissing\"]]", PageScripts.calls(noForm, "setSubmitResult"));

            HtmlPage known = PageScripts.open(client, "<html><body><form><label for='a'>First pet?</label><input id='a' name='a'></form></body></html>");
            PageScripts.run(known, "analyzer", "MYGO_SOFT.android_submitPage(" + question + ");");
            // The label text matches the recorded question key exactly, so the stored answer is
            // filled in.
            assertEquals("Rex", PageScripts.eval(known, "document.getElementById('a').value"));
            // No button is recorded and the page has none, and the result is submittedNoClick
            // rather than submitted.
            assertEquals("[[\"submittedNoClick\"]]", PageScripts.calls(known, "setSubmitResult"));

            HtmlPage other = PageScripts.open(client, "<html><body><form><label for='a'>Mother's town?</label><input id='a' name='a'></form></body></html>");
            PageScripts.run(other, "analyzer", "MYGO_SOFT.android_submitPage(" + question + ");");
            // The unknown question is reported with its label text verbatim, apostrophe included,
            // after the colon.
            assertEquals("[[\"recordSecurityQuestion:Mother's town?\"]]", PageScripts.calls(other, "setSubmitResult"));
        }
    }
}
