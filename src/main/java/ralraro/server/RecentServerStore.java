/*
 * Persists server records across runs. save serializes a record, encodes the bytes as text and
 * commits them to Option under a key made from a fixed prefix and the network key; load reverses
 * the steps. A failure on either side is logged and becomes null or false instead of an exception.
 */
package ralraro.server;

import com.tencent.base.util.SerializeUtil;
import com.tencent.wns.client.data.Option;

import ralraro.buffer.ByteCodec;
import ralraro.log.Log2;

/**
 * Keeps one RecentServerRecord per network key in Option, serialized and text-encoded.
 */
public class RecentServerStore {
    private static final String TAG = "RecentServerStore";
    private static final String KEY_PREFIX = "WnsRecentServer_";

    /**
     * Null when nothing is stored under the key or the stored value cannot be read.
     */
    public RecentServerRecord load(String networkKey) {
        // Example: the network key "wifi_1" is stored under "WnsRecentServer_wifi_1".
        String str = Option.getString(KEY_PREFIX + networkKey, null);
        if (str == null || str.length() == 0) {
            return null;
        }
        try {
            byte[] buf = ByteCodec.decode(str);
            if (buf == null) {
                return null;
            }
            // A stored value of another type throws ClassCastException here, which is caught below
            // and counts as a failed load.
            return (RecentServerRecord) SerializeUtil.deserialize(buf);
        } catch (Exception e) {
            Log2.warn(TAG, "load " + networkKey + " fail", e);
        }
        return null;
    }

    public boolean save(String networkKey, RecentServerRecord record) {
        try {
            byte[] buf = SerializeUtil.serialize(record);
            if (buf == null) {
                return false;
            }
            // True only when the encoded record was committed.
            return Option.putString(KEY_PREFIX + networkKey, ByteCodec.encode(buf)).commit();
        } catch (Exception e) {
            Log2.warn(TAG, "save " + networkKey + " fail", e);
        }
        return false;
    }
}
