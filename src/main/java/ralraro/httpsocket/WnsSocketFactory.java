/*
 * Lets an HttpClient scheme open WnsSocket objects instead of TCP sockets. createSocket binds each
 * new socket to the shared WnsService. connectSocket makes no network connection: it gives a
 * WnsSocket the sum of the pool, read and connect timeouts from the HttpParams, then returns the
 * same socket. isSecure reports false for every non-null socket.
 */
package ralraro.httpsocket;

import com.tencent.wns.client.inte.WnsService;

import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WnsSocketFactory implements SocketFactory {
	
	private WnsService wnsService;
	
	public WnsSocketFactory(WnsService service) {
		wnsService = service;
	}
    
	@Override
	public Socket connectSocket(Socket socket, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			 {
		if(socket instanceof WnsSocket){
			
			long poolTimeout = ConnManagerParams.getTimeout(params);
			long soTimeout = HttpConnectionParams.getSoTimeout(params);
			long connectTimeout = HttpConnectionParams.getConnectionTimeout(params);
			
			((WnsSocket)socket).setTimeout(poolTimeout+soTimeout+connectTimeout);
		}
		return socket;
	}

	@Override
	public Socket createSocket() {
		return new WnsSocket(wnsService);
	}

	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		if (socket == null) {
            throw new IllegalArgumentException("Socket may not be null.");
		}
		return false;
	}

}
