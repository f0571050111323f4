/*
 * Holds a token and its expiry, and round-trips both through one comma-separated string.
 */
package com.tencent.wns.client.login.data;

/**
 * A refresh token and the time it expires at (ms since the epoch).
 */
public class OAuthToken {
    public String token;
    public long expireTime;

    public OAuthToken(String token, long expireTime) {
        this.token = token;
        this.expireTime = expireTime;
    }

    /**
     * Reads the form toString writes, "token,expireTime". A text without the separator is all
     * token, already expired.
     */
    public OAuthToken(String serialized) {
        // The last comma is the separator, so a token that itself holds commas survives: "a,b,500"
        // gives token "a,b" and expiry 500.
        int sep = serialized.lastIndexOf(',');
        if (sep < 0) {
            token = serialized;
            expireTime = 0;
        } else {
            token = serialized.substring(0, sep);
            // A tail that is not a number makes Long.parseLong throw NumberFormatException.
            expireTime = Long.parseLong(serialized.substring(sep + 1));
        }
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expireTime;
    }

    /**
     * Written inside OAuthInfo's "|" fields and ";" entries, so it uses neither.
     */
    @Override
    public String toString() {
        return token + "," + expireTime;
    }

    /**
     * For logs: only the first characters of the token.
     */
    public String toSimpleString() {
        // A token of four characters or fewer shows nothing before the stars: "abcdefg" with
        // expiry 9 logs as "abcd***,9", and "abc" as "***,9".
        String head = (token == null || token.length() <= 4) ? "" : token.substring(0, 4);
        return head + "***," + expireTime;
    }
}
