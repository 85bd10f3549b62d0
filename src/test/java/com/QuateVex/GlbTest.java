package com.QuateVex;

import static com.QuateVex.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Glb's HTTP, XML, file, text and device helpers, with the app started
@RunWith(RobolectricTestRunner.class)
public class GlbTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void httpAndXmlHelpersGetPostAndUnzip() throws Exception {
        start();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/echo", ex -> {
            byte[] body = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes())).getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.createContext("/doc.xml", ex -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write("<Root><Item>1</Item></Root>".getBytes());
            }
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            ex.sendResponseHeaders(200, zipped.size());
            ex.getResponseBody().write(zipped.toByteArray());
            ex.close();
        });
        http.start();
        String base = "http://localhost:" + http.getAddress().getPort();

        assertEquals("GET ", new String(Glb.readBytesFromUrl(base + "/echo")));
        HashMap<String, String> form = new HashMap<>();
        form.put("name", "a b&c");
        assertEquals("POST name=a+b%26c", new String(Glb.getInputStreamFromUrl(base + "/echo", form).readAllBytes()));
        assertEquals("<Root><Item>1</Item></Root>", new String(Glb.readBytesFromUrl(base + "/doc.xml")));
        assertEquals("1", Glb.LoadXMLFromUrl(base + "/doc.xml").getDocumentElement().getTextContent());
        http.stop(0);

        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        HashMap<String, Object> out = new HashMap<>();
        assertNull(Glb.readBytesFromUrl("http://localhost:" + closed + "/", null, 2000, out));
        assertTrue(out.get("ERR") instanceof Exception);
        assertNull(Glb.LoadXMLFromUrl("http://localhost:" + closed + "/"));
    }

    @Test
    public void fileHelpersCopyDeleteAndKeepMaps() throws Exception {
        start();
        File src = tmp.newFolder("src");
        Files.write(new File(src, "a.txt").toPath(), "A".getBytes());
        assertTrue(Glb.createFolder(new File(src, "sub/deep")));
        Files.write(new File(src, "sub/deep/b.txt").toPath(), "B".getBytes());
        new File(src, "a.txt").setLastModified(1500000000000L);

        File dest = new File(tmp.getRoot(), "dest");
        assertTrue(Glb.CopyFolder(dest.getPath(), src.getPath()));
        assertEquals("B", new String(Files.readAllBytes(new File(dest, "sub/deep/b.txt").toPath())));
        assertEquals(1500000000000L, new File(dest, "a.txt").lastModified());
        assertFalse(Glb.CopyFile(new File(dest, "c.txt").getPath(), new File(src, "missing.txt").getPath()));
        assertTrue(Glb.deleteFolder(dest));
        assertFalse(dest.exists());

        HashMap<String, String> map = new HashMap<>(), back = new HashMap<>();
        map.put("User", "Ann <&>");
        map.put("Empty", "");
        String xml = new File(tmp.getRoot(), "map.xml").getPath();
        assertTrue(Glb.SaveHashMapToXML(map, xml));
        assertTrue(Glb.LoadHashMapFromXML(back, xml));
        assertEquals(map, back);
        assertFalse(Glb.LoadHashMapFromXML(back, xml + ".missing"));
    }

    @Test
    public void textHelpersRoundTripAndFallBack() throws Exception {
        AppActivity a = start();
        String text = "<b>\"Caffè\" & tea</b>\n";
        assertEquals("&lt;b&gt;&quot;Caff&#232;&quot; &amp; tea&lt;/b&gt;<br>", Glb.HTMLEncode(text, true));
        assertEquals(text, Glb.HTMLDecode(Glb.HTMLEncode(text), true));
        assertEquals("\u00e8 &#zz; &#", Glb.HTMLDecode("&#xE8; &#zz; &#"));

        Date d = new Date(1700000000000L);
        assertEquals(d, Glb.StringToDate(Glb.DateToString(d)));
        assertNull(Glb.StringToDate("not a date"));

        assertEquals("image/png", Glb.GetMimeType("png"));
        assertEquals("text/html", Glb.GetMimeType("aspx"));
        assertEquals("text/html", Glb.GetMimeType("unknownext"));
        assertEquals(Integer.valueOf(42), Glb.tryParseInt("42"));
        assertNull(Glb.tryParseInt("4x"));

        String abs = Glb.AbsolutePath("Data/img.jpg");
        assertEquals(a.getFilesDir() + "/Data/img.jpg", abs);
        assertEquals("Data/img.jpg", Glb.RelativePath(abs));
        assertEquals("short", Glb.RelativePath("short"));
        assertNull(Glb.RelativePath(null));
    }

    @Test
    public void deviceHelpersAnswerForThisDevice() throws Exception {
        AppActivity a = start();
        String url = "http://localhost:18080/files/report.pdf";
        assertFalse(Glb.startDownloadFileFromUrl(url));
        ComponentName downloads = new ComponentName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(downloads);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(downloads, launcher);
        assertTrue(Glb.startDownloadFileFromUrl(url));
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(url, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

        assertFalse(Glb.canSendMail());
        ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, send);
        assertTrue(Glb.canSendMail());

        assertTrue(Glb.UserAgent().startsWith("QuateVexShell/1.0 (Android"));
        assertEquals(ConnectionResult.SERVICE_INVALID, GooglePlayServicesUtil.isGooglePlayServicesAvailable(a));   // no Play Store here
        assertFalse(Glb.checkPlayServices());
        String ip = Glb.IPAddress();
        assertTrue(ip == null || (ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127.")));
    }
}
