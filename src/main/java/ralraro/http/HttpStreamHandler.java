package ralraro.http;

import com.tencent.base.util.Singleton;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Shared handler whose URLs always open an AsyncHttpUrlConnection, whatever the protocol.
 */
public class HttpStreamHandler extends URLStreamHandler {
    
    private HttpStreamHandler() {}    
    
    private static final Singleton instanceHolder = new Singleton() {

        protected HttpStreamHandler newInstance() {
            return new HttpStreamHandler();
        }

        @Override
        protected Object create() {
            return newInstance();
        }
    };
    
    /**
     * One instance is created lazily by the Singleton holder and then reused.
     */
    public static HttpStreamHandler getInstance() {
        return (HttpStreamHandler) instanceHolder.get();
    }

    /**
     * Uses the default port of the base handler.
     */
    @Override
    protected int getDefaultPort() {
        return super.getDefaultPort();
    }

    /**
     * Establishes a new connection to the resource specified by the {@code URL}
     * {@code u}.
     */
    @Override
    protected URLConnection openConnection(URL u) {
     
        return new AsyncHttpUrlConnection(u);
    }

}
