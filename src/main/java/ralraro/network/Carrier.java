/*
 * Maps the SIM operator string (MCC followed by MNC) to one of four fixed carriers, each carrying
 * an int code for reports. NetworkUtil.getSimInfo is the caller shown, and it passes null when no
 * telephony service is reachable.
 */
package ralraro.network;

/**
 * Mobile operator of the SIM, read from its MCC and MNC. Codes: 0 unknown, 1 mobile, 2 unicom,
 * 3 telecom.
 */
public enum Carrier {
    UNKNOWN(0), CHINA_MOBILE(1), CHINA_UNICOM(2), CHINA_TELECOM(3);

    private final int code;

    Carrier(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @param operator MCC and MNC as one string, e.g. "46000"; null gives UNKNOWN
     */
    static Carrier fromOperator(String operator) {
        if (operator == null) {
            return UNKNOWN;
        }
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return CHINA_MOBILE;
            case "46001":
            case "46006":
            case "46009":
                return CHINA_UNICOM;
            case "46003":
            case "46005":
            case "46011":
                return CHINA_TELECOM;
            // Matching is exact, so a shorter or longer string such as "4600" or "460001" falls
            // through to UNKNOWN.
            default:
                return UNKNOWN;
        }
    }
}
