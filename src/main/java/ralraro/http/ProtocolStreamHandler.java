package ralraro.http;

import com.tencent.base.util.Singleton;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Shared handler that opens WnsHttpsUrlConnection for https URLs and WnsHttpUrlConnection for
 * every other protocol.
 */
public class ProtocolStreamHandler extends URLStreamHandler {

	private ProtocolStreamHandler() {}	
	
	private static final Singleton instanceHolder = new Singleton() {

		protected ProtocolStreamHandler newInstance() {
			return new ProtocolStreamHandler();
		}

		@Override
		protected Object create() {
			return newInstance();
		}
	};
	
	public static ProtocolStreamHandler getInstance() {
		return (ProtocolStreamHandler) instanceHolder.get();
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
		
		// The protocol is compared case-insensitively, so "HTTPS" also matches.
		if("https".equalsIgnoreCase(u.getProtocol())) {
			return new WnsHttpsUrlConnection(u);
		}
		
		return new WnsHttpUrlConnection(u);
	}

}
