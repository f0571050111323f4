/*
 * Builds and submits one heartbeat request for each login or heartbeat step of an account, and
 * reports the outcome to the account's servant. execute checks the ticket, works out the network
 * and background bytes, takes the timeout from the configuration and attaches a callback. The
 * callback passes configuration replies to ConfigManager and every other outcome to notifyServant,
 * which posts it to the given handler.
 */
package ralraro.login;

import CYTARO.mobile_get_config_rsp;

import android.os.Handler;

import ralraro.bizservant.BizServant;
import ralraro.config.ConfigManager;
import ralraro.config.NetworkType;
import ralraro.log.Log2;
import ralraro.network.NetworkUtil;
import ralraro.request.HeartBeatRequest;
import ralraro.request.ResponseCallback;
import ralraro.server.PushDispatcher;
import ralraro.ticket.TicketManager;

import com.tencent.wns.service.WnsGlobal;

/**
 * Runs an account's login and heartbeats as heartbeat requests on its B2 ticket. Types 1 and 2
 * log in (the first login of the process, then later ones); 5, 6 and 7 are heartbeats for
 * entering the foreground, entering the background and refreshing the login state.
 */
public class LoginManager {

    private static LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    private LoginManager() {
    }

    /**
     * Returns false when the account has no B2 ticket or the dispatcher refuses the request. The
     * outcome (0 or a failure code) reaches servant.onEvent on handler, the servant's invoker. A
     * server config that comes with the reply (code 548) goes to ConfigManager.
     */
    public boolean execute(final byte type, final Handler handler, final BizServant servant) {
        final long accountId = servant.getAccountId();
        // The ticket lookup takes the account id both as text and as a number.
        if (!TicketManager.hasB2Ticket(String.valueOf(accountId), accountId)) {
            Log2.warn("LoginManager", "no B2 ticket for " + accountId + ", type = " + type);
            return false;
        }

        // Network type is the operator code on mobile, WIFI on Wi-Fi, and Unknown otherwise.
        byte apn = NetworkType.Unknown.getCode();
        if (NetworkUtil.isMobile()) {
            apn = NetworkType.fromCode(NetworkUtil.getSimInfo().getOperatorInfo().getCode());
        } else if (NetworkUtil.isWifi()) {
            apn = NetworkType.WIFI.getCode();
        }
        // Set to 1 for the entering-background heartbeat and for any type sent while the app is
        // not in the foreground, so a type 5 sent from the background still carries 1.
        byte background = (byte) ((type == 6 || !WnsGlobal.isForeground()) ? 1 : 0);

        HeartBeatRequest request = new HeartBeatRequest(accountId, PushDispatcher.getInstance().getServerType(), apn,
                background, false, type);
        // Read on every call, so a changed RequestTimeout applies to the next request; the long is
        // cast to int.
        request.setTimeout((int) ConfigManager.getInstance().getConfigStore().getLong("RequestTimeout", 60000L));
        request.setCallback(new ResponseCallback() {
            @Override
            public void onResult(long uin, int code, Object data, boolean flag) {
                // A code 548 reply carries configuration and returns before notifyServant, so the
                // servant gets no event for it.
                if (code == 548) {
                    mobile_get_config_rsp config = (mobile_get_config_rsp) data;
                    ConfigManager.getInstance().updateConfig(config.configName, config.version, config.sections);
                    return;
                }
                notifyServant(handler, servant, code, type);
            }

            @Override
            public void onError(long uin, int code, String msg) {
                notifyServant(handler, servant, code, type);
            }

            @Override
            public void onData(long uin, boolean readEnough, byte[] data) {
            }
        });
        return PushDispatcher.getInstance().submit(request);
    }

    private void notifyServant(Handler handler, final BizServant servant, final int code, final byte type) {
        // Posting makes onEvent run on the handler's thread rather than on the thread that
        // delivered the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                servant.onEvent(code, type);
            }
        });
    }
}
