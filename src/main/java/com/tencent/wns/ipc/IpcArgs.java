/*
 * Wraps an Android Bundle as typed arguments and results that travel across the IPC boundary, each
 * nested subclass reading and writing its own fixed string keys in the shared protected args
 * bundle. A receiver rebuilds an object by passing a received Bundle to the Bundle constructor,
 * which sets the class loader and copies every entry. A sender fills an instance through setters
 * and ships getBundle(). Getters fall back to Bundle defaults when a key is missing: 0, false or
 * null. WnsErrorResult adds the error fields that the result types share and expose through
 * IWnsResult interfaces.
 */
package com.tencent.wns.ipc;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class IpcArgs {

    /**
     * Backing store for every field, reached directly by subclasses; getBundle hands out this same
     * instance rather than a copy, so later writes show up in a bundle already given out.
     */
    protected Bundle args;

    public IpcArgs() {
        // The bundle carries this class's loader so entries of app-defined types can be
        // unmarshalled when it is read.
        args = new Bundle(getClass().getClassLoader());
    }

    public IpcArgs(Bundle bundle) {
        // Creates the empty args first, so the received entries are copied over an existing
        // bundle.
        this();

        // The loader is set on the incoming bundle before putAll, since copying its entries
        // unparcels them and app-defined classes need this loader to resolve.
        bundle.setClassLoader(getClass().getClassLoader());
        mergeBundle(bundle);
    }

    public void mergeBundle(Bundle bundle) {
        // putAll overwrites keys already present, so entries in the merged bundle win over earlier
        // values; unlike mergeExtras, no class loader is set here.
        args.putAll(bundle);
    }

    public Bundle getBundle() {
        return args;
    }

    public void setSeqNo(int seqNo) {
        args.putInt("seqNo", seqNo);
    }

    public int getSeqNo() {
        // Returns 0 when no sequence number was set.
        return args.getInt("seqNo");
    }

    @Override
    public String toString() {

        return getClass().getSimpleName() + "." + args.toString();
    }

    public static final class GenericArgs extends IpcArgs {

        public GenericArgs() {
        }

        public GenericArgs(Bundle bundle) {
            super(bundle);
        }

    }

    public static final class DefaultArgs extends IpcArgs {

        public DefaultArgs() {
        }

        public DefaultArgs(Bundle bundle) {
            super(bundle);
        }
    }

    /**
     * Has only the implicit no-argument constructor, so it cannot be built from a received bundle.
     */
    public static final class EmptyArgs extends IpcArgs {

    }

    /**
     * Holds the error fields shared by the result types, under the IWnsResult names (getWnsCode,
     * getErrMsg and so on) that the subclasses implement.
     */
    public static class WnsErrorResult extends IpcArgs {

        public WnsErrorResult() {
        }

        public WnsErrorResult(Bundle bundle) {
            super(bundle);
        }

        public void mergeExtras(Bundle bundle) {
            // Sets this class's loader before merging, as the Bundle constructor does, so an
            // extras bundle can be added to a result that already exists.
            bundle.setClassLoader(getClass().getClassLoader());
            mergeBundle(bundle);
        }

        public String getErrMsg() {
            return args.getString("errMsg");
        }

        public void setErrMsg(String errMsg) {
            args.putString("errMsg", errMsg);
        }

        public int getWnsCode() {
            // The main code is never stored; it is derived from the sub code on each call through
            // WnsError.convertToMainErrorCode, so it follows whatever setWnsSubCode last wrote.
            return WnsError.convertToMainErrorCode(getWnsSubCode());
        }

        public int getWnsSubCode() {
            // The sub code lives under the key "wnsCode" and reads as 0 when absent.
            return args.getInt("wnsCode");
        }

        public void setWnsSubCode(int code) {
            args.putInt("wnsCode", code);
        }

        public int getBizCode() {
            return args.getInt("bizCode");
        }

        public void setBizCode(int code) {
            args.putInt("bizCode", code);
        }

        @Override
        public String toString() {

            // Goes through getWnsCode, so the main code shown is the converted value, not a stored
            // one.
            return "WnsCode=" + getWnsCode() + ", wnsSubCode=" + getWnsSubCode() + ", bizCode=" +
                    getBizCode() + ", errMsg=" + getErrMsg();
        }

    }

    public static final class ControlArgs extends IpcArgs {

        public ControlArgs() {
        }

        public ControlArgs(Bundle bundle) {
            super(bundle);
        }

    }

    public static final class LoginArgs extends IpcArgs {

        public LoginArgs() {

        }

        public LoginArgs(Bundle bundle) {
            super(bundle);
        }

        /**
         * The implicit super() call builds the empty bundle before the four setters fill it.
         */
        public LoginArgs(long uin, String nameAccount, boolean tellServer, boolean exceptMode) {
            setUin(uin);
            setNameAccount(nameAccount);
            setTellServer(tellServer);
            setExceptMode(exceptMode);
        }

        public void setUin(long uin) {
            args.putLong("uin", uin);
        }

        public void setNameAccount(String nameAccount) {
            args.putString("nameAccount", nameAccount);
        }

        public boolean isTellServer() {
            return args.getBoolean("tellServer");
        }

        public void setTellServer(boolean tellServer) {
            args.putBoolean("tellServer", tellServer);
        }

        public void setExceptMode(boolean mode) {
            args.putBoolean("exceptMode", mode);
        }
    }

    public static final class LoginTypeArgs extends IpcArgs {

        public LoginTypeArgs() {

        }

        public LoginTypeArgs(Bundle bundle) {
            super(bundle);
        }

        public int getLoginType() {
            // Only read here; the "login.type" entry has to be present in the incoming bundle,
            // otherwise 0 is returned.
            return args.getInt("login.type");
        }
    }

    public static final class BindArgs extends IpcArgs {

        public BindArgs() {

        }

        public BindArgs(Bundle bundle) {
            super(bundle);
        }

        public boolean isBind() {
            return args.getBoolean("bind");
        }

        public void setBind(boolean bind) {
            args.putBoolean("bind", bind);
        }

        public void setUid(String uid) {
            args.putString("uid", uid);
        }

        public String getUid() {
            return args.getString("uid");
        }

    }

    public static final class PushArgs extends IpcArgs {

        public PushArgs() {

        }

        public PushArgs(Bundle bundle) {
            super(bundle);
        }

        public boolean isPushEnable() {
            return args.getBoolean("push_enable");
        }

        public void setPushEnable(boolean enable) {
            args.putBoolean("push_enable", enable);
        }

        public void setXiaomiId(String id) {
            args.putString("xiaomiID", id);
        }

        public String getXiaomiId() {
            return args.getString("xiaomiID");
        }

        public String getHuaweiToken() {
            // No setter for this key exists in the class, so the token can only arrive in a
            // received bundle.
            return args.getString("huaweiToken");
        }

    }

    /**
     * Describes one transfer request; many fields have getters only and must come from a bundle
     * passed to the Bundle constructor, while setters cover command, timeout, payload, uid, token
     * and HTTP type.
     */
    public static final class TransferArgs extends IpcArgs {

        public TransferArgs() {
        }

        public TransferArgs(Bundle bundle) {
            super(bundle);
        }

        public long getAccountUin() {
            return args.getLong("accountUin");
        }

        public String getCommand() {
            return args.getString("command");
        }

        public void setCommand(String command) {
            args.putString("command", command);
        }

        public boolean isNeedCompress() {
            return args.getBoolean("needCompress");
        }

        public int getTimeout() {
            return args.getInt("timeout");
        }

        public void setTimeout(int timeout) {
            args.putInt("timeout", timeout);
        }

        public int getRetryFlag() {
            return args.getInt("retryFlag");
        }

        public int getRetryCount() {
            return args.getInt("retryCount");
        }

        public long getRetryPkgId() {
            return args.getLong("retryPkgId");
        }

        public boolean isTlvFlag() {
            return args.getBoolean("tlvFlag");
        }

        public byte[] getBusiData() {
            return args.getByteArray("busiData");
        }

        public void setBusiData(byte[] buff) {
            args.putByteArray("busiData", buff);
        }

        public byte getPriority() {
            // A missing priority reads as byte 0.
            return args.getByte("priority");
        }

        public void setUid(String uid) {
            args.putString("uid", uid);
        }

        public byte[] getToken() {
            return args.getByteArray("token");
        }

        public void setToken(byte[] token) {
            args.putByteArray("token", token);
        }

        public int getHttpType() {
            return args.getInt("httpType");
        }

        public void setHttpType(int httpType) {
            args.putInt("httpType", httpType);
        }

        @Override
        public String toString() {
            // Prints only whether a payload is present, never its bytes, and leaves out uid, token
            // and httpType.
            return "TransferArgs [uin=" + getAccountUin() + ", command=" + getCommand()
                    + ", needCompress=" + isNeedCompress() + ", timeout=" + getTimeout()
                    + ", retryFlag=" + getRetryFlag() + ", retryCount=" + getRetryCount()
                    + ", retryPkgId=" + getRetryPkgId() + ", isTlv=" + isTlvFlag() + ",priority="
                    + getPriority() + ", bizData=" + (getBusiData() != null) + "]";
        }
    }

    /**
     * Reply to a transfer: the shared error fields from WnsErrorResult plus the payload and two
     * flags.
     */
    public static final class TransferResult extends WnsErrorResult implements IWnsResult.IWnsTransferResult {

        public TransferResult() {
        }

        public TransferResult(Bundle bundle) {
            super(bundle);
        }


        @Override
        public byte[] getBusiBuffer() {
            // The interface method and getBizBuffer read the same "bizBuffer" entry.
            return getBizBuffer();
        }

        public byte[] getBizBuffer() {
            return args.getByteArray("bizBuffer");
        }

        public void setBizBuffer(byte[] buff) {
            args.putByteArray("bizBuffer", buff);
        }

        public boolean isTlv() {
            // Uses the key "tlv", not the "tlvFlag" key that TransferArgs reads, so the two flags
            // are separate entries.
            return args.getBoolean("tlv");
        }

        public void setTlv(boolean isTlv) {
            args.putBoolean("tlv", isTlv);
        }

        public boolean isHasNext() {
            return args.getBoolean("hasNext");
        }

        public void setHasNext(boolean hasNext) {
            args.putBoolean("hasNext", hasNext);
        }

        @Override
        public String toString() {
            // A missing buffer is shown as length 0 instead of failing on null.
            return "TransferResult[" + super.toString() + ", bizBuff.len=" +
                    (getBizBuffer() == null ? 0 : getBizBuffer().length) + "]";
        }
    }

    public static final class ReportLogArgs extends IpcArgs {

        public ReportLogArgs() {
        }

        public ReportLogArgs(Bundle bundle) {
            super(bundle);
        }

        public long getAccountUin() {
            return args.getLong("accountUin");
        }

        public String getTitle() {
            return args.getString("title");
        }

        public String getContent() {
            return args.getString("content");
        }

        public long getStartTime() {
            return args.getLong("starttime");
        }

        public void setStartTime(long startTime) {
            args.putLong("starttime", startTime);
        }

        public long getEndTime() {
            return args.getLong("endtime");
        }

        public void setEndTime(long endtime) {
            args.putLong("endtime", endtime);
        }

        public String getUid() {
            return args.getString("uid");
        }

        public String getCategory() {
            return args.getString("category");
        }

        public String getInfo() {
            return args.getString("info");
        }

        /**
         * Bundles have no map type for this, so the map is stored as two parallel string lists
         * where index i of each list forms one pair. Keys and values are cast to String, so an
         * entry of any other type throws ClassCastException.
         */
        public void setExternMap(HashMap map) {
            // A null or empty map leaves any lists stored earlier untouched.
            if (map == null || map.isEmpty()) {
                return;
            }

            ArrayList<String> keyList = new ArrayList<String>();
            ArrayList<String> valueList = new ArrayList<String>();

            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();
                // Pairs with an empty or null key or value are dropped; for {"a":"1","b":""} only
                // a=1 is kept.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    keyList.add(key);
                    valueList.add(value);
                }
            }

            // If every pair was dropped nothing is written, so earlier lists again stay in place.
            if (!keyList.isEmpty() && keyList.size() == valueList.size()) {
                args.putStringArrayList("externMapKey", keyList);
                args.putStringArrayList("externMapValue", valueList);
            }
        }

        /**
         * Rebuilds the map from the two parallel lists; the result is never null, and is empty
         * when either list is missing or their lengths differ.
         */
        public HashMap getExternMap() {
            HashMap map = new HashMap();
            ArrayList<String> keyList = args.getStringArrayList("externMapKey");
            ArrayList<String> valueList = args.getStringArrayList("externMapValue");

            if (keyList != null && valueList != null && keyList.size() == valueList.size()) {
                for (int i = 0; i < keyList.size(); ++i) {
                    // If the same key appears twice in the lists, the later value replaces the
                    // earlier one.
                    map.put(keyList.get(i), valueList.get(i));
                }
            }
            return map;
        }

        @Override
        public String toString() {
            // Leaves out uid, category, info and the extern map.
            return "ReportLogArgs [uin=" + getAccountUin() + ", title=" + getTitle() +
                    ", content=" + getContent() + ", starttime=" + getStartTime() +
                    ", endtime=" + getEndTime() + "]";
        }
    }

    /**
     * Has no Bundle constructor, so it is only filled through its setters and sent.
     */
    public static final class ResultArgs extends IpcArgs {

        public void setResultCode(int resultCode) {
            args.putInt("resultCode", resultCode);
        }

        /**
         * Stores the message as bytes under "errMsg", the same key WnsErrorResult holds as a
         * String.
         */
        public void setErrMsgBytes(byte[] errMsg) {
            args.putByteArray("errMsg", errMsg);
        }
    }

    /**
     * One result type serves both bind and unbind; it adds no fields to WnsErrorResult.
     */
    public static final class BindResult extends WnsErrorResult implements IWnsResult.IWnsBindResult, IWnsResult.IWnsUnbindResult {

        @Override
        public String toString() {

            return getClass().getSimpleName() + "[" + super.toString() + "]";
        }
    }

    public static final class RegPushResult extends WnsErrorResult implements IWnsResult.IWnsRegPushResult {

        public long getWid() {
            // Reads 0 when no "wid" entry was received.
            return args.getLong("wid");
        }

        @Override
        public long getWnsId() {
            // The interface's getWnsId is served from the "wid" entry.
            return getWid();
        }

        @Override
        public String toString() {

            return getClass().getSimpleName() + "[" + super.toString() + ", wid=" + getWid() + "]";
        }
    }
}
