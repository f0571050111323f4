package ralraro.server;

import java.io.Serializable;

public class ProxyEndpoint implements Serializable {

	private String host;
	private int port;
	private String proxyHost;
	private int proxyPort;
	private int protocol;
	private int type;
	
	public ProxyEndpoint(String host, int port, int protocol, int type) {
		// No proxy: proxy host null and proxy port 0, which isSameAs treats as a direct endpoint.
		this(host, port, null, 0, protocol, type);
	}
	
	public ProxyEndpoint(String host, int port, String proxyHost, int proxyPort, int protocol, int type) {
		this.host = host;
		this.port = port;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.protocol = protocol;
		this.type = type;
	}
	
	/**
	 * Protocol and type are ignored, so only the address and proxy matter. An endpoint with a null
	 * host or port 0 matches nothing, not even itself.
	 */
	public boolean isSameAs(ProxyEndpoint other){
		if(host == null || port == 0 || other == null)
			return false;
		else
		{
			if(!host.equals(other.getHost()))
				return false;
			if(port != other.getPort())
				return false;
			// Two direct endpoints match without comparing their proxy ports.
			if(proxyHost == null && other.getProxyHost() == null)
				return true;
			else if((proxyHost != null) && (other.getProxyHost() == null) || (proxyHost == null) && (other.getProxyHost() != null))
				return false;
			else if(proxyHost != null && !proxyHost.equals(other.getProxyHost()))
				return false;
			else if(proxyPort != other.getProxyPort())
				return false;
		}
		return true;
	}
	
	/**
	 * A null peer is always compatible. Protocols other than 1 and 2 never are.
	 */
	public boolean isCompatibleWith(ProxyEndpoint other){
		if(other == null)
			return true;
		else if(host == null || port == 0)
			return false;		
		else if (protocol == 1){
			// On protocol 1, type 2 accepts any peer. Otherwise only a protocol 1, type 2 peer is
			// refused.
			if(type == 2)
				return true;
			else if (other.getProtocol() == 1){
				if(other.getType() == 2)
					return false;
				else
					return true;
			}
			else
				return true;
		}
		else if (protocol == 2){
			// Protocol 2 never pairs with protocol 1. Otherwise it pairs only when this endpoint
			// is type 2.
			if(other.getProtocol() == 1)
				return false;
			else if(type == 2)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public int getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}
	
	@Override
	public String toString(){
		return "sIP = " + host + 
				",sPort = " + port + 
				",pIP = " + proxyHost + 
				",pPort = " + proxyPort +
				",protocol = " + WifiAuthProbe.getProtocolName(protocol) + 
				",type = " + WifiAuthProbe.getSourceName(type);
	}
	
	public String toDisplayString(){
		return "" + getHost() + ":" + getPort() + " " + WifiAuthProbe.getProtocolName(protocol) + " " + WifiAuthProbe.getSourceName(type);
	}
}
