/*
 * Builds URL query strings for report records that hold values in fixed slots indexed by integer
 * key, with a static table mapping each key to its parameter name. Records come from a bounded
 * free list through obtain and go back through recycle, which clears every slot, so a caller must
 * not keep using an instance after recycling it. toQueryString writes one record as name=value
 * pairs, while toMultiQueryString writes several records in column form: a key list, then numbered
 * row_column entries, then the record count.
 */
package ralraro.params;

import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

/**
 * 报表参数。
 */
public class RequestParams {

    /**
     * Indices without an entry, such as 22, make getKeyName return null.
     */
    private final static SparseArray KEY_NAMES = new SparseArray();

    static {
        KEY_NAMES.put(0, "apn");
        KEY_NAMES.put(1, "stime");
        KEY_NAMES.put(2, "appid");
        KEY_NAMES.put(3, "releaseversion");
        KEY_NAMES.put(4, "build");
        KEY_NAMES.put(5, "qua");
        KEY_NAMES.put(19, "runmode");
        KEY_NAMES.put(20, "cipuser");
        KEY_NAMES.put(21, "ldns");
        KEY_NAMES.put(6, "dtype");
        KEY_NAMES.put(7, "odetails");
        KEY_NAMES.put(8, "test");
        KEY_NAMES.put(9, "wid");
        KEY_NAMES.put(10, "commandid");
        KEY_NAMES.put(11, "wnscode");
        KEY_NAMES.put(12, "tmcost");
        KEY_NAMES.put(13, "reqsize");
        KEY_NAMES.put(14, "rspsize");
        KEY_NAMES.put(15, "serverip");
        KEY_NAMES.put(16, "port");
        KEY_NAMES.put(17, "detail");
        KEY_NAMES.put(18, "seq");
        KEY_NAMES.put(23, "usid");
        KEY_NAMES.put(24, "wid");
        KEY_NAMES.put(25, "bizcode");
        KEY_NAMES.put(26, "wnssubcode");
    }

    public static String getKeyName(int key) {
        return (String) KEY_NAMES.get(key);
    }

    /**
     * LOCK guards both sPool and sPoolSize; the pool is a stack linked through each instance's
     * next field.
     */
    private static final Object LOCK = new Object();
    private static RequestParams sPool;
    private static int sPoolSize = 0;
    private RequestParams next;
    /**
     * There is one slot per key index from 0 to 26, and toMultiQueryString relies on this length
     * of 27.
     */
    private Object[] values = new Object[27];

    /**
     * Pops the pool head under LOCK and clears its next link so the caller's object holds no
     * reference into the pool, or creates a new instance when the pool is empty.
     */
    public static RequestParams obtain() {

        synchronized (LOCK) {
            if (sPool != null) {
                RequestParams rp = sPool;
                sPool = rp.next;
                rp.next = null;
                sPoolSize--;
                return rp;
            }
        }
        return new RequestParams();
    }

    private RequestParams() {
    }

    /**
     * Out-of-range keys are ignored without error.
     */
    public void setValue(int key, Object value) {
        if (key < 0 || key >= values.length) {
            return;
        }
        values[key] = value;
    }

    /**
     * Returns the live array, so writes through it change this record.
     */
    public Object[] getValues() {
        return values;
    }

    public String getEncodedValue(int key) {
        if (key < 0 || key >= values.length) {
            return "";
        } else {
            return encode(values[key]);
        }
    }

    /**
     * Null becomes an empty string, and other values are UTF-8 form-encoded from toString, so "a
     * b&c" becomes "a+b%26c".
     */
    public static String encode(Object value) {
        try {
            if (value == null) {
                return "";
            } else {
                return URLEncoder.encode(value.toString(), "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            return value.toString();
        }
    }

    private void clearValues() {
        synchronized (this) {
            for (int i = 0; i < values.length; i++) {
                values[i] = null;
            }
        }
    }

    /**
     * Clearing comes first so pooled objects carry no stale values; once 100 instances are pooled,
     * the push is skipped and this one is simply dropped.
     */
    public void recycle() {
        clearValues();
        synchronized (LOCK) {
            if (sPoolSize < 100) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    /**
     * A null builder is replaced by a new one, and existing builder text is joined with '&'. Only
     * non-null slots are written, in ascending key order, so slot 2 set to "x" and slot 10 set to
     * 5 give "appid=x&commandid=5".
     */
    public static String toQueryString(StringBuilder sb, RequestParams rp) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        Object[] values = rp.getValues();
        for (int i = 0, cnt = values.length; i < cnt; i++) {

            Object value = values[i];
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(getKeyName(i)).append('=');
            sb.append(encode(value));
        }
        return sb.toString();
    }

    /**
     * Returns null for an empty list or when no record sets any key, and hands a single record to
     * toQueryString.
     */
    public static String toMultiQueryString(StringBuilder sb, List entries) {
        int count = entries.size();
        if (count < 1) {
            return null;
        }
        if (count == 1) {
            return toQueryString(sb, (RequestParams) entries.get(0));
        }
        if (sb == null) {
            sb = new StringBuilder();
        }
        // A key index is collected once if any record sets it, so the columns are the union of set
        // keys in ascending order.
        LinkedList keys = new LinkedList();
        for (int i = 0; i < 27; i++) {
            for (int j = 0; j < count; j++) {
                // 用任意一条记录判断即可。
                RequestParams rp = (RequestParams) entries.get(j);
                if (rp.getValues()[i] != null) {
                    keys.add(i);
                    break;
                }
            }
        }
        int keyCount = keys.size();
        if (keyCount < 1) {
            return null;
        }
        Integer[] keyArray = new Integer[keyCount];
        keys.toArray(keyArray);
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append("key=");
        for (int i = 0; i < keyCount - 1; i++) {
            sb.append(getKeyName(keyArray[i]));
            sb.append(',');
        }
        sb.append(getKeyName(keyArray[keyCount - 1]));
        // Columns are numbered from 1 by their position in the key list and rows from 1 by list
        // order, and a record lacking a key yields an empty value; two records using keys 2 and 10
        // give key=appid,commandid&1_1=..&2_1=..&1_2=..&2_2=..&count=2.
        for (int i = 0; i < keyCount; i++) {
            int k = keyArray[i];
            int k2 = i + 1;
            for (int j = 0; j < count; j++) {
                sb.append('&').append(j + 1).append('_').append(k2).append('=');
                RequestParams rp = (RequestParams) entries.get(j);
                sb.append(rp.getEncodedValue(k));
            }
        }

        sb.append("&count=").append(count);
        return sb.toString();
    }
}
