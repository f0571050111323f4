/*
 * Declares the calls a concrete server connection provides: sending packets, reporting send
 * results, status, events and server codes, plus checking whether it is connected and
 * re-establishing it.
 */
package ralraro.server;

import ralraro.request.Request;

public interface ServerConnection {
    /**
     * server 发送结果上报
     */
    public boolean reportSendResult(long seq, int ret);

    /**
     * 具体server 连接封包函数
     */
    public boolean sendPacket(long seqNo, int serviceCmd, byte[] body, byte encrypt, Request request);

    /**
     * 具体server 状态上报
     */
    public boolean reportStatus(int status, int arg2);

    /**
     * 具体server 事件响应上报
     */
    public boolean onEvent(int event, String ip, Object obj);

    /**
     * 回调内部的服务器业务code
     */
    public boolean onCode(int code);

    /**
     * 用于判断该连接是否正在连接中
     */
    public boolean isConnected();

    /**
     * 重新连接语义接口
     */
    public void reconnect();
}
