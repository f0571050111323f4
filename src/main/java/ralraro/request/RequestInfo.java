/*
 * Supplies the client identity sent with requests, read fresh from WnsGlobal and
 * DeviceInfoProvider on each call. While neither is known, the answers are 0 and an empty string.
 */
package ralraro.request;

import com.tencent.wns.data.Client;
import com.tencent.wns.service.WnsGlobal;

import ralraro.proto.DeviceInfoProvider;

/**
 * Client identity sent in every upstream.
 */
public class RequestInfo {

    /**
     * The app id, which the client keeps in its uin field.
     */
    public static int getAppId() {
        Client client = WnsGlobal.getClient();
        // With no client published yet the app id is 0, which also becomes the id part of
        // Request.getAppInfo.
        return client == null ? 0 : client.getUin();
    }

    /**
     * The device description, the same text the session-id hash uses ("" before it is known).
     */
    public static String getDeviceToken() {
        String info = DeviceInfoProvider.getInstance().getInfo(false);
        return info == null ? "" : info;
    }
}
