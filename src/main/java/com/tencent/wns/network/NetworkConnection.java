package com.tencent.wns.network;

import ralraro.server.SessionControl;

/**
 * One connection to a server: lifecycle, connecting to a host and port, sending byte ranges, and
 * querying the remote end.
 */
public interface NetworkConnection {

    public boolean start();

    public boolean stop();

    public void wakeUp();

    public boolean PostMessage(int msgType, Object object, int receiver, SessionControl srcCtrl);

    public boolean connect(String host, int port, String localIP, int localPort, int type, int connectTimeout);

    public boolean disconnect();

    public boolean SendData(byte[] buff, int offset, int len, int remoteAddr);

    public boolean isSendDone(int flag);

    public String getServerIP();

    public int getServerPort();

    public int getConnectionType();

}
