package ralraro.request;

/**
 * Token types carried in QmfTokenInfo.type.
 */
public enum Defaults {
    EMPTY(0),
    REFRESHTOKEN_WECHAT(1),
    REFRESHTOKEN_QQ(2);

    private final int value;

    Defaults(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
