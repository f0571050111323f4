/*
 * Byte codes for the access network; fromCode narrows an operator code to the three carrier
 * values.
 */
package ralraro.config;

/**
 * Access network code sent as the apnType byte of SdkConnMgrInfo. The operator codes are those of
 * Session.carrierToCode: CMCC 1, Unicom 2, CMCT 3.
 */
public enum NetworkType {
    Unknown((byte) 0),
    CMCC((byte) 1),
    Unicom((byte) 2),
    CMCT((byte) 3),
    WIFI((byte) 4);

    private final byte code;

    private NetworkType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Operator codes 1 to 3 give the matching carrier; any other gives Unknown.
     */
    public static byte fromCode(int operatorCode) {
        // Returns the code byte, not the constant: 2 gives 2, while 4 gives 0, since the Wi-Fi
        // value is not an operator code.
        if (operatorCode == CMCC.code) {
            return CMCC.code;
        } else if (operatorCode == Unicom.code) {
            return Unicom.code;
        } else if (operatorCode == CMCT.code) {
            return CMCT.code;
        }
        return Unknown.code;
    }
}
