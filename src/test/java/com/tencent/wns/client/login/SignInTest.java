/*
 * Tests AuthManager as a singleton client store. Before each test the Android ID is reset and the
 * store cleared. reload imitates a new process by emptying the static clients map through
 * reflection and running the private constructor, and tokenInfo decodes the QmfTokenInfo bytes a
 * request would carry. The cases cover sign-in for every OauthType, a store tied to the device ID,
 * removal by uid or open id, the empty token given for an unknown uid, and clients that have no
 * open id.
 */
package com.tencent.wns.client.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import CYTARO.QmfTokenInfo;

import com.tencent.base.Global;
import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.login.data.ConcreteOAuthInfo;
import com.tencent.wns.client.login.data.OAuthInfo;
import com.tencent.wns.client.login.data.OAuthToken;
import com.tencent.wns.client.login.inte.WnsLoginService.OauthType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralraro.proto.WupCodec;

/** Sign-in through each helper, the client store it fills, and the token a request carries. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private AuthManager auth;

    @Before
    public void init() {
        // Must come first, because setDeviceId takes its content resolver from
        // Global.getContext().
        Global.init(RuntimeEnvironment.getApplication());
        setDeviceId("device-a");
        auth = AuthManager.getInstance();
        // The instance is shared between tests, so clear is what keeps each test independent of
        // the others.
        auth.clear();
    }

    private static void setDeviceId(String id) {
        // Robolectric keeps Settings.Secure in memory, so changing ANDROID_ID here is enough to
        // show that a store written under one ID is not read under another.
        Settings.Secure.putString(Global.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** The store as a new process finds it: the map emptied without a save, then a new load. */
    private static void reload() throws Exception {
        Field clients = AuthManager.class.getDeclaredField("clients");
        clients.setAccessible(true);
        ((Map<?, ?>) clients.get(null)).clear();
        Constructor<AuthManager> load = AuthManager.class.getDeclaredConstructor();
        load.setAccessible(true);
        // The new instance is discarded. Building it runs the load that refills the static map,
        // which the existing auth reference then reads.
        load.newInstance();
    }

    private static OAuthInfo client(String uid, String openId, String token) {
        OAuthInfo info = new ConcreteOAuthInfo(OauthType.QQ_OAUTH);
        info.setUid(uid);
        info.setOpenId(openId);
        // The token expires one hour (3600000 ms) from now, so it still counts as available during
        // the test.
        info.setRefToken(new OAuthToken(token, System.currentTimeMillis() + 3600000));
        return info;
    }

    private QmfTokenInfo tokenInfo(String uid) {
        return (QmfTokenInfo) WupCodec.decode(QmfTokenInfo.class, auth.getQmfTokenInfo(uid));
    }

    @Test
    public void authOfEachTypeAnswersTheCallbackAndItsUidGetsTheToken() {
        for (OauthType type : OauthType.values()) {
            AtomicReference<IWnsResult.IWnsLoginResult> answer = new AtomicReference<>();
            // auth must return 0 and have called the callback already, since answer is read
            // without waiting. The lambda maps each type to the uid "user-" plus the type's name.
            assertEquals(0, auth.auth(type, answer::set, (t, openId) -> "user-" + t.name()));

            WnsResult.WnsLoginResult result = (WnsResult.WnsLoginResult) answer.get();
            assertEquals(0, result.getBizCode());
            String uid = "user-" + type.name();
            assertEquals(uid, result.getUid());
            assertTrue(auth.isTokenAvailable(uid));
            OAuthInfo info = (OAuthInfo) result.getExtra();
            QmfTokenInfo token = tokenInfo(uid);
            // One OAuth type maps to token type 1 and every other type to 2. ext holds the open id
            // under key 0 and the type as decimal text under key 1; type 2, for example, gives the
            // bytes of "2".
            assertEquals(type == OauthType.WECHAT_OAUTH ? 1 : 2, token.type);
            assertArrayEquals(info.getRefToken().token.getBytes(), token.key);
            assertArrayEquals(info.getOpenId().getBytes(), token.ext.get(0));
            assertArrayEquals(String.valueOf(token.type).getBytes(), token.ext.get(1));
        }
    }

    @Test
    public void storeIsReadByANewLoadUnderTheSameDeviceKeyOnly() throws Exception {
        auth.addClient("u1", client("u1", "open-1", "tok-1"));
        reload();
        assertEquals("tok-1", auth.getTokenStr("u1"));
        assertTrue(auth.isTokenAvailable("u1"));
        assertEquals("u1", auth.getUid("open-1"));

        setDeviceId("device-b");
        reload();
        // After the device ID changes, the reload finds no clients, so even the uid no longer
        // resolves.
        assertNull(auth.getUid("u1"));
    }

    @Test
    public void removeDropsAClientByUidOrOpenIdAndClearEmptiesTheStore() throws Exception {
        auth.addClient("u1", client("u1", "open-1", "tok-1"));
        auth.addClient("u2", client("u2", "open-2", "tok-2"));
        auth.getUid("open-1"); // the lookup keeps "open-1" as an alias key
        auth.remove("u1");
        // Removing by uid also drops the open-id alias created by the lookup above, so that key
        // finds no token either.
        assertNull(auth.getToken("open-1"));
        auth.remove("open-2");
        assertNull(auth.getToken("u2"));

        auth.addClient("u3", client("u3", "open-3", "tok-3"));
        auth.clear();
        reload();
        assertNull(auth.getToken("u3"));
    }

    @Test
    public void unknownUidGetsAnEmptyTokenOfTheEmptyType() {
        // An unknown uid gets type 0, an empty key, and an ext map holding only key 1 with the
        // text "0". No open-id entry appears under key 0.
        QmfTokenInfo token = tokenInfo("nobody");
        assertEquals(0, token.type);
        assertEquals(0, token.key.length);
        assertEquals(1, token.ext.size());
        assertArrayEquals("0".getBytes(), token.ext.get(1));
    }

    @Test
    public void aClientWithoutOpenIdLeavesLookupsWorking() {
        auth.addClient("u4", client("u4", null, "tok-4"));
        // A null open id adds no alias, so the open-id lookup returns null while the uid itself
        // still resolves and its token is still encoded.
        assertNull(auth.getUid("open-4"));
        assertEquals("u4", auth.getUid("u4"));
        assertArrayEquals("tok-4".getBytes(), tokenInfo("u4").key);
    }
}
