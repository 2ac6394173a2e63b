/*
 * Checks what record.js reports through the stubbed bridges while a user fills a page in HtmlUnit:
 * the iframes found when recording starts, then the typed form with its labels, field types and
 * clicked button, and a security question's answer keyed by its label. LOGIN_PAGE is also used by
 * PlayerScriptsTest.
 */
package com.rentetra.android.loginbox.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

public class RecordScriptTest {

    /**
     * onsubmit returns false, so a click leaves this page and its window.calls in place. The email
     * field is labelled through for=, and the password field through a wrapping label. The token
     * field is hidden, and the iframe is on another origin.
     */
    static final String LOGIN_PAGE = "<html><body><form action='/session' onsubmit='return false'>"
            + "<label for='user'>Email</label><input id='user' name='email' type='text'>"
            + "<label>Password <input name='pw' type='password'></label>"
            + "<input type='hidden' name='token' value='abc'>"
            + "<button id='go' type='submit'>Log in</button></form>"
            + "<iframe src='https://other.example/frame'></iframe></body></html>";

    @Test
    public void recordsTheTypedFormAndTheClickedButton() throws Exception {
        try (WebClient client = PageScripts.client()) {
            HtmlPage page = PageScripts.open(client, LOGIN_PAGE);
            PageScripts.run(page, "record", "MYGO_SOFT.recordFormsWhenLoaded();");
            // Exactly one call, made when recording starts, with the iframe's src followed by the
            // page URL.
            assertEquals("[[\"https://other.example/frame\",\"https://site.example/login\"]]",
                    PageScripts.calls(page, "checkAndLoadIframeWindow"));

            page.getHtmlElementById("user").type("ann@mail.example");
            ((org.htmlunit.html.HtmlElement) page.getElementByName("pw")).type("s3cret");
            page.getHtmlElementById("go").click();

            // The hidden token is left out, and fields are keyed by name (email) rather than by id
            // (user).
            assertEquals("email,pw", PageScripts.lastForm(page, "Object.keys(form.fields).join()"));
            assertEquals("ann@mail.example", PageScripts.lastForm(page, "form.fields.email.value"));
            assertEquals("Email", PageScripts.lastForm(page, "form.fields.email.label"));
            assertEquals("password", PageScripts.lastForm(page, "form.fields.pw.type"));
            assertEquals("s3cret", PageScripts.lastForm(page, "form.fields.pw.value"));
            assertEquals("go", PageScripts.lastForm(page, "form.clicked.id"));
            assertEquals("0", PageScripts.lastForm(page, "form.formIndex"));
            // endsWith is used because earlier calls may come first; only the last one must carry
            // true.
            assertTrue(PageScripts.calls(page, "setHasPasswordValue").endsWith("[true]]"));
            assertTrue(PageScripts.calls(page, "setHasTextValue").endsWith("[true]]"));
            assertEquals("[[\"userClicked\"]]", PageScripts.calls(page, "onReceiveActionFromJS"));
        }
    }

    @Test
    public void marksASecurityQuestionWithItsAnswer() throws Exception {
        try (WebClient client = PageScripts.client()) {
            HtmlPage page = PageScripts.open(client, "<html><body><form onsubmit='return false'>"
                    + "<label for='a'>Name of your first pet?</label><input id='a' name='answer'>"
                    + "<button id='go'>Next</button></form></body></html>");
            // checkSecurityQ is set after recording has started, in the same script run.
            PageScripts.run(page, "record", "MYGO_SOFT.recordFormsWhenLoaded(); MYGO_SOFT.checkSecurityQ = true;");

            page.getHtmlElementById("a").type("Rex");
            page.getHtmlElementById("go").click();

            assertEquals("true", PageScripts.lastForm(page, "form.fields.answer.isSecurityQuestion"));
            assertEquals("Rex", PageScripts.lastForm(page, "form.fields.answer.value['Name of your first pet?']"));

            // record.js runs again inside a new function wrapper on the same page; "[[]]" means
            // one setLoginFailure call with no arguments.
            PageScripts.run(page, "record", "MYGO_SOFT.checkSecurityQuestionFailure();");
            assertEquals("[[]]", PageScripts.calls(page, "setLoginFailure"));
        }
    }
}
