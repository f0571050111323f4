/*
 * Declares what a network connection offers: start and stop, connecting to a host with proxy host
 * and port, posting messages, sending sequenced data, and reporting its server endpoint and type.
 */
package com.tencent.wns.network;

import ralraro.server.SessionControl;

public interface NetworkConnection {

    public boolean start();

    public boolean stop();

    public void wakeUp();

    public boolean postMessage(int what, Object param1, int param2, SessionControl ctrl);

    public boolean connect(String host, int port, String proxyHost, int proxyPort, int connectTimeout, int reserved);

    public boolean disconnect();

    public boolean sendData(byte[] data, int seq, int sessionNo, int type);

    public boolean isSendDone(int seq);

    public String getServerIP();

    public int getServerPort();

    public int getConnectionType();

}
