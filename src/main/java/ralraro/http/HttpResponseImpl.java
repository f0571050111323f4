/*
 * Holds one asynchronous reply: the status codes and message come from the WNS transfer result,
 * the body from setContent, and header lookups go to the connection whose parseHeaders filled
 * them.
 */
package ralraro.http;

import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.inte.WnsAsyncHttpResponse;

import java.net.HttpURLConnection;
import java.util.Map;

public class HttpResponseImpl implements WnsAsyncHttpResponse{
    
    /**
     * Empty until the callback finds a body, so on failure getContent and getContentLength give an
     * empty array and 0 rather than null.
     */
    private byte[] content = new byte[0];
    
    private AsyncHttpUrlConnection connection = null;
    
    private IWnsResult.IWnsTransferResult result = null;
    
    public HttpResponseImpl(AsyncHttpUrlConnection connection, IWnsResult.IWnsTransferResult result){
        this.connection = connection;
        this.result = result;
    }
    
   public int getWnsCode() {
        return result.getWnsCode();
    }


    public int getWnsSubCode() {
        return result.getWnsSubCode();
    }


    public int getHttpResponseCode() {
        
        // Any WNS failure is reported as 503; otherwise the business code from the server is
        // returned as the HTTP status.
        if(result.getWnsCode() != 0){
            return HttpURLConnection.HTTP_UNAVAILABLE;
        }
        
        return result.getBizCode();
    }

    
    public int getContentLength() {
        return content == null ? 0 : content.length;
    }


    public byte[] getContent() {
        return content;
    }

    
    public void setContent(byte[] content) {
        this.content = content;
    }


    public String getWnsMessage() {
        return result.getErrMsg();
    }


    public String getHeaderField(String name) {
        if(connection != null){
            return connection.getHeaderField(name);
        }else{
            return null;
        }
    }
    
    
    public Map getHeaderFields(){
        if(connection != null){
            return connection.getHeaderFields();
        }else{
            return null;
        }
    }


}
