/*
 * Checks the shell that AppActivity puts around the main page. It covers start-up directories and
 * the URL loaded, and how the WebView client answers service requests: server files, shell scripts
 * put in front, and a single space for missing files and page commands. It also covers what
 * happens when the page finishes loading or fails, and which links stay in the WebView.
 */
package com.QuateVex;

import static com.QuateVex.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Start, shell JS injection, page load hooks, page commands, OAuth redirect, links
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void startShowsTheMainServiceServedThroughTheClient() throws Exception {
        AppActivity a = start();
        assertTrue(new File(a.getFilesDir(), "Data").isDirectory());
        assertTrue(Glb.getDatabasePath("").isDirectory());
        assertEquals(svcUrl(), shadowOf(webUI(a)).getLastLoadedUrl());
        assertSame(webUI(a), ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));

        assertTrue(body(request(a, svcUrl())).contains("Stand-in web application"));
        // A missing file is answered with a single space instead of being left to the WebView.
        assertEquals(" ", body(request(a, svcUrl() + "missing.html")));
    }

    @Test
    public void startCompletesAPendingDatabaseMigration() throws Exception {
        // A half-finished move under the WebView's Default folder: databases holds old.db and
        // databases.partial-migration holds new.db.
        File webview = RuntimeEnvironment.getApplication().getDir("webview", Context.MODE_PRIVATE);
        File dbs = new File(webview, "Default/databases"), pending = new File(webview, "Default/databases.partial-migration");
        assertTrue(dbs.mkdirs() && pending.mkdirs());
        Files.write(new File(dbs, "old.db").toPath(), new byte[] { 1 });
        Files.write(new File(pending, "new.db").toPath(), new byte[] { 2 });

        start();
        // Start completes the move: the partial folder's contents become databases, the old files
        // go to databases.old, and the partial folder is removed.
        assertTrue(new File(dbs, "new.db").exists());
        assertTrue(new File(webview, "Default/databases.old/old.db").exists());
        assertFalse(pending.exists());
    }

    @Test
    public void shellScriptsAndFontsAreInjectedInFrontOfTheServersFiles() throws Exception {
        AppActivity a = start();
        String server = new String(Files.readAllBytes(new File("stubs/webapp/custom3.js").toPath()), "UTF-8");
        String dataLayer = new String(a.getAssets().open("WebDatabase.js").readAllBytes(), "UTF-8");
        String worker = new String(a.getAssets().open("WebWorker.js").readAllBytes(), "UTF-8");
        // custom3.js is served as WebDatabase.js, then WebWorker.js, then the server's own file,
        // in that order.
        assertEquals(dataLayer + worker + server, body(request(a, svcUrl() + "custom3.js")));

        String css = new String(Files.readAllBytes(new File("stubs/webapp/custom.css").toPath()), "UTF-8");
        // custom.css gets the service's font definitions in front of the server's stylesheet.
        assertEquals(a.viewController.mainSvc.defineFonts() + css, body(request(a, svcUrl() + "custom.css")));

        // Asset URLs and other hosts get null, which leaves the load to the WebView itself.
        assertNull(request(a, "file:///android_asset/custom3.js"));
        assertNull(request(a, "http://other.invalid:18080/custom3.js"));
    }

    @Test
    public void pageLoadHooksRunPendingJSHandTheNotificationIdAndReportErrors() throws Exception {
        AppActivity a = start();
        Glb.storeDevNotifID("6162");
        // Before the load finishes, script is held back instead of being evaluated.
        a.viewController.mainSvc.ExecuteJS("pending()");
        assertNull(lastJS(a));

        finishLoad(a);
        // The load hook hands the stored notification ID to the page and leaves the pending script
        // empty.
        assertEquals(call("webViewDidFinishLoad", "\"6162\""), lastJS(a));
        assertEquals("", new AndroidShell().PendingJS());

        // A load error shows its description in an alert.
        client(a).onReceivedError(webUI(a), -2, "Host unreachable", svcUrl());
        assertEquals("Host unreachable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void pageCommandsRunTheServiceMethodByName() throws Exception {
        AppActivity a = start();
        finishLoad(a);
        assertEquals(" ", body(request(a, svcUrl() + "?_CMD=SVCCMD&TEXT=a%20b")));
        // Parameters other than _CMD go, URL-decoded, as one JSON object to the page function
        // named by the command.
        assertEquals(call("SVCCMD", "{\"TEXT\":\"a b\"}"), lastJS(a));

        assertEquals(" ", body(request(a, svcUrl() + "?_CMD=NO_SUCH_COMMAND&TEXT=c")));
        // An unknown command still gets a space but calls nothing: the last script is unchanged.
        assertEquals(call("SVCCMD", "{\"TEXT\":\"a b\"}"), lastJS(a));
    }

    @Test
    public void oauthRedirectGoesToThePageAsSVCCMD() throws Exception {
        AppActivity a = start();
        finishLoad(a);
        // A WCI=OAUTH request becomes SVCCMD with CMD OAUTH, URL the address without its query,
        // and PARAMS the raw query string.
        assertEquals(" ", body(request(a, svcUrl() + "auth?WCI=OAUTH&code=42&state=x")));
        String js = lastJS(a);
        // "SVCCMD(" is 7 characters; the JSON runs to the final parenthesis.
        JSONObject p = new JSONObject(js.substring(js.lastIndexOf("SVCCMD(") + 7, js.length() - 1));
        assertEquals("OAUTH", p.getString("CMD"));
        assertEquals(svcUrl() + "auth", p.getString("URL"));
        assertEquals("code=42&state=x", p.getString("PARAMS"));
    }

    @Test
    public void linksToTheServiceStayAndOthersOpenOutside() throws Exception {
        AppActivity a = start();
        // false keeps service links in the WebView; true means the app took the URL and started an
        // ACTION_VIEW intent for it.
        assertFalse(client(a).shouldOverrideUrlLoading(webUI(a), svcUrl() + "page2.html"));
        assertTrue(client(a).shouldOverrideUrlLoading(webUI(a), "https://other.invalid/doc"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.invalid/doc", view.getDataString());

        // After _ViewController(), the client must still keep service links, and onPageStarted
        // must run without throwing.
        IDWebView w = webUI(a);
        a.viewController._ViewController();
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, svcUrl()));
        shadowOf(w).getWebViewClient().onPageStarted(w, svcUrl(), null);
    }
}
