/*
 * Static helpers shared by the app's activity and its worker service: init stores the Context in
 * theApp and derives the debug flag, the phone flag and the User-Agent, and many other methods
 * read theApp, so init must run first. The network helpers open an HttpURLConnection with that
 * User-Agent and gzip support, POST form data when a map is given, and the byte and XML readers
 * move the blocking work off the main thread and wait for it. The rest covers file copy and
 * delete, date text, XML persistence of string maps, HTML entity encoding and decoding, the system
 * download manager, shared-preference values and a permission-request flow that reports outcomes
 * through the view controller.
 */
package com.QuateVex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Glb {

  /**
   * Context set by init; getViewController looks for an AppActivity or WorkerService here, and
   * requirePermission casts it to AppActivity without a check, so that flow needs an activity.
   */
  public static Context theApp;
  /**
   * Null until init runs; getInputStreamFromUrl sends it as the User-Agent header on every
   * request.
   */
  public static String _USER_AGENT = null;
  /**
   * True when the screen size bucket is below large; UserAgent reads it to add "Mobile".
   */
  public static boolean _ISPHONE = false;
  /**
   * Gates DLog, so nothing is logged unless the package is debuggable.
   */
  public static boolean debug = false;
  /**
   * Default connect timeout in milliseconds for the shorter getInputStreamFromUrl and
   * readBytesFromUrl overloads.
   */
  public static final int _CONNECT_TIMEOUT = 15000;

  /**
   * Order matters: _ISPHONE must be set before UserAgent runs because UserAgent reads it, and on
   * Android P and later the worker process gets its own WebView data directory suffix, which the
   * platform requires before any WebView is created in that process.
   */
  public static void init(Context c) {
    theApp = c;

    debug = isDebuggable();
    _ISPHONE = !isTablet();

    _USER_AGENT = UserAgent();

    // separate WebView data directory for the worker process
    if (theApp instanceof WorkerService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      WebView.setDataDirectorySuffix("Worker");

    if (isDebuggable())
      setWebContentsDebugging(true);
  }

  /**
   * Masks the application flags with FLAG_DEBUGGABLE; a nonzero result means debuggable, and a
   * package lookup failure yields false.
   */
  public static boolean isDebuggable() {
    PackageManager pm = theApp.getPackageManager();
    try {
      ApplicationInfo appinfo = pm.getApplicationInfo(theApp.getPackageName(), 0);
      return ((appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
    catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Walks every interface in enumeration order and returns the first address that is IPv4 and not
   * loopback; IPv6 addresses are skipped, and no match or any exception yields null.
   */
  public static String IPAddress() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
            return inetAddress.getHostAddress();
        }
      }
    }
    catch (Exception ex) {
    }
    return null;
  }

  /**
   * Builds the header from the app name, version name, device type, language and OS release, e.g.
   * version 1.2 on a phone in English on Android 13 gives "<name>Shell/1.2 (AndroidMobile; en)
   * AppleWebKit/536.5 Version/13"; a failed version lookup leaves "?".
   */
  public static String UserAgent() {
    String BundleVersion = "?";
    try {
      BundleVersion = theApp.getPackageManager().getPackageInfo(theApp.getPackageName(), 0).versionName;
    }
    catch (Exception e) {
    }

    String DeviceType = _ISPHONE ? "Mobile" : "";
    String Language = java.util.Locale.getDefault().getLanguage();
    String OSVersion = Build.VERSION.RELEASE;

    return theApp.getString(R.string.app_name) + "Shell/" + BundleVersion + " (Android" + DeviceType + "; " + Language + ") AppleWebKit/536.5 Version/" + OSVersion;
  }

  public static boolean isTablet() {
    // Large and xlarge size buckets both count as tablet because the masked size is compared with
    // >=.
    return (theApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public static WebResourceResponse getWebResourceResponseFromAsset(String filename) {
    try {
      // With no dot, lastIndexOf gives -1, so the whole file name is taken as the extension; an
      // unknown extension gives a null MIME type.
      String extension = filename.substring(filename.lastIndexOf(".") + 1);
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

      // The opened asset stream is handed to the response; a missing asset throws IOException,
      // which is logged, and null is returned.
      return new WebResourceResponse(mimeType, "UTF-8", theApp.getAssets().open(filename));
    }
    catch (IOException e) {
      Glb.DLog("[Glb::getWebResourceResponseFromAsset] " + e.getLocalizedMessage());
    }

    return null;
  }

  /**
   * A URL with a scheme other than HTTP or HTTPS makes this cast throw, which
   * getInputStreamFromUrl catches and turns into a null result.
   */
  public static HttpURLConnection openUrlConnection(URL url) throws IOException {
    return (HttpURLConnection) url.openConnection();
  }

  public static InputStream getInputStreamFromUrl(String uri) {
    return getInputStreamFromUrl(uri, null);
  }

  public static InputStream getInputStreamFromUrl(String uri, HashMap<String, String> data) {
    return getInputStreamFromUrl(uri, data, _CONNECT_TIMEOUT);
  }

  public static InputStream getInputStreamFromUrl(String uri, HashMap<String, String> data, int timeout) {
    return getInputStreamFromUrl(uri, data, timeout, null);
  }

  /**
   * Returns an open stream the caller must close, or null on any failure; when outArgs is given,
   * "REQ" receives the connection so the caller can read status or headers, and "ERR" receives the
   * exception on failure.
   */
  public static InputStream getInputStreamFromUrl(String uri, HashMap<String, String> data, int timeout, HashMap<String, Object> outArgs) {
    try {
      HttpURLConnection req = openUrlConnection(new URL(uri));

      if (outArgs != null)
        outArgs.put("REQ", req);

      // A negative timeout leaves the connection's default connect timeout in place; only the
      // connect timeout is set, not the read timeout.
      if (timeout >= 0)
        req.setConnectTimeout(timeout);
      req.addRequestProperty("User-Agent", _USER_AGENT);
      req.addRequestProperty("Accept-Encoding", "gzip");
      req.setUseCaches(false);

      // is POST MODE
      if (data != null) {
        // Any non-null map, even an empty one, switches to POST; pairs follow HashMap iteration
        // order, and only values are URL-encoded, e.g. {a: "x y"} gives "a=x+y". A null value
        // makes URLEncoder.encode throw, so the call returns null.
        req.setRequestMethod("POST");
        req.setDoOutput(true);
        StringBuffer sData = new StringBuffer();

        for (Object key : data.keySet()) {
          if (sData.length() != 0)
            sData.append("&");

          String sval = data.get(key);
          sData.append(key + "=" + URLEncoder.encode(sval, "UTF-8"));
        }

        req.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The length is the character count, and writeBytes writes one byte per character.
        req.setRequestProperty("Content-Length", "" + sData.length());
        DataOutputStream writeStream = new DataOutputStream(req.getOutputStream());
        writeStream.writeBytes(sData.toString());
        writeStream.flush();
        writeStream.close();
      }

      // HttpURLConnection throws here for error statuses such as 404, so those also end in the
      // catch with null returned and "ERR" filled.
      InputStream is = req.getInputStream();

      // The body is unzipped only when the server answered with gzip encoding; otherwise the raw
      // stream is returned.
      if (req.getContentEncoding() != null && req.getContentEncoding().equals("gzip"))
        return new GZIPInputStream(is);

      return is;
    }
    catch (Exception e) {
      Glb.DLog("[Glb::getInputStreamFromUrl] " + e.getLocalizedMessage());

      if (outArgs != null)
        outArgs.put("ERR", e);

      return null;
    }
  }

  public static byte[] readBytesFromUrl(String uri) {
    return readBytesFromUrl(uri, null);
  }

  public static byte[] readBytesFromUrl(String uri, HashMap<String, String> data) {
    return readBytesFromUrl(uri, data, _CONNECT_TIMEOUT);
  }

  public static byte[] readBytesFromUrl(String uri, HashMap<String, String> data, int timeout) {
    return readBytesFromUrl(uri, data, timeout, null);
  }

  /**
   * Returns the whole body as bytes, an empty array for an empty body, or null on any failure; on
   * the main thread the download runs on a new thread, but the calling thread still blocks until
   * it finishes.
   */
  public static byte[] readBytesFromUrl(String uri, HashMap<String, String> data, int timeout, HashMap<String, Object> outArgs) {
    // Holds at most one result, because the anonymous Runnable cannot assign a local; an empty
    // list means failure.
    final ArrayList<byte[]> arr = new ArrayList<byte[]>();
    // on the main thread the download runs on a worker thread and the caller waits for it
    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        // The caller holds this same monitor while starting the thread, so the worker cannot enter
        // until the caller's wait releases it, which keeps the notify from firing before anyone
        // waits.
        synchronized (this) {
          try (InputStream is = getInputStreamFromUrl(uri, data, timeout, outArgs)) {

            if (is != null) {
              ByteArrayOutputStream os = new ByteArrayOutputStream();
              byte[] block = new byte[4096];
              int nr;
              while ((nr = is.read(block, 0, block.length)) != -1)
                os.write(block, 0, nr);
              is.close();
              os.flush();
              os.close();
              arr.add(os.toByteArray());
            }
          }
          catch (Exception e) {
            Glb.DLog("[Glb::readBytesFromUrl] " + e.getLocalizedMessage());

            if (outArgs != null)
              outArgs.put("ERR", e);
          }
          // Reached after both success and a caught failure, so the waiting caller is woken in
          // either case.
          this.notify();
        }
      }
    };

    try {
      synchronized (myRunnable) {
        // Network calls on the main thread throw on Android, hence the separate thread there; on
        // other threads run executes inline, re-entering the monitor already held.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
          new Thread(myRunnable).start();
          myRunnable.wait();
        } else
          myRunnable.run();
        return (arr.size() > 0 ? arr.get(0) : null);
      }
    }
    catch (InterruptedException e) {
      Glb.DLog("[Glb::readBytesFromUrl] " + e.getLocalizedMessage());
      return null;
    }
  }

  public static boolean CopyFile(String destName, String srcName) {
    return CopyFile(new File(destName), new File(srcName));
  }

  /**
   * The output stream is opened here and closed by the stream overload; the source's modification
   * time is copied onto the target afterwards, and that call's result is not checked.
   */
  public static boolean CopyFile(File destName, File srcName) {
    try (FileInputStream src = new FileInputStream(srcName)) {
      boolean ok = CopyFile(new FileOutputStream(destName), src);
      destName.setLastModified(srcName.lastModified());
      return ok;
    }
    catch (Exception e) {
      Glb.DLog("[Glb::CopyFile] " + e.getLocalizedMessage());
      return false;
    }
  }

  /**
   * Copies in 512-byte chunks until read returns -1; closing the buffered wrappers also closes src
   * and dest, and closing bos flushes any bytes still buffered, with close errors ignored.
   */
  public static boolean CopyFile(OutputStream dest, InputStream src) {
    InputStream bis = null;
    OutputStream bos = null;
    try {
      byte[] buf = new byte[512];
      bis = new BufferedInputStream(src);
      bos = new BufferedOutputStream(dest);
      int size;
      while ((size = bis.read(buf)) > -1)
        bos.write(buf, 0, size);
      return true;
    }
    catch (Exception e) {
      Glb.DLog("[Glb::CopyFile] " + e.getLocalizedMessage());
      return false;
    }
    finally {
      try {
        if (bis != null)
          bis.close();
        if (bos != null)
          bos.close();
      }
      catch (Exception e) {
      }
    }
  }

  public static boolean CopyFolder(String targetLocation, String sourceLocation) {
    return CopyFolder(new File(targetLocation), new File(sourceLocation));
  }

  /**
   * mkdir creates only the last level, so the target's parent must exist; a source that is not a
   * readable directory makes list return null and the copy fail.
   */
  public static boolean CopyFolder(File targetLocation, File sourceLocation) {
    if (!targetLocation.exists())
      targetLocation.mkdir();
    boolean ok = true;
    String[] children = sourceLocation.list();
    if (children == null)
      return false;
    for (int i = 0; i < children.length; i++) {
      if (new File(sourceLocation, children[i]).isDirectory())
        ok = CopyFolder(new File(targetLocation, children[i]), new File(sourceLocation, children[i]));
      else
        ok = CopyFile(new File(targetLocation, children[i]), new File(sourceLocation, children[i]));
      // The first failing file or subfolder stops the copy, leaving earlier entries already
      // written in the target.
      if (!ok)
        break;
    }
    return ok;
  }

  public static boolean deleteFolder(String folder) {
    return deleteFolder(new File(folder));
  }

  /**
   * Deletes depth-first and removes the folder only when every child was deleted; because of the
   * short-circuit &&, once one deletion fails the remaining entries are not attempted.
   */
  public static boolean deleteFolder(File folder) {
    boolean ok = true;
    // For a plain file or a missing path listFiles returns null, so only the final delete runs,
    // which removes a plain file too.
    File[] files = folder.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isDirectory())
          ok = ok && deleteFolder(f);
        else
          ok = ok && f.delete();
      }
    }
    return ok && folder.delete();
  }

  public static boolean createFolder(String folder) {
    return createFolder(new File(folder));
  }

  /**
   * Returns true for any existing path, even a regular file; otherwise mkdirs creates all missing
   * parents.
   */
  public static boolean createFolder(File folder) {
    if (folder.exists())
      return true;
    else
      return folder.mkdirs();
  }

  /**
   * Returns the view controller of whichever host component theApp is, or null for any other
   * Context.
   */
  public static ViewController getViewController() {
    if (Glb.theApp instanceof AppActivity)
      return ((AppActivity) Glb.theApp).viewController;

    else if (Glb.theApp instanceof WorkerService)
      return ((WorkerService) Glb.theApp).viewController;

    else
      return null;
  }

  /**
   * The default pattern is day-month-year with 24-hour time and zone, in the default locale and
   * time zone; StringToDate uses the same pattern, so the two round-trip.
   */
  public static String DateToString(Date d) {
    return DateToString(d, "dd-MM-yyyy HH:mm:ss z");
  }

  public static String DateToString(Date d, String format) {
    return new SimpleDateFormat(format).format(d);
  }

  public static Date StringToDate(String s) {
    return StringToDate(s, "dd-MM-yyyy HH:mm:ss z");
  }

  /**
   * Null input or text that does not match the pattern yields null instead of an exception.
   */
  public static Date StringToDate(String s, String format) {
    try {
      return new SimpleDateFormat(format).parse(s);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Writes each entry as an element named by its key under a Root element, so a key that is not a
   * valid XML element name makes createElement throw and the method return false; an existing file
   * is overwritten.
   */
  public static boolean SaveHashMapToXML(HashMap<String, String> map, String filename) {
    FileOutputStream f = null;
    try {
      Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

      Element root = xml.createElement("Root");
      xml.appendChild(root);

      for (String key : map.keySet()) {
        Element el = xml.createElement(key);
        el.setTextContent(map.get(key));
        root.appendChild(el);
      }

      f = new FileOutputStream(new File(filename));

      StreamResult XMLres = new StreamResult(f);
      Transformer XMLtrans = TransformerFactory.newInstance().newTransformer();
      XMLtrans.transform(new DOMSource(xml), XMLres);

      return true;
    }
    catch (Exception e) {
      return false;
    }
    finally {
      try {
        if (f != null)
          f.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Adds entries to the given map without clearing it, so existing keys are overwritten and others
   * kept; only direct element children of the root are read, and any parse or I/O failure returns
   * false.
   */
  public static boolean LoadHashMapFromXML(HashMap<String, String> map, String filename) {
    try {
      Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename));

      Element root = xml.getDocumentElement();

      for (int i = 0; i < root.getChildNodes().getLength(); i++) {
        Node nel = root.getChildNodes().item(i);
        // Whitespace text nodes between elements are skipped by this type check; getTextContent
        // joins the text of any nested elements.
        if (nel instanceof Element) {
          Element el = (Element) nel;
          map.put(el.getNodeName(), el.getTextContent());
        }
      }

      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  public static boolean isDownloadManagerAvailable() {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        return false;
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
      List<ResolveInfo> list = theApp.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      return list.size() > 0;
    }
    catch (Exception e) {
      return false;
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static boolean startDownloadFileFromUrl(String url) {
    if (!isDownloadManagerAvailable())
      return false;

    List<String> pathsegments = Uri.parse(url).getPathSegments();
    // The title is the last path segment, e.g. a URL with path /files/report.pdf gives
    // "report.pdf"; with no path segments the whole URL is used.
    String filename = pathsegments.isEmpty() ? url : pathsegments.get(pathsegments.size() - 1);

    // Create request for android download manager
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

    // set title and description
    request.setDescription(url);
    request.setTitle(filename);

    // Gingerbread passes the availability check but lacks these two request options, hence the
    // separate version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      request.allowScanningByMediaScanner();
      request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    }

    DownloadManager manager = (DownloadManager) theApp.getSystemService(Context.DOWNLOAD_SERVICE);
    manager.enqueue(request);

    return true;
  }

  /**
   * True when at least one activity resolves for the intent.
   */
  public static boolean isIntentAvailable(Intent intent) {
    List<ResolveInfo> list = theApp.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  /**
   * Any app handling plain-text ACTION_SEND counts, not only mail apps.
   */
  public static boolean canSendMail() {
    Intent mail = new Intent(Intent.ACTION_SEND);
    mail.setType("text/plain");
    return isIntentAvailable(mail);
  }

  public static Document LoadXMLFromUrl(String url) {
    return LoadXMLFromUrl(url, null);
  }

  public static Document LoadXMLFromUrl(String url, HashMap data) {
    // The -1 sends the inner call to the two-argument getInputStreamFromUrl, which applies the
    // default connect timeout.
    return LoadXMLFromUrl(url, data, -1);
  }

  /**
   * Uses the same main-thread hand-off and monitor handshake as readBytesFromUrl; a negative
   * timeout selects the default, and a null stream or parse error is logged and gives null.
   */
  public static Document LoadXMLFromUrl(String url, HashMap data, int timeout) {
    final ArrayList<Document> arr = new ArrayList<Document>();

    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        synchronized (this) {
          try {
            InputStream is;

            if (timeout >= 0)
              is = getInputStreamFromUrl(url, data, timeout);
            else
              is = getInputStreamFromUrl(url, data);

            arr.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is));
          }
          catch (Exception e) {
            Glb.DLog("[Glb::LoadXMLFromUrl] " + e.getLocalizedMessage());
          }
          this.notify();
        }
      }
    };

    try {
      synchronized (myRunnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
          new Thread(myRunnable).start();
          myRunnable.wait();
        } else
          myRunnable.run();
        return (arr.size() > 0 ? arr.get(0) : null);
      }
    }
    catch (InterruptedException e) {
      return null;
    }
  }

  /**
   * Logs under the app name as tag, only when debug was set by init.
   */
  public static void DLog(String msg) {
    if (debug)
      Log.d(theApp.getString(R.string.app_name), msg);
  }

  /**
   * Joins the app's private files directory and the given relative path with a slash.
   */
  public static String AbsolutePath(String path) {
    return theApp.getFilesDir() + "/" + path;
  }

  /**
   * Strips the files-directory prefix plus its separator from any longer path without checking
   * that the prefix actually matches, e.g. "<files>/a/b" becomes "a/b"; shorter or equal paths
   * come back unchanged.
   */
  public static String RelativePath(String path) {
    if (path == null)
      return null;

    return (path.length() > theApp.getFilesDir().toString().length() ? path.substring(theApp.getFilesDir().toString().length() + 1) : path);
  }

  /**
   * Returns null instead of throwing for null or non-numeric text, since parseInt reports both as
   * NumberFormatException.
   */
  public static Integer tryParseInt(String obj) {
    Integer retVal = null;

    try {
      retVal = Integer.parseInt(obj);
    }
    catch (NumberFormatException e) {
    }

    return retVal;
  }

  /**
   * Takes the extension without a dot; the platform table wins, a few web types are filled in when
   * it has none, and anything else falls back to text/html.
   */
  public static String GetMimeType(String extension) {
    String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    if (mt != null)
      return mt;

    if ("aspx".equals(extension))
      return "text/html";
    else if ("js".equals(extension))
      return "text/javascript";
    else if ("css".equals(extension))
      return "text/css";
    else if ("gif".equals(extension))
      return "image/gif";
    else if ("ico".equals(extension))
      return "image/x-icon";
    else
      return "text/html";
  }

  static public String HTMLEncode(String value) {
    return HTMLEncode(value, false, false);
  }

  static public String HTMLEncode(String value, boolean flCRLF) {
    return HTMLEncode(value, flCRLF, false);
  }

  /**
   * Null gives "", and characters above 126 always become decimal references, e.g. 'é' gives
   * "&#233;". With flKeepHTMLTags only that escaping happens and markup passes through; otherwise
   * < > & " are escaped, and flCRLF drops carriage returns and turns newlines into <br>, so
   * "a\r\nb" becomes "a<br>b".
   */
  static public String HTMLEncode(String value, boolean flCRLF, boolean flKeepHTMLTags) {
    if (value == null)
      return "";

    StringBuffer strval = new StringBuffer();

    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);

      if (flKeepHTMLTags) {
        if (ch > 126)
          strval.append("&#" + (int) ch + ";");
        else
          strval.append(ch);
      } else
        switch (ch) {
          case '<':
            strval.append("&lt;");
            break;
          case '>':
            strval.append("&gt;");
            break;
          case '&':
            strval.append("&amp;");
            break;
          case '"':
            strval.append("&quot;");
            break;
          case '\r':
            if (!flCRLF)
              strval.append(ch);
            break;
          case '\n':
            if (flCRLF)
              strval.append("<br>");
            else
              strval.append(ch);
            break;
          default:
            if (ch > 126)
              strval.append("&#" + (int) ch + ";");
            else
              strval.append(ch);
            break;
        }
    }

    return strval.toString();
  }

  static public String HTMLDecode(String value) {
    return HTMLDecode(value, false);
  }

  /**
   * Numeric references are always decoded, hex when the digits start with x or X, e.g. "&#x41;"
   * and "&#65;" both give 'A'; the four named entities lt, gt, quot and amp are decoded only with
   * flAllToken, and others are left as they stand.
   */
  static public String HTMLDecode(String value, boolean flAllToken) {
    if (value == null)
      return "";

    StringBuffer strval = new StringBuffer();

    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);

      if ((ch == '&') && (i < (value.length() - 1)) && (value.charAt(i + 1) == '#')) {
        StringBuffer sb = new StringBuffer();
        boolean ok = false;
        // Collects characters up to the first ';'; the reference counts only when a ';' is found
        // with at least one character before it.
        for (i = i + 2; i < value.length(); i++)
          if (value.charAt(i) == ';') {
            ok = (sb.length() > 0);
            break;
          } else
            sb.append(value.charAt(i));
        if (ok) {
          try {
            if (sb.toString().toLowerCase().startsWith("x"))
              strval.append((char) Integer.parseInt(sb.substring(1), 0x10));
            else
              strval.append((char) Integer.parseInt(sb.toString(), 10));
          }
          catch (Exception e) {
            ok = false;
          }
        }
        // On failure, e.g. "&#;" or "&#zz;", the index is moved back to the '&', so the loop's
        // increment resumes at '#' and the rest is copied as plain text.
        if (!ok) {
          strval.append(ch); // &#
          i -= (sb.length() + 2); // all *characters* read, restart!
        }

      } else
        // all token
        if (flAllToken && (ch == '&') && (value.regionMatches(i, "&lt;", 0, 4))) {
          strval.append('<');
          // The advance skips the rest of the entity; the loop's own increment consumes its last
          // character.
          i += 3;
        } else if (flAllToken && (ch == '&') && (value.regionMatches(i, "&gt;", 0, 4))) {
          strval.append('>');
          i += 3;
        } else if (flAllToken && (ch == '&') && (value.regionMatches(i, "&quot;", 0, 6))) {
          strval.append('\"');
          i += 5;
        } else if (flAllToken && (ch == '&') && (value.regionMatches(i, "&amp;", 0, 5))) {
          strval.append('&');
          i += 4;
        } else
          strval.append(ch);
    }

    return strval.toString();
  }

  public static final int DTC_NUMBER = 1, DTC_DATE = 2, DTC_CHAR = 3, DTC_DOC = 4, DTC_BOOL = 5, DTC_NONE = 6;

  /**
   * True only for SUCCESS; any other status, including one that needs an update, or an exception
   * gives false.
   */
  public static boolean checkPlayServices() {
    try {
      return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(theApp) == ConnectionResult.SUCCESS);
    }
    catch (Exception ex) {
      return false;
    }
  }

  public static final String APP_PREFERENCES = "AppPrefs";

  /**
   * Returns the stored notification id, or "" when none has been stored.
   */
  public static String getDevNotifID() {
    final SharedPreferences prefs = theApp.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    String registrationId = prefs.getString("DevNotifID", "");

    if (registrationId.isEmpty())
      return "";

    return registrationId;
  }

  /**
   * commit writes synchronously; its success result is not checked.
   */
  public static void storeDevNotifID(String regId) {
    final SharedPreferences prefs = theApp.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("DevNotifID", regId);
    editor.commit();
  }

  /**
   * No effect below KitKat, where WebView has no remote debugging switch.
   */
  public static void setWebContentsDebugging(boolean enabled) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      WebView.setWebContentsDebuggingEnabled(enabled);
  }

  /**
   * Below Android M permissions are granted at install, so the runtime check is skipped and true
   * returned.
   */
  public static boolean checkSelfPermission(String permission) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return true;

    return (ContextCompat.checkSelfPermission(Glb.theApp, permission) == PackageManager.PERMISSION_GRANTED);
  }

  public static void requirePermission(final String permission) {
    requirePermission(permission, null);
  }

  /**
   * shouldShowRequestPermissionRationale is false both before the first request and after a
   * permanent denial, so a stored per-permission flag tells the two apart: first time requests
   * with code 0, later reports DENIED_FINALLY. When a rationale is due, a dialog explains first,
   * OK requests again, and any other button reports DENIED.
   */
  public static void requirePermission(final String permission, final String explanation) {
    if (!ActivityCompat.shouldShowRequestPermissionRationale((AppActivity) Glb.theApp, permission)) {
      if (isFirstTimeAskingPermission(permission)) {
        firstTimeAskingPermission(permission);
        ActivityCompat.requestPermissions((AppActivity) Glb.theApp, new String[] { permission }, 0);
      } else {
        Glb.getViewController().OnCheckPermissionResult(permission, "DENIED_FINALLY");
      }
    } else {
      ((AppActivity) Glb.theApp).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          DialogInterface.OnClickListener df = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (which == DialogInterface.BUTTON_POSITIVE)
                ActivityCompat.requestPermissions((AppActivity) Glb.theApp, new String[] { permission }, 0);
              else
                Glb.getViewController().OnCheckPermissionResult(permission, "DENIED");
            }
          };

          // A caller explanation wins; otherwise the default text is used, which is empty for
          // permissions not listed in getDefaultPermissionExplanation.
          new AlertDialog.Builder(Glb.theApp).setMessage(explanation != null && !explanation.isEmpty() ? explanation : getDefaultPermissionExplanation(permission))
                                             .setPositiveButton(Glb.theApp.getString(R.string.ID_OK), df).setNegativeButton(Glb.theApp.getString(R.string.ID_CANCEL), df).show();
        }
      });
    }
  }

  /**
   * Stores false under the permission name itself as key, in the same preferences file as the
   * notification id; apply writes asynchronously.
   */
  private static void firstTimeAskingPermission(String permission) {
    theApp.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(permission, false).apply();
  }

  private static boolean isFirstTimeAskingPermission(String permission) {
    return theApp.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getBoolean(permission, true);
  }

  /**
   * Coarse location reuses the fine-location text; unlisted permissions leave the id at 0 and
   * return "".
   */
  private static String getDefaultPermissionExplanation(String permission) {
    int stringID = 0;

    switch (permission) {
      case Manifest.permission.WRITE_EXTERNAL_STORAGE:
        stringID = R.string.PERM_EXPL_WRITE_EXTERNAL_STORAGE;
        break;
      case Manifest.permission.READ_EXTERNAL_STORAGE:
        stringID = R.string.PERM_EXPL_READ_EXTERNAL_STORAGE;
        break;
      case Manifest.permission.ACCESS_FINE_LOCATION:
      case Manifest.permission.ACCESS_COARSE_LOCATION:
        stringID = R.string.PERM_EXPL_ACCESS_FINE_LOCATION;
        break;
      case Manifest.permission.CAMERA:
        stringID = R.string.PERM_EXPL_CAMERA;
        break;
      case Manifest.permission.READ_CONTACTS:
        stringID = R.string.PERM_EXPL_READ_CONTACTS;
        break;
      case Manifest.permission.RECORD_AUDIO:
        stringID = R.string.PERM_EXPL_RECORD_AUDIO;
        break;
      case Manifest.permission.CALL_PHONE:
        stringID = R.string.PERM_EXPL_CALL_PHONE;
        break;
    }

    return (stringID > 0) ? theApp.getString(stringID) : "";
  }

  /**
   * From KitKat on, this looks in the app's webview directory, which getDir creates if missing,
   * preferring a databases subfolder and otherwise using Default/databases; the returned file may
   * not exist yet.
   */
  public static File getDatabasePath(String name) {
    File databasePath;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
      databasePath = theApp.getDatabasePath(name);
    else {
      String app_webview = theApp.getDir("webview", Context.MODE_PRIVATE).getPath();
      if (new File(app_webview + "/databases").exists())
        databasePath = new File(app_webview + "/databases/" + name);
      else
        databasePath = new File(app_webview + "/Default/databases/" + name);
    }
    return databasePath;
  }

}
