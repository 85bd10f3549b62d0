package com.QuateVex;

import static com.QuateVex.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// WebSQL and web workers, over the AndroidShell object that the main WebUI registers
@RunWith(RobolectricTestRunner.class)
public class WebWorkerAndSQLTest {

    static AndroidShell shell(IDWebView ui) {
        return (AndroidShell) shadowOf(ui).getJavascriptInterface("AndroidShell");
    }

    @Test
    public void webSQLRunsStatementsWithParametersAndTransactions() throws Exception {
        AndroidShell sh = shell(webUI(start()));
        assertNotNull(sh.OpenDatabase("notes", "1.0", "Notes", 100000));
        assertEquals("", sh.ExecuteQuery("notes", "CREATE TABLE t (id INTEGER, name TEXT, mark TEXT)", "[]"));
        assertEquals("", sh.ExecuteQuery("notes", "INSERT INTO t VALUES (?, ?, '?')", "[1, \"it's \\\"q\\\"\\n\"]"));
        assertEquals("", sh.ExecuteQuery("notes", "INSERT INTO t VALUES (?, ?, ?)", "{\"0\":2,\"1\":\"b\",\"2\":null,\"length\":3}"));
        assertEquals("[[\"id\",\"name\",\"mark\"],[1,\"it's \\\"q\\\"\\u000a\",\"?\"],[2,\"b\",null]]",
                sh.ExecuteQuery("notes", "SELECT id, name, mark FROM t WHERE id > ? ORDER BY id", "[0]"));

        sh.ExecuteQuery("notes", "UPDATE t SET mark = 'x'", "{}");
        assertEquals(2, sh.RowsAffected("notes"));

        sh.BeginTransaction("notes");
        sh.ExecuteQuery("notes", "DELETE FROM t WHERE id = 1", "[]");
        sh.EndTransaction("notes");
        sh.BeginTransaction("notes");
        sh.ExecuteQuery("notes", "DELETE FROM t WHERE id = 2", "[]");
        sh.CommitTransaction("notes");
        sh.EndTransaction("notes");
        assertEquals("[[\"id\"],[1]]", sh.ExecuteQuery("notes", "SELECT id FROM t", "[]"));

        assertTrue(sh.ExecuteQuery("notes", "SELEC id FROM t", "[]").matches("\".*syntax error.*\""));
        sh.CloseDatabase("notes");
    }

    @Test
    public void workersRunInTheWorkerServiceAndTalkBothWays() throws Exception {
        AppActivity a = start();
        finishLoad(a);
        AndroidShell main = shell(webUI(a));

        // The worker process: its service and its page (answered with Worker.html)
        WorkerService ws = Robolectric.setupService(WorkerService.class);
        IDWebView workerUI = ws.viewController.mainSvc.WebUI;
        WebViewClient workerClient = shadowOf(workerUI).getWebViewClient();
        assertTrue(body(workerClient.shouldInterceptRequest(workerUI, svcUrl())).contains("WebWorker.js"));
        assertTrue(body(workerClient.shouldInterceptRequest(workerUI, svcUrl() + "WebDatabase.js")).contains("openDatabase"));
        workerClient.onPageFinished(workerUI, svcUrl());

        Glb.theApp = a;
        shadowOf(a.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(a, WorkerService.class), new ComponentName(a, WorkerService.class), ws.onBind(null));
        HandlerThread bridge = new HandlerThread("JavaBridge");   // the WebView calls AndroidShell on its own Looper thread
        bridge.start();
        int[] id = new int[1];
        new Handler(bridge.getLooper()).post(() -> id[0] = main.StartWorker("work.js"));
        shadowOf(bridge.getLooper()).idle();
        bridge.quit();
        assertEquals(1, id[0]);
        assertEquals(0, main.StartWorker("other.js"));
        idle();
        assertEquals("importScripts(\"work.js\")", shadowOf(workerUI).getLastEvaluatedJavascript());
        main.SendMessageToWorker(1, "{\"n\":1}");
        idle();
        assertEquals("notifyonmessage({\"n\":1})", shadowOf(workerUI).getLastEvaluatedJavascript());

        Glb.theApp = ws;
        assertEquals(" ", body(workerClient.shouldInterceptRequest(workerUI, svcUrl() + "?_CMD=SVCCMD&FROM=worker")));
        Glb.theApp = a;
        idle();
        assertEquals(call("SVCCMD", "{\"FROM\":\"worker\"}"), lastJS(a));
        a.viewController.mainSvc.ExecuteJS("other()");
        Glb.theApp = ws;
        shell(workerUI).SendMessageToMain("{\"r\":2}");
        Glb.theApp = a;
        assertEquals("notifyonmessage({\"r\":2}, 1)", lastJS(a));

        assertFalse(main.StopWorker(7));
        assertTrue(main.StopWorker(1));
        assertEquals(1, shadowOf(a.getApplication()).getUnboundServiceConnections().size());
        assertEquals(2, main.StartWorker("work.js"));
    }
}
