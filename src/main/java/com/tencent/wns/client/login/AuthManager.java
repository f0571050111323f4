/*
 * Keeps signed-in OAuth clients in a static map and persists them encrypted under the
 * "AuthManager.CLIENTS" option. The single instance is created when the class initialises, and its
 * constructor loads the map from that option. Saved text is ByteCodec-encoded ciphertext whose key
 * is derived from the device's ANDROID_ID. The plaintext holds ";"-separated records, each split
 * on "|". addClient and clear write the map back, but remove on its own does not. Getters resolve
 * a source string, either a uid or an open id, through findClient. getQmfTokenInfo packs that
 * client's refresh token for requests.
 */
package com.tencent.wns.client.login;

import CYTARO.QmfTokenInfo;

import ralraro.buffer.ByteCodec;
import ralraro.crypto.DeviceIdCipher;
import ralraro.proto.WupCodec;
import ralraro.request.TokenType;
import ralraro.request.TokenMapKey;

import com.tencent.base.Global;
import com.tencent.wns.client.data.Option;
import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.client.login.data.OAuthInfo;
import com.tencent.wns.client.login.data.OAuthToken;
import com.tencent.wns.client.login.inte.WnsLoginService;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AuthManager {

	public static final String TAG = "AuthManager";
	public static final String CLIENTS_KEY = "AuthManager.CLIENTS";

	/**
	 * Values are OAuthInfo. Keys are uids, plus any open ids or uids that findClient caches as
	 * aliases. Every access locks on this map.
	 */
	private static final Map clients = new HashMap();

	private static AuthManager instance = new AuthManager();

	public static AuthManager getInstance() {
		return instance;
	}

	private AuthManager() {
		loadClients();
	}

	private void loadClients() {
		String encryptStr = Option.getString(CLIENTS_KEY, "");
		// A missing or empty saved string means no clients are restored.
		if (encryptStr.length() <= 0) {
			WnsClientLog.i(TAG, "recoveryClients count= 0");
			return;
		}

		byte[] encrypData = ByteCodec.decode(encryptStr);
		DeviceIdCipher cipher = new DeviceIdCipher(getSaveKey());
		byte[] data = cipher.decrypt(encrypData);
		// If decryption fails, the map stays empty and the failure is only logged.
		if (null == data) {
			WnsClientLog.w(TAG, "recoveryClients decrypt failed");

		} else {
			// Decoded with the platform default charset, matching getBytes() in saveClients.
			String datastr = new String(data);
			if (datastr.length() > 0) {
				String[] clientStrings = datastr.split(";");
				// 从本地恢复clients
				synchronized (clients) {
					for (String clientString : clientStrings) {
						if (clientString.length() <= 0) {
							continue;
						}

						String[] args = clientString.split("\\|");
						// A record that clientFactory cannot turn into a client is logged as
						// "NULL" and skipped. Records that share a uid collapse into one entry.
						OAuthInfo client = OAuthInfo.clientFactory(args);
						String clientStr = "NULL";
						if (null != client) {
							clients.put(client.getUid(), client);
							clientStr = client.toSimpleString();
						}
						WnsClientLog.i(TAG, "recoveryClients client= " + clientStr);
					}
					WnsClientLog.i(TAG, "recoveryClients count= " + clients.size());
				}
			}
		}
	}

	private byte[] getSaveKey() {
		try {
			android.content.ContentResolver resolver = Global.getContext().getContentResolver();
			String ANDROID_ID = android.provider.Settings.Secure.getString(resolver,
					android.provider.Settings.Secure.ANDROID_ID);
			// Returns null when ANDROID_ID is absent or the lookup throws.
			return ANDROID_ID == null ? null : ANDROID_ID.getBytes();

		} catch (Exception e) {
			WnsClientLog.i(TAG, "getSaveKey failed,do something", e);
			return null;
		}
	}

	private void saveClients() {
		StringBuilder builder = new StringBuilder();
		synchronized (clients) {
			Collection collec = clients.values();
			Iterator iter = collec.iterator();
			while (iter.hasNext()) {
				OAuthInfo client = (OAuthInfo) iter.next();
				// Alias entries added by findClient are written too, so one client can appear more
				// than once. On load, those copies fall back onto the same uid key.
				builder.append(client.toString());
				builder.append(";");
			}

			// An empty map deletes the stored option rather than saving empty text.
			if (builder.length() == 0) {
				Option.remove(CLIENTS_KEY).commit();
			} else {
				String datastr = builder.toString();
				DeviceIdCipher cipher = new DeviceIdCipher(getSaveKey());
				byte[] encrypData = cipher.encrypt(datastr.getBytes());
				if (null == encrypData) {
					// If encryption fails, the option is deleted, so the next load finds no
					// clients.
					Option.remove(CLIENTS_KEY).commit();
					WnsClientLog.w(TAG, "saveClients encrypt failed");

				} else {
					String save = ByteCodec.encode(encrypData);
					Option.putString(CLIENTS_KEY, save).commit();
				}
			}

			WnsClientLog.i(TAG, "saveClients client size=" + clients.size() + ", save str len=" + builder.length());
		}
	}

	public int auth(WnsLoginService.OauthType loginType, IWnsCallback.WnsLoginCallback authCallback,
			WnsLoginService.IBizFunction decorator) {
		// Only WECHAT_OAUTH and QQ_OAUTH reach a helper. Any other type returns -1 without calling
		// the callback.
		switch (loginType) {
		case WECHAT_OAUTH:
			return WeChatOAuthHelper.getInstance().auth(authCallback, decorator);
		case QQ_OAUTH:
			return QQOAuthHelper.getInstance().auth(authCallback, decorator);
		default:
			break;
		}
		return -1;
	}

	public void clear() {
		synchronized (clients) {
			clients.clear();
			// The map is empty here, so saveClients removes the stored option.
			saveClients();
		}
	}

	/**
	 * Drops the entry keyed by key, then every entry whose open id or uid equals key, which also
	 * clears cached aliases. A null or empty key is ignored, and nothing is persisted here.
	 */
	public void remove(String key) {
		if ((null == key) || (key.length() == 0)) {
			return;
		}
		synchronized (clients) {
			clients.remove(key);
			Iterator it = clients.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				OAuthInfo info = (OAuthInfo) entry.getValue();
				if (key.equals(info.getOpenId()) || key.equals(info.getUid())) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Removes the given uid and both the client's open id and uid from all entries before storing
	 * the client under uid. This leaves no stale alias pointing to an older record. The nested
	 * locks on clients are re-entrant.
	 */
	public void addClient(String uid, OAuthInfo client) {
		synchronized (clients) {
			remove(uid);
			removeClientInfo(client);
			clients.put(uid, client);
			WnsClientLog.i(TAG, "saveClients client=" + client.toSimpleString());
			saveClients();
		}
	}

	private void removeClientInfo(OAuthInfo clientInfo) {
		if (null == clientInfo) {
			return;
		}
		remove(clientInfo.getOpenId());
		remove(clientInfo.getUid());
	}

	/**
	 * 获取用户ID
	 * 
	 * @param source
	 *            - 如果用微信登录方式则传OpenId
	 * @return 用户ID
	 */
	public String getUid(String source) {
		OAuthInfo client = findClient(source);
		if (null != client) {
			return client.getUid();
		}
		return null;
	}

	public String getOpenid(String source) {
		OAuthInfo info = findClient(source);
		if (null != info) {
			return info.openId;
		}
		return null;
	}

	public WnsLoginService.OauthType getLoginType(String source) {
		OAuthInfo info = findClient(source);
		if (null != info) {
			return info.loginType;
		}
		return null;
	}

	public OAuthToken getToken(String source) {
		OAuthInfo info = findClient(source);
		if (null != info) {
			return info.getRefToken();
		}
		return null;
	}

	/**
	 * Returns "" when the source has no client or token.
	 */
	public String getTokenStr(String source) {
		OAuthToken token = getToken(source);
		if (null == token) {
			return "";
		}
		return token.token;
	}

	/**
	 * An unknown source counts as having no available token.
	 */
	public boolean isTokenAvailable(String source) {
		OAuthToken token = getToken(source);
		if (null == token) {
			return false;
		}
		return (!token.isExpired());
	}

	/**
	 * Tries a direct key hit first, then scans for a matching open id or uid and caches any match
	 * under source. For example, a client stored as "u1" with open id "o1" is found by scanning on
	 * the first findClient("o1"); the call also adds "o1" as a key, so the next lookup hits
	 * directly.
	 */
	private OAuthInfo findClient(String source) {
		if (null == source) {
			return null;
		}
		synchronized (clients) {
			OAuthInfo client = (OAuthInfo) clients.get(source);
			if (null == client) {
				OAuthInfo mainClient = null;
				Set<Map.Entry<String, OAuthInfo>> clientInfos = clients.entrySet();
				for (Map.Entry<String, OAuthInfo> mapEntry : clientInfos) {
					if (source.equals(mapEntry.getValue().getOpenId()) || source.equals(mapEntry.getValue().getUid())) {
						mainClient = mapEntry.getValue();
						break;
					}
				}
				if (null != mainClient) {
					clients.put(source, mainClient);
					client = mainClient;
				}
			}
			return client;
		}
	}

	public byte[] getQmfTokenInfo(String source) {
		String token = "";
		String openId = "";
		// An unknown source maps to TokenType.EMPTY with an empty token and no openId entry.
		WnsLoginService.OauthType oauthType = getLoginType(source);
		TokenType tokenType;
		Map<Integer, byte[]> ex = new HashMap<Integer, byte[]>();
		if (null == oauthType) {
			tokenType = TokenType.EMPTY;
		} else {
			switch (oauthType) {
			case WECHAT_OAUTH:
				tokenType = TokenType.REFRESHTOKEN_WECHAT;
				break;
			case QQ_OAUTH:
				tokenType = TokenType.REFRESHTOKEN_QQ;
				break;
			default:
				tokenType = TokenType.EMPTY;
				break;
			}
		}

		// Only a known client adds its token and the open-id entry. A null open id is stored as an
		// empty byte array.
		OAuthInfo client = findClient(source);
		if (null != client) {
			token = client.getRefToken().token;
			openId = client.openId;
			ex.put(TokenMapKey.TOKEN_MAP_OPENID_KEY.value(), openId == null ? new byte[0] : openId.getBytes());
		}
		// The login type is sent as the decimal text of the token type's value.
		ex.put(TokenMapKey.TOKEN_MAP_LOGIN_TYPE_KEY.value(), String.valueOf(tokenType.value()).getBytes());
		try {
			return WupCodec.encode(new QmfTokenInfo(tokenType.value(), token == null ? new byte[0] : token
					.getBytes("UTF-8"), ex));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
