/*
 * Wraps one request over the WNS service: the constructor opens an AsyncHttpUrlConnection through
 * HttpStreamHandler, the setters pass the timeout, headers and form parameters to that connection,
 * and execute hands the request to its sendAsync once. The sent flag, set by execute, makes every
 * later header, parameter or execute call throw IllegalStateException, so all configuration must
 * come before execute. If opening the connection fails, the connection stays null, the setters do
 * nothing and execute returns -1.
 */
package ralraro.http;

import com.tencent.wns.client.inte.WnsAsyncHttpRequest;
import com.tencent.wns.client.log.WnsClientLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncHttpRequestImpl implements WnsAsyncHttpRequest {
    

    public static final String TAG = AsyncHttpRequestImpl.class.getSimpleName();
    
    private int requestMethod = 0;   
    
    private URL url = null;
    
    private AsyncHttpUrlConnection connection = null;
    
    private boolean sent = false;
    
    
    public AsyncHttpRequestImpl(int requestMethod, String urlStr) throws MalformedURLException{
        
        this.requestMethod  = requestMethod ;
        
        // A null context with HttpStreamHandler makes openConnection below return an
        // AsyncHttpUrlConnection, which the cast relies on; a malformed urlStr throws
        // MalformedURLException from here.
        url = new URL(null, urlStr, HttpStreamHandler.getInstance());
        
        try {
            connection = (AsyncHttpUrlConnection) url.openConnection();
            
            // 1 means POST
            if(requestMethod == 1){
                // With doOutput set, the connection reports its "GET" default as "POST", which is
                // what lets parameters and a body be sent.
                connection.setDoOutput(true);
                connection.setDoInput(true);
            }
        } catch (IOException e) {
            // Logged, not rethrown: the object is still built, with a null connection.
            WnsClientLog.e(TAG, "", e);
        }
        
    }

    
    /**
     * Sets the read timeout of the underlying connection.
     */
    public void setTimeout(int timeoutMs) {
        
     if(connection != null){
         connection.setReadTimeout(timeoutMs);
     }
        
    }
    
    /*--------------------------------------- Request Properties-----------------------------------*/
    
    public void addRequestProperty(String field, String value) {
        
        if(sent){
            throw new IllegalStateException("request has been sent.");
        }
        
        if(connection != null){
            connection.addRequestProperty(field, value);
        }

    }

    public String getRequestProperty(String field) {
        
        if(connection != null){
            return connection.getRequestProperty(field);
        }
        return null;
        
    }

    public int getRequestMethod() {
        return requestMethod;
    }

    public OutputStream getOutputStream() {
        return connection.getOutputStream();
    }

    public void setParams(String name, String value) {
        if(sent){
            throw new IllegalStateException("request has been sent.");
        }
        
        if(connection != null){
            connection.addParam(name, value);
        }
    }

    public int execute(Listener listener) {
        
        if(sent){
            throw new IllegalStateException("request has been sent.");
        }
        
        if(connection != null){
            // sent is set before sending, so a second execute throws even if this send returned
            // -1. Without a connection, sent stays false and -1 is returned.
            sent = true;
            return connection.sendAsync(listener);
        }
        return -1;
    }


}
