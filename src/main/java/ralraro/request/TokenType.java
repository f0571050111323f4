/*
 * Names the token types by integer code, with EMPTY as 0; value() returns the code as a primitive
 * int.
 */
package ralraro.request;

/**
 * Token types carried in QmfTokenInfo.type.
 */
public enum TokenType {
    EMPTY(0),
    REFRESHTOKEN_WECHAT(1),
    REFRESHTOKEN_QQ(2);

    private final int value;

    TokenType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
