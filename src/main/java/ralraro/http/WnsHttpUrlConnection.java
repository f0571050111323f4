/*
 * Implements HttpURLConnection on top of the WNS service instead of a socket. The caller's method,
 * headers and the body written to the output buffer are turned by buildRequest into raw HTTP/1.1
 * bytes; the first call to getInputStream, made directly or through the response-code, header and
 * length getters, sends them under a command derived from host and path and blocks until the
 * callback parses the reply. parseHeaders fills the header map and the ordered pair list, and
 * parseBody exposes the body as a BufferInputStream; the callback thread writes these fields and
 * signals through lock. connect and disconnect do nothing, and headers and body must be set before
 * the first response read.
 */
package ralraro.http;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.inte.WnsClientFactory;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.ipc.IpcArgs.TransferResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ralraro.log.Log2;

/**
 * Wns http url connection implementation.
 *
 */
public class WnsHttpUrlConnection extends HttpURLConnection {
    
    /**
     * Value 2, the length of the line terminator stripped from each parsed header value.
     */
    public static final int CRLF_LENGTH = "\r\n".length();
    /**
     * Maps each property name, in the caller's case, to a list of values in insertion order.
     * Names match in any case, as HTTP header names do; the case first used is kept.
     */
    private Map requestProperties = null;
    /**
     * Response header name to its list of values, rebuilt by each parseHeaders call; null until a
     * reply has been parsed.
     */
    private Map responseHeaders = null;
    /**
     * Volatile because the callback thread writes it and the waiting thread reads it; null means
     * no reply yet.
     */
    private volatile InputStream inputStream = null;
    private ByteArrayOutputStream outputBuffer = null;
    /**
     * Volatile so ensureResponse can test it without taking the lock.
     */
    private volatile boolean requested = false;
    private final Object lock = new Object();
    /**
     * Set under lock when the callback has run, so a callback that ran before the wait began
     * (a synchronous rejection) is not waited for.
     */
    private boolean done = false;
    private IWnsResult.IWnsTransferResult transferResult = null;
    /**
     * -1 until parseBody runs, then the body length.
     */
    private int contentLength = -1;
    /**
     * Header name-value pairs in arrival order, for the indexed getters.
     */
    private List headerPairs = null;
    /**
     * Set to 1 for https URLs and passed to sendRequest.
     */
    private int sslFlag = 0;

    WnsHttpUrlConnection(URL url) {
        super(url);
        
        Log.d("WnsHttpUrlConnection","httpurlconnetction instrument success");
        // Case-insensitive order makes "Content-Type" and "content-type" share one slot.
        requestProperties = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        outputBuffer = new ByteArrayOutputStream(1024);

    }

    @Override
    public void disconnect() {}
    
    @Override
    public boolean usingProxy() {
        return false;
    }

    /**
     * Nothing to open: the request is sent lazily by getInputStream.
     */
    @Override
    public void connect() {}

    @Override
    public void addRequestProperty(String key, String value) {
        if (key == null || value == null) {
            return;
        }

        List slot = null;
        // An existing list is appended to; the put below re-stores that same list, and for a new
        // name adds the fresh one.
        if (requestProperties.containsKey(key)) {
            slot = (List) requestProperties.get(key);
            slot.add(value);
        } else {
            slot = new ArrayList();
            slot.add(value);
        }

        requestProperties.put(key, slot);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Replaces the values added so far; null names or values are ignored as in add.
        if (key == null || value == null) {
            return;
        }

        List slot = new ArrayList();
        slot.add(value);
        requestProperties.put(key, slot);
    }

    @Override
    public String getRequestProperty(String field) {
        if (field != null && requestProperties.containsKey(field)) {
            List values = (List) requestProperties.get(field);
            // Only the first value for the name (in any case) is returned.
            return (String) values.get(0);
        }

        return null;
    }

    /**
     * Parses the response headers and returns the length of the header block,
     * or 0 if no terminating empty line was found.
     */
    public int parseHeaders(byte[] buffer) {

        if (buffer == null) {
            return 0;
        }

        int end = -1;
        String line = null;
        int pos = end;
        // nullsFirst lets containsKey(null), as from getHeaderField(null), return normally instead
        // of throwing from the case-insensitive comparator.
        responseHeaders = new TreeMap(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
        headerPairs = new ArrayList();

        for (int i = 0; i < buffer.length; ++i) {
            if (buffer[i] == '\n') {
                // Only CRLF ends a line; a bare LF stays part of the current line.
                if (i - 1 >= 0 && buffer[i - 1] == '\r') {
                    line = null;
                    end = i;

                    if (end > pos + 1) {
                        // The line spans pos+1 through end, so it keeps its trailing "\r\n"; for
                        // "A: b\r\n" the text after the colon is " b\r\n", reduced to "b" below.
                        line = new String(buffer, pos + 1, end - pos);

                        if (TextUtils.isEmpty(line) == false) {
                            int findColon = line.indexOf(":");

                            // Lines without a colon, such as the status line "HTTP/1.1 200 OK",
                            // are skipped and never reach headerPairs.
                            if (findColon >= 0) {                                
                                final String name = line.substring(0, findColon).trim();

                                if (TextUtils.isEmpty(name) == false) {
                                    final String endLine = line.substring(findColon + 1);
                                    String value = null;
                                    
                                    // A value holding only the terminator, as in "X:\r\n", leaves
                                    // value null and the header is dropped.
                                    if (endLine.length() > CRLF_LENGTH) {
                                        value = endLine.substring(0, endLine.length() - CRLF_LENGTH).trim();
                                    }

                                    if (TextUtils.isEmpty(value) == false) {
                                        // Repeated names gather their values in one list, in
                                        // arrival order.
                                        if (responseHeaders.containsKey(name) == false) {
                                            final List values = new ArrayList();
                                            values.add(value);
                                            responseHeaders.put(name, values);
                                        } else {
                                            final List values = (List) responseHeaders.get(name);
                                            values.add(value);
                                            responseHeaders.put(name, values);
                                        }

                                        headerPairs.add(new Pair(name, value));
                                    }
                                }
                            }
                        }
                    }

                    pos = end;

                    // an empty line ends the header block
                    if ("\r\n".equals(line)) {
                        // Example: "HTTP/1.1 200 OK\r\nA: b\r\n\r\n" followed by "hi" has its
                        // blank line end at index 24, so 25 is returned and the 2 bytes after it
                        // are the body.
                        return end + 1;
                    }
                }
            }
        }

        // No blank line was found: headers parsed so far stay in the maps, but callers then treat
        // the whole buffer as header and keep no body.
        return 0;
    }

    /**
     * Builds the WNS command from the host and path of the URL.
     */
    protected String getCmd() {

        final URL url = getURL();
        // Example: host h and path /a/b give cmd "h/a/b"; the query and port are not part of it.
        final String cmd = url.getHost() + url.getPath();
        Log2.debug("WnsHttpUrlConnection", "get cmd from url, cmd = " + cmd);
        return cmd;
    }
    
    /**
     * Builds a 503 response carrying the WNS error code.
     */
    protected String buildErrorResponse( int wnsCode ){
        
        final StringBuilder sb = new StringBuilder(512);
        
        // parseBody reads this like a real reply: the blank line ends the header block, so the
        // body is empty and the WNS code can be read from the wns-http-result header.
        sb.append("HTTP/1.1 ").append(HttpURLConnection.HTTP_UNAVAILABLE).append(" Service Unavailable").append(" \r\n");
        sb.append("wns-http-result: "+wnsCode+"\r\n");
        sb.append("Connection: Close\r\n");
        sb.append("Content-Length: 0\r\n");
        sb.append("\r\n");

        return sb.toString();
        
    }

    /**
     * Splits the response into headers and body and exposes the body as the input stream.
     */
    protected void parseBody(byte[] buffer) {

        if (buffer == null) {
            contentLength = 0;
            // A null reply still yields an empty stream, so getInputStream returns a stream rather
            // than failing.
            inputStream = new BufferInputStream(new byte[] {});
            return;
        }

        int headerLength = parseHeaders(buffer);
        int bodyLength = buffer.length - headerLength;

        // Without a blank line the whole buffer counts as headers, so contentLength becomes 0.
        if (headerLength == 0) { // no header
            headerLength = bodyLength;
            bodyLength = 0;
        }
        this.contentLength = bodyLength;

        if (contentLength > 0) {
            byte[] body = new byte[contentLength];
            System.arraycopy(buffer, headerLength, body, 0, contentLength);
            inputStream = new BufferInputStream(body);
        } else {
            inputStream = new BufferInputStream(new byte[] {});
        }
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {

        // The synchronized method and this lock both serialize callers; the lock is also what the
        // callback uses to signal the waiter.
        synchronized (lock) {
            if (requested) {
                if (inputStream == null) {
                    throw new IOException("no response, cmd=" + getCmd());
                }
                return inputStream;
            }

            // Set before sending, so every later call returns the stored stream, or fails as this
            // attempt did, without sending again.
            requested = true;

            final WnsService wnsService = WnsClientFactory.getThirdPartyWnsService();
            // 1.构造包
            final String cmd = this.getCmd();
            String protocol = url.getProtocol();
            if(protocol==null)
            {
                
            }
            else
            {
                if(protocol.equalsIgnoreCase("https"))
                {
                    sslFlag=1;
                }
            }
            // 设置超时
            int timeout = getConnectTimeout() + getReadTimeout();
            
            if(timeout <= 0){
                timeout = 60000;
            }
           
            final byte[] buffer = buildRequest();
            if (buffer == null) {
                WnsClientLog.e("WnsHttpUrlConnection", "createRequest buffer is null");
                // requested stays true, so later calls fail.
                return null;
            }
            
            // 2.send Request
            int reqId = wnsService.sendRequest(cmd, timeout, buffer, sslFlag, new IWnsCallback.WnsTransferCallback() {

                @Override
                public void onTransferFinished(IWnsResult.IWnsTransferResult rst) {

                    try {
                        
                        // Stored before parsing so getResponseCode and getResponseMessage can read
                        // it once the wait ends.
                        transferResult = rst;
                        
                        int wnsRetCode = rst.getWnsCode();
                        
                        WnsClientLog.i("WnsHttpUrlConnection", "***   WNS_HTTP Response  cmd=" + cmd + " wnsCode:" + wnsRetCode
                                + " bizCode:" + rst.getBizCode() + " msg:" + rst.getErrMsg() + "   ***");
                        
                        byte[] buffer = null;

                        if (wnsRetCode == 0) {
                            buffer = rst.getBusiBuffer();
                            
                        } else {
                            
                            // report the failure as HTTP 503
                            ((TransferResult)transferResult).setBizCode(HttpURLConnection.HTTP_UNAVAILABLE);
                            
                            // After the code change above, getResponseCode returns 503 for the
                            // failed transfer.
                            buffer = buildErrorResponse(wnsRetCode).getBytes();
                            
                        }
                        
                        // Runs for both outcomes, so a failure still leaves an empty-body stream
                        // and the headers of the 503 reply.
                        parseBody(buffer);
                        
                    } finally {
                        // The finally block wakes the waiter even when parsing throws, so it does
                        // not sleep until the deadline.
                        WnsClientLog.v("WnsHttpUrlConnection", "releasing lock begin...");
                        synchronized (lock) {
                            done = true;
                            lock.notify();
                        }
                        WnsClientLog.v("WnsHttpUrlConnection", "releasing lock end...");
                    }
                }

            });

            try {
                WnsClientLog.v("WnsHttpUrlConnection", "waiting for lock begin...");
                // wait releases lock. Because lock is held from before sendRequest until here, a
                // callback on another thread cannot notify before the wait begins; one that ran on
                // this thread (a rejection) has set done already. The extra 30000 ms is allowed
                // beyond the transfer timeout.
                final long waitUntil = System.currentTimeMillis() + timeout + 30000;
                long left;
                while (!done && (left = waitUntil - System.currentTimeMillis()) > 0) {
                    lock.wait(left);
                }
                WnsClientLog.v("WnsHttpUrlConnection", "waiting for lock end...");
                // Cancelled whether woken or timed out. After a timeout, inputStream is still null
                // and the read fails.
                wnsService.cancelRequest(reqId);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                wnsService.cancelRequest(reqId);
                throw new InterruptedIOException("interrupted waiting for the response, cmd=" + cmd);
            }
            // Also reached when the callback threw before parseBody set the stream.
            if (inputStream == null) {
                throw new SocketTimeoutException("no response in " + (timeout + 30000) + " ms, cmd=" + cmd);
            }
            return inputStream;
        }
    }

    protected String getRequestPath() {

        // getFile keeps the query, so /a?b=1 is sent as written; an empty path becomes "/".
        String path = url.getFile();
        if (path == null || path.length() == 0) {
            path = "/";
        }

        return path;
    }

    /**
     * 创建发包数据
     */
    public byte[] buildRequest() {

        byte[] body = null;
        int bodyLength = 0;
        
        // Only POST sends a body; for other methods body stays null and concat returns the header
        // bytes alone.
        if ("POST".equals(getRequestMethod())) {
            body = outputBuffer.toByteArray();
            if (body != null) {
                bodyLength = body.length;
            }
        }

        if (bodyLength > 0) {
            // fixedContentLength is the HttpURLConnection field, -1 unless set; here it becomes
            // the body size, e.g. 12 for a 12-byte POST body.
            fixedContentLength = bodyLength;
        }

        StringBuilder sb = new StringBuilder(512 + bodyLength);
        sb.append(getRequestMethod()).append(' ').append(getRequestPath()).append(' ').append("HTTP/1.1").append("\r\n");

        boolean hasLength = false;
        
        for (Iterator iter = requestProperties.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();

            if (TextUtils.isEmpty(key)) {
                continue;
            }

            // The lower-cased key is only for comparisons; the name is written in the caller's
            // case below.
            key = key.toLowerCase();

            // ignore header property of cmd. we use new cmd
            if ("wns-http-reqcmd".toLowerCase().equals(key)) {
                continue;
            }

            List slot = (List) entry.getValue();

            if (slot != null) {
                for (Iterator iter2 = slot.iterator(); iter2.hasNext();) {
                    String value = (String) iter2.next();

                    sb.append(entry.getKey());
                    // Every Content-Length value the caller set is replaced by fixedContentLength
                    // when that is known.
                    if (key.equals("Content-Length".toLowerCase())) {
                        hasLength = true;
                        if (fixedContentLength >= 0) {
                            value = String.valueOf(fixedContentLength);
                        }
                    }
                    if (null != value) {
                        sb.append(": ").append(value);
                    }
                    sb.append("\r\n");
                }
            }
        }

        // Adds Content-Length when the caller set none but a length is known, such as for a
        // non-empty POST body.
        if (fixedContentLength >= 0 && hasLength == false) {
            sb.append("Content-Length").append(": ").append(String.valueOf(fixedContentLength)).append("\r\n");
        }

        // These lookups match "User-Agent" and "Host" in any case. A value is added only when
        // the caller set none under that name.
        if (getRequestProperty("User-Agent") == null) {
            String ua = System.getProperty("http.agent");

            if (TextUtils.isEmpty(ua) == false) {
                sb.append("User-Agent").append(": ").append(ua).append("\r\n");
            }
        }

        if (getRequestProperty("Host") == null) {
            sb.append("Host").append(": ");
            sb.append(url.getHost());
            int port = url.getPort();
            // getPort is -1 when the URL names no port; port 8080 gives "Host: h:8080", port 80
            // gives "Host: h".
            if (port > 0 && port != 80) {

                sb.append(':');
                sb.append(Integer.toString(port));
            }
            sb.append("\r\n");
        }

        // The blank line that ends the header block, the same marker parseHeaders looks for in the
        // reply.
        sb.append("\r\n");

        try {
            String headString = sb.toString();
            WnsClientLog.v("WnsHttpUrlConnection","header string is : \n" + headString + ";\nbody is:\n" + (bodyLength > 0 ? new String(body, 0, Math.min(100, bodyLength)) : ""));
            // Headers are encoded as ISO-8859-1, one byte per char, while the body bytes are
            // appended unchanged.
            return concat(headString.getBytes("ISO8859_1"), body);
        } catch (UnsupportedEncodingException e) {
            WnsClientLog.e("WnsHttpUrlConnection", "create request exception:" + e.getMessage());
        }
        return null;
    }

    private static byte[] concat(byte[] ba, byte[] bb) {
        byte[] result;
        // Either input may be null; the other is then returned without copying, and two nulls give
        // null.
        if (ba == null) {
            result = bb;
        } else if (bb == null) {
            result = ba;
        } else {
            int la = ba.length;
            int lb = bb.length;
            result = new byte[la + lb];
            System.arraycopy(ba, 0, result, 0, la);
            System.arraycopy(bb, 0, result, la, lb);
        }
        return result;
    }

    public OutputStream getOutputStream() {
        return outputBuffer;
    }

    public String getRequestMethod() {
        // method is the HttpURLConnection field; a GET with doOutput set is switched to POST for
        // good, which also changes what buildRequest sends.
        if ("GET".equals(method)) {
            if (getDoOutput()) {
                method = "POST";
            }
        }
        return method;
    }

    @Override
    public int getResponseCode() throws IOException {
        // Sends on first use. Returns the business code or 503 after a WNS failure; with no result
        // it throws as getInputStream does.
        getInputStream();
        if (transferResult != null) {
            return transferResult.getBizCode();
        }
        return -1;
    }

    @Override
    public String getResponseMessage() throws IOException {
        // The message is the WNS error message of the transfer, not an HTTP reason phrase; null
        // when no result arrived.
        getInputStream();
        if (transferResult != null) {
            return transferResult.getErrMsg();
        }
        return null;
    }

    @Override
    public int getContentLength() {
        // Stays -1 if sending fails, since parseBody never ran.
        ensureResponse();
        return contentLength;
    }

    @Override
    public String getHeaderField(String field) {
        ensureResponse();
        
        // Lookup in any case that returns the first value.
        if (responseHeaders != null && responseHeaders.containsKey(field)) {
            List values = (List) responseHeaders.get(field);
            return (String) values.get(0);
        }
        
        return null;
    }

    @Override
    public String getHeaderField(int pos) {
        ensureResponse();
        // Position 0 is the first named header; the status line has no colon and is not stored.
        if (headerPairs != null && pos >= 0 && pos < headerPairs.size()) {
            return (String) ((Pair) headerPairs.get(pos)).second;
        }
        return null;
    }

    @Override
    public String getHeaderFieldKey(int pos) {
        
        ensureResponse();
        if (headerPairs != null && pos >= 0 && pos < headerPairs.size()) {
            return (String) ((Pair) headerPairs.get(pos)).first;
        }
        return null;
    }

    @Override
    public Map getHeaderFields() {
        
        ensureResponse();
        
        // Null when no reply was parsed; the map matches names in any case.
        return responseHeaders;
    }

    /**
     * Sends the request if it has not been sent yet.
     */
    private void ensureResponse() {

        // After the first attempt this does nothing, so a failed send is not retried here.
        if (requested == false) {
            try {
                getInputStream();
            } catch (IOException e) {
                // No response: the headers stay unset, as for a header that is missing.
            }
        }
        
    }

    /**
     * An InputStream over a byte array; only the single-byte read is overridden, so bulk reads go
     * through InputStream's default loop over it.
     */
    public static class BufferInputStream extends InputStream {

        private byte[] data = null;
        private int position = 0;

        public BufferInputStream(byte[] buffer) {
            data = buffer;
        }

        public int read() {
            if (data == null) {
                return 0;
            }

            if (position < data.length) {
                // Masked to 0–255 so a byte such as 0xFF is not mistaken for the end-of-stream
                // value -1.
                return data[position++] & 0xFF;
            }

            return -1;
        }
    }

}
