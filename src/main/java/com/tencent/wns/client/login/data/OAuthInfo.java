/*
 * Carries an OAuth login identity (login type, uid, openId and refresh token) and turns it into a
 * '|'-separated text line and back. toString writes the type's ordinal, uid, openId, the token's
 * own string and the format version last. clientFactory takes that line already split into pieces,
 * checks that the last piece is version 1, and rebuilds a ConcreteOAuthInfo from the same
 * positions. toSimpleString writes the type itself and the token's simple form instead, so its
 * output does not follow the layout clientFactory reads.
 */
package com.tencent.wns.client.login.data;

import com.tencent.wns.client.log.WnsClientLog;

import com.tencent.wns.client.login.inte.WnsLoginService;

public abstract class OAuthInfo {
    public static final String TAG = "OAuthInfo";
    public static final int VERSION = 1;
    public WnsLoginService.OauthType loginType;
    public String uid;
    public String openId;
    public OAuthToken refToken;

    public OAuthInfo(WnsLoginService.OauthType type) {
        loginType = type;
    }

    @Override
    public String toString() {
        // Pieces go in the index order clientFactory reads: 0 type ordinal, 1 uid, 2 openId, 3
        // token, and the version last. A null token is written as an empty piece.
        return new StringBuilder()
                .append(loginType.ordinal()).append("|")
                .append(uid).append("|")
                .append(openId).append("|")
                .append(refToken == null ? "" : refToken.toString()).append("|")
                .append(VERSION)
                .toString();
    }

    public String toSimpleString() {
        return new StringBuilder()
                .append(loginType).append("|")
                .append(uid).append("|")
                .append(openId).append("|")
                .append(refToken == null ? "" : refToken.toSimpleString()).append("|")
                .append(VERSION)
                .toString();
    }

    public static OAuthInfo clientFactory(String[] parts) {
        if (parts == null) { return null; }
        String version = parts[parts.length - 1];
        int ver = -1;
        try {
            ver = Integer.parseInt(version);
        } catch (NumberFormatException e) {}
        // A version piece that is not a number leaves ver at -1, so null is returned. Only version
        // 1 is understood; any other number also gives null.
        if (ver == -1) {
            return null;
        } else if (ver == 1) {
            try {
                // For pieces {"2","u","o","t","1"} this builds type fromOrdinal(2), uid "u",
                // openId "o" and a token from "t". Too few pieces or a non-numeric type piece
                // throws, which is logged and ends in null.
                OAuthInfo oAuthInfo = new ConcreteOAuthInfo(
                        WnsLoginService.OauthType.fromOrdinal(Integer.parseInt(parts[0].trim())));
                oAuthInfo.uid = parts[1].trim();
                oAuthInfo.openId = parts[2].trim();
                oAuthInfo.refToken = new OAuthToken(parts[3].trim());
                return oAuthInfo;
            } catch (Exception e) {
                WnsClientLog.d(TAG, "clientFactory failed", e);
            }
            return null;
        } else {
            return null;
        }
    }

    public OAuthToken getRefToken() {
        return refToken;
    }

    public void setRefToken(OAuthToken aToken) {
        refToken = aToken;
    }

    public String getOpenId() {
        return this.openId;
    }

    public void setOpenId(String anId) {
        this.openId = anId;
    }

    public WnsLoginService.OauthType getLoginType() {
        return this.loginType;
    }

    public void setLoginType(WnsLoginService.OauthType type) {
        this.loginType = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String aUid) {
        this.uid = aUid;
    }
}
