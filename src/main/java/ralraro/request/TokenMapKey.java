/*
 * Names the map keys by integer code; value() returns the code boxed, ready to use directly as an
 * Integer map key.
 */
package ralraro.request;

/**
 * Keys of the QmfTokenInfo.ext map.
 */
public enum TokenMapKey {
    TOKEN_MAP_OPENID_KEY(0),
    TOKEN_MAP_LOGIN_TYPE_KEY(1);

    private final int value;

    TokenMapKey(int value) {
        this.value = value;
    }

    public Integer value() {
        return value;
    }
}
