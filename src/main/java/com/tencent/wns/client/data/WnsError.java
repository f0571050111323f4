/*
 * Maps numeric sub codes of the channel to short messages, derives the main code from a sub code
 * and tells which sub codes may be retried. Everything is static and the table is filled once when
 * the class loads, so afterwards it is only read.
 */
package com.tencent.wns.client.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Error codes of the channel. Results carry a sub code; the main code is derived from it.
 */
public final class WnsError {

    /**
     * Keyed by sub code; getErrorMessage is its only reader.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

    static {
        MESSAGES.put(0, "success");
        MESSAGES.put(514, "connection closed");
        MESSAGES.put(515, "read timed out");
        MESSAGES.put(520, "secure channel not ready");
        MESSAGES.put(521, "domain resolution failed");
        MESSAGES.put(526, "bad packet from server");
        MESSAGES.put(527, "send timed out");
        MESSAGES.put(528, "no answer from the service in time");
        MESSAGES.put(530, "request timed out");
        MESSAGES.put(532, "network broken after send");
        MESSAGES.put(536, "illegal arguments");
        MESSAGES.put(539, "success without data");
        MESSAGES.put(554, "decrypt failed");
        MESSAGES.put(555, "decompress failed");
        MESSAGES.put(556, "bad packet length");
        MESSAGES.put(562, "connection start failed");
        MESSAGES.put(563, "short command not supported by server");
        MESSAGES.put(580, "network needs wifi authentication");
        MESSAGES.put(583, "cancelled by logout");
        MESSAGES.put(601, "empty response");
        MESSAGES.put(602, "service bind failed in background");
        MESSAGES.put(603, "service bind failed in foreground");
        MESSAGES.put(605, "request already in progress");
        MESSAGES.put(901, "not supported in quick verification mode");
        MESSAGES.put(1053, "session invalid");
        MESSAGES.put(1062, "server asks to reconnect");
        MESSAGES.put(1065, "ticket expired");
        MESSAGES.put(1915, "app version not allowed");
        MESSAGES.put(2103, "service not available");
    }

    private WnsError() {
    }

    public static String getErrorMessage(int subCode) {
        String message = MESSAGES.get(subCode);
        // A code not in the table still gets a message, for example 999 gives "error 999".
        return message != null ? message : "error " + subCode;
    }

    /**
     * The main code is the hundreds of the sub code: 5 for errors of the channel on the device, 6
     * for the service process and empty answers, 9 for calls the client refuses, 10 and up for the
     * server's codes. A sub code below 100 (0 included) is its own main code.
     */
    public static int convertToMainErrorCode(int subCode) {
        // Negative codes also take this branch and come back unchanged, as do 0 and, for example,
        // 42.
        if (subCode < 100) {
            return subCode;
        }
        // Integer division drops the last two digits: 528 gives 5, 605 gives 6, 1053 gives 10 and
        // 2103 gives 21.
        return subCode / 100;
    }

    /**
     * Sub codes of passing transport trouble, where sending the same request again may succeed.
     */
    public static boolean canRetry(int subCode) {
        // Only these eight codes return true; 528, 583 and every sub code above 562 return false.
        switch (subCode) {
            case 514:
            case 515:
            case 520:
            case 526:
            case 527:
            case 530:
            case 532:
            case 562:
                return true;
            default:
                return false;
        }
    }
}
