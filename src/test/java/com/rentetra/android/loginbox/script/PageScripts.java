package com.rentetra.android.loginbox.script;

import org.htmlunit.BrowserVersion;
import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the app's page scripts on a page in HtmlUnit's headless DOM, wrapped as ResourceUtils wraps
 * them, with the app's JavaScript bridges replaced by objects that keep every call in window.calls.
 */
public final class PageScripts {

    private PageScripts() {
    }

    public static HtmlPage open(WebClient client, String html) throws IOException {
        MockWebConnection connection = new MockWebConnection();
        // Any other URL, such as a form's action or a frame's src, gets this page, so a submit or
        // a frame load has a response.
        connection.setDefaultResponse("<html><body>next page</body></html>");
        connection.setResponse(new URL("https://site.example/login"), html);
        client.setWebConnection(connection);
        HtmlPage page = client.getPage("https://site.example/login");
        // The bridges go in after the page has loaded, so the page's own inline scripts run
        // without them. Each bridge method pushes [name, ...arguments] onto window.calls. The
        // three get...Action methods instead return fixed strings that the tests expect back, such
        // as 'userClicked'.
        page.executeJavaScript("window.calls = [];"
                + "function bridge(names) { var b = {}; names.forEach(function (n) {"
                + "  b[n] = function () { window.calls.push([n].concat(Array.prototype.slice.call(arguments))); }; }); return b; }"
                + "window.MYGO_androidRecorderHandler = bridge(['setFormData', 'setHasPasswordValue', 'setHasTextValue',"
                + "  'setUserDidEnterText', 'initLastFormClickTime', 'onReceiveActionFromJS', 'createAnchorClickRequestDataResult',"
                + "  'checkAndLoadIframeWindow', 'setLoginFailure', 'scriptDidLoad']);"
                + "window.MYGO_androidRecorderHandler.getUserClickedAction = function () { return 'userClicked'; };"
                + "window.MYGO_androidRecorderHandler.getUserClickedGoOrDoneAction = function () { return 'goClicked'; };"
                + "window.MYGO_androidRecorderHandler.getXmlHttpRequestAction = function () { return 'XMLHttpRequest:'; };"
                + "window.MYGO_playerHandler = bridge(['setSubmitResult']);"
                + "window.MYGO_readyHandler = bridge(['setFormReady']);");
        return page;
    }

    public static WebClient client() {
        WebClient client = new WebClient(BrowserVersion.CHROME);
        client.getOptions().setCssEnabled(false);
        return client;
    }

    /** Runs src/main/assets/script/NAME.js as ResourceUtils does, then the given code. */
    public static void run(HtmlPage page, String name, String then) throws IOException {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/script", name + ".js")), StandardCharsets.UTF_8);
        // Inside the function the script's top-level declarations stay local, so then reaches only
        // what the script puts on window. The newline ends the call statement before then starts.
        page.executeJavaScript("(function(){" + script + "})()\n" + then);
    }

    /** The calls made to the bridge method, each as JSON of its arguments. */
    public static String calls(HtmlPage page, String method) {
        // The method name is pasted into a JavaScript string, so it must hold no quote. One
        // setFormReady(true) gives [[true]], and no call gives [].
        return eval(page, "JSON.stringify(window.calls.filter(function (c) { return c[0] == '" + method
                + "'; }).map(function (c) { return c.slice(1); }))");
    }

    /** The value of a JavaScript expression, as a string. */
    public static String eval(HtmlPage page, String expression) {
        return String.valueOf(page.executeJavaScript(expression).getJavaScriptResult());
    }

    /** The form data of the last setFormData call, parsed, as the expression "form". */
    public static String lastForm(HtmlPage page, String expression) {
        // Index 1 is the first argument, the form as JSON text. With no setFormData call yet, the
        // script throws.
        return eval(page, "(function () { var sent = window.calls.filter(function (c) { return c[0] == 'setFormData'; });"
                + " var form = JSON.parse(sent[sent.length - 1][1]); return " + expression + "; })()");
    }
}
