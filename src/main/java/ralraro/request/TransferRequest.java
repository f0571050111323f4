/*
 * Sends caller-supplied bytes unchanged as business data under a given command and reports the
 * outcome to the inherited listener. The constructor stores the timeout, extra, ack and retry
 * settings and opens a TraceLog entry keyed by the request seq; getCommand, onRequestSuccess and
 * onRequestFailed append to that entry. createCipher maps requestType to an encryption choice and
 * falls back to ZeroKeyCipher when the needed ticket or key is absent.
 */
package ralraro.request;

import CYTARO.QmfDownstream;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.data.CommandMap;

import ralraro.crypto.AbstractCipher;
import ralraro.crypto.KeyedCipher;
import ralraro.crypto.PlainCipher;
import ralraro.crypto.ZeroKeyCipher;
import ralraro.log.Log2;
import ralraro.log.TraceLog;
import ralraro.ticket.TicketManager;

/**
 * Carries caller-supplied payload. Its cipher is chosen in createCipher from requestType.
 */
public class TransferRequest extends Request {
    /**
     * Kept by reference and returned as is by buildBusiData.
     */
    byte[] busiData = null;
    /**
     * 0 selects plain, 1 the session-ticket key, 2 the zero key and 3 the login-ticket key; any
     * other value selects plain.
     */
    int requestType = 0;

    public TransferRequest(long uin, byte[] data, String command,
                           final boolean flag, boolean needAck, int requestType, int timeoutMills, int retryFlag,
                           ResponseCallback responseCallback, final byte[] extra) {
        super(uin);

        setNeedAck(needAck);
        setCmd(command);
        setCallback(responseCallback);
        this.requestType = requestType;

        timeout = timeoutMills;
        this.extra = extra;
        busiData = data;

        if (flag) {
            // ORs two bits into flags; starting from 0, the result is 0x80010.
            flags |= 0x10 | 0x80000;
        }

        // Only the value 1 enables retry; any other value leaves the default setting.
        if (retryFlag == 1) {
            setRetryEnabled(true);
        }

        TraceLog.getInstance().begin(getRequestSeq(),
                "seq=" + getRequestSeq() + ",cmd=" + command + ",timeout=" + timeoutMills + ",", true);
    }

    @Override
    public String getCommand() {
        // Every call appends the command to the trace, so repeated calls add repeated entries.
        String cmd = super.getCommand();
        TraceLog.getInstance().append(getRequestSeq(), cmd);
        return cmd;
    }

    @Override
    void onRequestSuccess(QmfDownstream req) {
        try {
            TraceLog.getInstance().append(getRequestSeq(),
                    ", Result[WnsCode=" + req.wnsCode + ", bizCode=" + req.bizCode + ",errMs="
                            + req.errMsg + "]");

            Log2.info("TransferRequest",
                    String.format("[S:%d] ", getRequestSeq()) + String.format("[C:%s] ", getServiceCmd())
                            + "requestSuccess");

            if (null != listener) {
                // Success is reported with code 0 along with the received-data value; any
                // exception thrown by the listener is only logged.
                listener.onResult(getUin(), 0, req, dataReceived);
            }
        } catch (Exception e) {
            Log2.warn("TransferRequest", "Transfer request exception", e);
        }
    }

    @Override
    void onRequestFailed(int errCode, String errMsg) {
        Log2.error("TransferRequest",
                String.format("[S:%d] ", getRequestSeq()) + String.format("[C:%s] ", getServiceCmd())
                        + "requestFailed errCode = " + errCode + WnsError
                        .getErrorMessage(errCode));
        TraceLog.getInstance().append(getRequestSeq(),
                ", Result[requestFailed errCode =" + errCode + ", errMsg=" + errMsg + "]");

        if (null != listener) {
            // 2103 becomes 563 only for a command starting with $ while CommandMap is disabled;
            // all other codes pass through unchanged.
            if (errCode == 2103) {
                // 服务不支持短命令时，以563通知业务方
                if (getServiceCmd().startsWith("$") && CommandMap.getInstance().isEnabled() == false) {
                    errCode = 563;
                    Log2.error("TransferRequest",
                            "The server not support short command, pls uses long command!");
                }
            }
            listener.onError(getUin(), errCode, errMsg);
        }
    }

    @Override
    byte[] buildBusiData() {
        return busiData;
    }

    @Override
    protected AbstractCipher createCipher() {
        AbstractCipher cryptor = null;

        switch (requestType) {
            case 0:
                cryptor = new PlainCipher();
                break;

            case 1:
                // The ticket is stored in the sessionTicket field, so it stays on the request
                // after this call.
                sessionTicket = TicketManager.getB2Ticket(getUin());

                // 没有票据或密钥时使用ZeroKeyCipher
                if (null != sessionTicket) {
                    if (null != sessionTicket.getSessionKey()) {
                        // Key id 1 is used here and key id 3 for the login-ticket case, each
                        // paired with its own key.
                        cryptor = new KeyedCipher((byte) 1, sessionTicket.getSessionKey());
                    } else {
                        cryptor = new ZeroKeyCipher();
                    }
                } else {
                    cryptor = new ZeroKeyCipher();
                }
                break;

            case 2:
                cryptor = new ZeroKeyCipher();
                break;

            case 3:
                // The ticket is stored in the loginTicket field; a missing ticket or D2 key falls
                // back to ZeroKeyCipher.
                loginTicket = TicketManager.getA2Ticket(getUin());

                if (null != loginTicket) {
                    if (null != loginTicket.getD2Key()) {
                        cryptor = new KeyedCipher((byte) 3, loginTicket.getD2Key());
                    } else {
                        cryptor = new ZeroKeyCipher();
                    }
                } else {
                    cryptor = new ZeroKeyCipher();
                }
                break;

            default:
                cryptor = new PlainCipher();
                break;
        }

        return cryptor;
    }
}
