// Stand-in for the two outside sign-in services the OAuth helpers call (the chat app's and the
// messenger's), which can't be had. No network: each answers the helper from what the helper
// sends, an open id derived from the app id and a refresh token derived from the app id and the
// request's state.
package standin.signin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Every request with a non-empty app id signs in at once, with no user prompt, and a null or empty
 * app id is the only refusal, whereas a real sign-in service can also be refused or cancelled by
 * the user.
 */
public final class SignInService {

    /** Answer codes: 0 signed in, -1 the request names no app. */
    public static final int OK = 0;
    public static final int ERR_NO_APP = -1;

    public static final SignInService CHAT = new SignInService("chat", 30L * 24 * 60 * 60);
    public static final SignInService MESSENGER = new SignInService("messenger", 90L * 24 * 60 * 60);

    private final String name;
    /** Lifetime of a refresh token it issues, in seconds. */
    private final long refreshTokenLifetime;

    private SignInService(String name, long refreshTokenLifetime) {
        this.name = name;
        this.refreshTokenLifetime = refreshTokenLifetime;
    }

    public static final class Answer {
        public final int errCode;
        public final String openId;
        public final String refreshToken;
        public final long expiresIn;

        Answer(int errCode, String openId, String refreshToken, long expiresIn) {
            this.errCode = errCode;
            this.openId = openId;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresIn;
        }
    }

    /**
     * Signs the device's user in to the app named by appId. The same app gets the same open id;
     * every state gets its own refresh token.
     */
    public Answer authorize(String appId, String state) {
        if (appId == null || appId.length() == 0) {
            return new Answer(ERR_NO_APP, null, null, 0);
        }
        String openId = hex(sha256(name + ".openid|" + appId)).substring(0, 32);
        String refreshToken = hex(sha256(name + ".refresh|" + appId + "|" + state));
        return new Answer(OK, openId, refreshToken, refreshTokenLifetime);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
