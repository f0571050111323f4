/*
 * Sends a request through the WNS service without blocking and hands the reply to a listener.
 * sendAsync first runs prepareParams, which URL-encodes the parameters collected by addParam into
 * the output buffer of a POST whose body is still empty, then builds the raw request with the base
 * class, sends it and returns the WNS request id. The callback parses headers into the base
 * connection's header state and copies the body into an HttpResponseImpl, which reads its headers
 * back through this connection.
 */
package ralraro.http;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.inte.WnsAsyncHttpRequest;
import com.tencent.wns.client.inte.WnsClientFactory;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.log.WnsClientLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 使用实例： 
 * URL url = new URL(null, urlStr, HttpStreamHandler.getInstance());
 * AsyncHttpUrlConnection connection = (AsyncHttpUrlConnection) url.openConnection();
 * connection.setReadTimeout(timeout);
 * connection.addParam(name, value);
 * connection.sendAsync(listener);
 * 
 */

public class AsyncHttpUrlConnection extends WnsHttpUrlConnection{

    private WnsAsyncHttpRequest.Listener listener = null;
    
    /**
     * Name-to-value form parameters; a repeated name keeps only its last value, and encoding
     * follows HashMap iteration order.
     */
    private Map params = null;
    
    public AsyncHttpUrlConnection(URL u) {
        super(u);
        
    }
    
    /**
     * Writes the form parameters into the body of a POST request whose body is still empty.
     */
    private void prepareParams(){
        // Only a "POST" method gets parameters, including a GET with doOutput set; a body the
        // caller already wrote takes precedence over them.
        if (!"POST".equals(getRequestMethod())) {
        } else {

            if (params == null || params.isEmpty()) {

            } else {
                // The cast holds because the base class returns its ByteArrayOutputStream buffer.
                ByteArrayOutputStream output = (ByteArrayOutputStream) getOutputStream();
                if (output == null) {
                }
                else {
                    byte[] buffer = output.toByteArray();
                    if (buffer != null && buffer.length != 0) {
                        WnsClientLog.w("WnsAsyncHttpUrlConnection",
                                "set params but outputstram is not empty , so ignore params.");
                    }
                    else {
                        // An unsupported encoding becomes a RuntimeException, which sendAsync
                        // catches and turns into -1.
                        byte[] bs = encodeParams(this.params, "UTF-8");
                        if (bs == null || bs.length == 0) {
                            WnsClientLog.e("WnsAsyncHttpUrlConnection", "encodeparameters error");
                        }
                        else {
                            for (byte b : bs) {
                                output.write(b);
                            }
                        }
                    }
                }

            }
        }
    }
    
    public int sendAsync(final WnsAsyncHttpRequest.Listener listener){
        
        // -1 is the failure value here, as for a failed prepare or build; nothing is sent.
        if(listener == null ){
            return -1;
        }
        
        final WnsService wnsService = WnsClientFactory.getThirdPartyWnsService();
        
        // 1.构造包
        final String cmd = this.getCmd();
        // 设置超时
        int timeout = getReadTimeout();
        // Only the read timeout counts here, whereas the synchronous path adds the connect
        // timeout; 0 or a negative value means 60000 ms.
        if(timeout <= 0){
            timeout = 60000;
        }
          
        try{
            // Must run before buildRequest, which reads the body from the output buffer.
            prepareParams();
        }catch(RuntimeException e){ 
            WnsClientLog.e("WnsAsyncHttpUrlConnection","prepare error",e);
            return -1;
        }

        final byte[] buffer = buildRequest();
        if (buffer == null) {
            WnsClientLog.e("WnsAsyncHttpUrlConnection", "createRequest buffer is null");
            return -1;
        }
        // 2.send Request, with the https flag (1) for https as the synchronous path does
        int reqId = wnsService.sendRequest(cmd, timeout, buffer, "https".equalsIgnoreCase(url.getProtocol()) ? 1 : 0, new IWnsCallback.WnsTransferCallback() {

            @Override
            public void onTransferFinished(IWnsResult.IWnsTransferResult rst) {

                int wnsRetCode = rst.getWnsCode();

                WnsClientLog.i("WnsAsyncHttpUrlConnection", "***   WNS_HTTP Response  cmd=" + cmd + " wnsCode:" + wnsRetCode
                        + " bizCode:" + rst.getBizCode() + " msg:" + rst.getErrMsg() + "   ***");

                HttpResponseImpl response = new HttpResponseImpl(AsyncHttpUrlConnection.this, rst);

                // On a WNS failure or a missing business buffer the response keeps its empty
                // content and reports 503 through getHttpResponseCode.
                if (wnsRetCode == 0 && rst.getBusiBuffer() != null) {

                    byte[] buffer = rst.getBusiBuffer();

                    // Example: a 27-byte reply whose header block ends at index 25 gives
                    // bodyLength 2, copied from offset 25; with no blank line found, headerLength
                    // is 0 and no body is kept.
                    int headerLength = parseHeaders(buffer);
                    int bodyLength = buffer.length - headerLength;

                    if (headerLength == 0) { // no header
                        headerLength = bodyLength;
                        bodyLength = 0;
                    }

                    if (bodyLength > 0) {
                        byte[] body = new byte[bodyLength];
                        System.arraycopy(buffer, headerLength, body, 0, bodyLength);
                        response.setContent(body);
                    }
                }
                
                // Called for success and failure alike, from inside the service callback.
                listener.onResponse(response);

            }

        });

        return reqId;

    }

    public void addParam(String name,String value){
        
        if(params == null){
            params = new HashMap();
        }
        
        params.put(name, value);
        
    }
    
    /**
     * Each pair is written as name=value followed by '&', so {a=1} gives "a=1&"; both parts are
     * URL-encoded in the given charset.
     */
    private byte[] encodeParams(Map parameters, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry entry : (Set<Map.Entry>) parameters.entrySet()) {
                encodedParams.append(URLEncoder.encode((String) entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode((String) entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    /**
     * Returning null without sending means the base class's ensureResponse, reached through header
     * lookups on a response, never starts a second, synchronous request on this connection.
     */
    public synchronized InputStream getInputStream(){
        return null;
    }
}
