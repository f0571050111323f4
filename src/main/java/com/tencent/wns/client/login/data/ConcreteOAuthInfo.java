/*
 * An OAuthInfo with nothing added; its constructor only forwards the sign-in type.
 */
package com.tencent.wns.client.login.data;

import com.tencent.wns.client.login.inte.WnsLoginService;

public class ConcreteOAuthInfo extends OAuthInfo {

    public ConcreteOAuthInfo(WnsLoginService.OauthType type) {
        super(type);
    }
}
