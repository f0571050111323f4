/*
 * Checks whether a network reaches the open internet by downloading a fixed image. A redirect away
 * from the image host, or a non-image reply, is treated as a sign of a login page in front of the
 * network. probeCdnPic gives a simple three-way result, while downloadTestPic also sniffs the
 * leading bytes with guessMimeType and compares them with the Content-Type header. detectWifiAuth
 * retries downloadTestPic and reports any non-zero result. Static name tables, an id sequence and
 * a one-shot detection flag are shared by all callers.
 */
package ralraro.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseArray;

import ralraro.log.Log2;
import ralraro.params.ConfigManager;
import ralraro.params.RequestParams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wifi Auth详测
 * 
 */
public class WifiAuthProbe
{
    /**
     * Hands out ids starting at 1; getAndIncrement keeps them unique across threads.
     */
    static private AtomicInteger sequence = new AtomicInteger(1);
    /**
     * Starts true, so the first tryStartDetect succeeds.
     */
    private static volatile boolean detectPending = true;
    /**
     * Counts wifi-auth reports for this process and is sent as the "times" field.
     */
    private static final AtomicInteger reportCount = new AtomicInteger();

    public static int nextId()
    {
        return sequence.getAndIncrement();
    }

    /**
     * Looks up the table filled in the static block; keys with no entry return null.
     */
    public static String getProtocolName(int protocol)
    {
        return (String)protocolNames.get(protocol);
    }

    public static String getSourceName(int source)
    {
        return (String)sourceNames.get(source);
    }

    public static String getErrorMessage(int errorCode)
    {
        return (String)errorNames.get(errorCode);
    }

    /**
     * Raw tables filled once at class load, so each getter casts its lookup to String.
     */
    private static SparseArray protocolNames = new SparseArray();
    private static SparseArray sourceNames = new SparseArray();
    private static SparseArray errorNames = new SparseArray();
    static
    {
        protocolNames.put(0, "none");
        protocolNames.put(1, "tcp");
        protocolNames.put(2, "http");

        sourceNames.put(1, "opt");
        sourceNames.put(2, "redirect");
        sourceNames.put(3, "recently");
        sourceNames.put(4, "dns");
        sourceNames.put(5, "bak");
        sourceNames.put(6, "cdn");
        sourceNames.put(7, "test");

        errorNames.put(1, "conn fail");
        errorNames.put(2,
                "handsharke other error");
        errorNames.put(3,
                "handsharke pack error");
    }

    /**
     * 0:下载成功 1:下载失败 2:被重定向
     */
    public static int probeCdnPic() throws IOException
    {
        InputStream is = null;
        Bitmap bitmap = null;
        // IOExceptions from building the URL or opening the connection escape to the caller;
        // reportOpenResult catches them.
        URL url = new URL("http://cdn.example/zljk/one.png");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "MSIE");
            conn.setDoInput(true);
            conn.connect();
            // Reading the headers makes the connection follow any redirect first, so getURL below
            // shows the final location.
            conn.getHeaderFields();

            // A different host after redirects counts as interception and gives 2, before the
            // status code is checked.
            if (!url.getHost().equals(conn.getURL().getHost())) {
                Log2.warn("SessionConst", "redirect url = " + conn.getURL());
                return 2;
            }
            int respCode = conn.getResponseCode();
            Log2.warn("SessionConst", "The canDownloadPic response is: " + respCode);
            // Only HTTP 200 with a body that decodes to a bitmap gives 0; other statuses and
            // undecodable bodies give 1.
            if (respCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                if (bitmap == null) {
                    return 1;
                }
                return 0;

            } else {
                // not 200
                return 1;
            }

        } catch (Throwable e1) {
            // Any failure inside the request, including runtime errors, is reported as a failed
            // download rather than thrown.
            return 1;
        } finally {
            // Cleanup runs on every return path; a close failure on the stream can still throw
            // IOException out of the method.
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (is != null) {
                is.close();
            }
            try {
                conn.disconnect();
            } catch (Throwable ex) {
            }
        }

    }

    /**
     * Re-arms or blocks detection; tryStartDetect consumes the flag.
     */
    public static void setDetectPending(boolean isDetectPending)
    {
        detectPending = isDetectPending;
    }

    /**
     * Atomic test-and-clear: of several callers, only one gets true until setDetectPending(true)
     * runs again.
     */
    public static synchronized boolean tryStartDetect()
    {
        if (!detectPending)
            return false;
        detectPending = false;
        return true;
    }

    /**
     * 检查是否需要wifi强制认证 true:需要 例手机连接到wifi，没有认证，访问别的网站的时候，会跳转到认证页面
     * 
     * retry 重试次数
     */
    public static boolean detectWifiAuth(int retry, String source, String ssid, String bssid)
    {
        // needAuth stays true only if every attempt returned 574. With a retry count of 0 or less
        // the loop never runs, so it returns true and sends no report.
        boolean needAuth = true;
        long beginTime = System.currentTimeMillis();
        int result = 0;// 0为下载成功
        // For example, with retry 3 and results 574, 574, 0, it stops on the third pass with
        // needAuth false and nothing is reported. Three 574 results leave needAuth true and report
        // 574.
        while (retry-- > 0) {
            try {
                result = downloadTestPic();
                Log2.info("SessionConst", "needWifiAuth times=" + retry + ", download result=" + result);
                // 仍被重定向时继续重试
                if (result != 574) {
                    needAuth = false;
                    break;
                }
            } catch (IOException e) {
                Log2.info("SessionConst", "download pic fail", e);
                needAuth = false;
                break;
            }
        }

        // Only non-zero results are reported; the source string goes into field 9 in place of a
        // cost.
        if (result != 0) {
            long timecost = (System.currentTimeMillis() - beginTime);
            String detail = "";
            detail += "|ssid=" + ssid;
            detail += "|bssid=" + bssid;
            detail += "|times=" + reportCount.incrementAndGet();
            detail += "|timecost=" + timecost;
            Log2.info("SessionConst", "wifi auth detect report detail=" + detail);

            RequestParams request = ConfigManager.getInstance().newRequestParams();
            request.setValue(10, "wns.wifi.auth");
            request.setValue(9, source);
            request.setValue(11, result);
            request.setValue(17, detail);
            ConfigManager.getInstance().report(request);
        }
        return needAuth;
    }

    /**
     * Returns 0 when the image decodes, 574 on a redirect or a non-image body, 575 when both the
     * sniffed type and the Content-Type header are in imageMimeTypes but decoding failed, and 573
     * on a non-200 status or any error.
     */
    public static int downloadTestPic() throws IOException
    {
        InputStream is = null;
        Bitmap bitmap = null;
        URL url = new URL("http://cdn.example/zljk/one.png");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "MSIE");
            conn.setDoInput(true);
            conn.connect();
            conn.getHeaderFields();

            if (!url.getHost().equals(conn.getURL().getHost())) {
                Log2.warn("SessionConst", "redirect url = " + conn.getURL());
                return 574;
            }
            int respCode = conn.getResponseCode();
            Log2.warn("SessionConst", "The canDownloadPic response is: " + respCode);
            if (respCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                if (!is.markSupported()) {
                    is = new BufferedInputStream(is);
                }

                // Sniffing runs before decoding and resets the stream afterwards, so the decoder
                // still sees the first bytes. It needs the BufferedInputStream wrapper above,
                // because without mark support guessMimeType returns null and an undecodable body
                // would always count as 574.
                String matchedMimeType = guessMimeType(is);
                bitmap = BitmapFactory.decodeStream(is);
                if (bitmap == null) {

                    // The header value must equal a set entry exactly for the 575 case.
                    String contentType = conn.getContentType();
                    Log2.info("SessionConst", "guessMimeType=" + matchedMimeType + ",content-type=" + contentType);

                    if (!TextUtils.isEmpty(matchedMimeType) && !TextUtils.isEmpty(contentType)
                            && imageMimeTypes.contains(matchedMimeType) && imageMimeTypes.contains(contentType)) {
                        // 有访问权限，下载图片失败
                        respCode = 575;

                    } else {
                        // 需要登陆wifi，下载图片失败
                        respCode = 574;

                    }
                } else {
                    // 下载图片成功
                    respCode = 0;
                }
                // respCode now holds a result code, not the HTTP status.
                return respCode;

            } else {
                // not 200
                respCode = 573;

                return respCode;
            }

        } catch (IOException ex) {
            // Errors inside the request are logged and mapped to 573, so only URL setup or closing
            // can throw to the caller.
            Log2.info("SessionConst", "", ex);
            return 573;
        } catch (Throwable e1) {
            Log2.info("SessionConst", "", e1);
            return 573;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (is != null) {
                is.close();
            }
            conn.disconnect();
        }

    }

    /**
     * Reads the first 11 bytes, compares them with fixed file signatures and returns the first
     * match. When the stream has no mark support, or nothing matches, it returns null.
     */
    public static String guessMimeType(InputStream is) throws IOException
    {
        if (!is.markSupported()) {
            return null;
        }

        // The mark limit of 12 covers the 11 bytes read, so the reset below returns to the start.
        is.mark(12);
        // At end of stream read returns -1, which matches no signature, so short bodies fall
        // through to null.
        int b1 = is.read();
        int b2 = is.read();
        int b3 = is.read();
        int b4 = is.read();
        int b5 = is.read();
        int b6 = is.read();
        int b7 = is.read();
        int b8 = is.read();
        int b9 = is.read();
        int b10 = is.read();
        int b11 = is.read();

        // Restores the position so the caller can still read the whole body.
        is.reset();

        if ((b1 == 0xca) && (b2 == 0xfe) && (b3 == 0xba) && (b4 == 0xbe)) {
            return "application/java-vm"; // class file
        } else if ((b1 == 0xac) && (b2 == 0xed)) {
            return "application/x-java-serialized-object"; // serialized
                                                           // java object
        } else if (b1 == '<') {
            if ((b2 == '!') || ((b2 == 'h') && (b3 == 't') && (b4 == 'm') && (b5 == 'l')) ||
                    ((b2 == 'H') && (b3 == 'T') && (b4 == 'M') && (b5 == 'L')) ||
                    ((b2 == 'b') && (b3 == 'o') && (b4 == 'd') && (b5 == 'y')) ||
                    ((b2 == 'B') && (b3 == 'O') && (b4 == 'D') && (b5 == 'Y')) ||
                    ((b2 == 'H') && (b3 == 'E') && (b4 == 'A') && (b5 == 'D')) ||
                    ((b2 == 'h') && (b3 == 'e') && (b4 == 'a') && (b5 == 'd'))) {
                return "text/html"; // HTML document
            } else if ((b2 == '?') && (b3 == 'x') && (b4 == 'm') && (b5 == 'l') && (b6 == ' ')) {
                return "application/xml"; // XML document
            }
        } else if ((b1 == 0xfe) && (b2 == 0xff)) {
            if ((b3 == 0) && (b4 == '<') && (b5 == 0) && (b6 == '?') &&
            // a UTF-16BE XML document. We could check for the string
            // at the same time but this is good enough.
                    (b7 == 0) && (b8 == 'x')) {
                return "application/xml";
            }
        } else if ((b1 == 0xff) && (b2 == 0xfe)) {
            if ((b3 == '<') && (b4 == 0) && (b5 == '?') && (b6 == 0) && (b7 == 'x') && (b8 == 0)) {
                return "application/xml"; // a UTF-16LE XML document
            }
        } else if ((b1 == 'G') && (b2 == 'I') && (b3 == 'F') && (b4 == '8')) {
            return "image/gif"; // gif file
        } else if ((b1 == '#') && (b2 == 'd') && (b3 == 'e') && (b4 == 'f')) {
            return "image/x-bitmap"; // xbm file
        } else if ((b1 == '!') && (b2 == ' ') && (b3 == 'X') && (b4 == 'P') && (b5 == 'M') && (b6 == '2')) {
            return "image/x-pixmap"; // xpm file
        } else if ((b1 == 0x89) && (b2 == 0x50) && (b3 == 0x4e) && (b4 == 0x47) && (b5 == 0x0d) && (b6 == 0x0a)
                && (b7 == 0x1a) && (b8 == 0x0a)) {
            return "image/png"; // png file
        } else if ((b1 == 0xff) && (b2 == 0xd8) && (b3 == 0xff)) {
            if (b4 == 0xe0) {
                return "image/jpeg"; // JFIF format
            }
            // check for 0xff,0xd8,0xff,0xe1 (Exif format)
            if (b4 == 0xe1 && // APP1
                    b7 == 'E' && b8 == 'x' && b9 == 'i' && b10 == 'f' && b11 == 0) {
                return "image/jpeg";
            }

            if (b4 == 0xee) {
                return "image/jpg"; // JPG file
            }
        }

        return null;
    }

    /**
     * Only PNG type strings are in the set, so other sniffed image types with a failed decode give
     * 574, not 575.
     */
    private static final Set imageMimeTypes;
    static
    {
        imageMimeTypes = new HashSet();
        imageMimeTypes.add("image/png");
        imageMimeTypes.add("application/x-png");
    }

}
