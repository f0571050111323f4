/*
 * Holds a set of login ticket and key byte arrays plus an int of flags, and carries them between
 * processes as a Parcelable. A Parcel has no field names, so writeToParcel and readFromParcel must
 * walk the fields in exactly the same order. CREATOR builds an empty ticket and fills it through
 * readFromParcel. Setters and getters store and return the caller's array references directly, so
 * an array changed after being set or got also changes the ticket.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.base.util.ParcelUtil;

/**
 * 保存A2通行证票据.
 *
 */
public final class A2Ticket implements Parcelable{
    private byte[] a2;
    private byte[] d2;
    private byte[] tgtgtKey;
    private byte[] wtSessionKey;
    private byte[] wtSessionTicket;
    private byte[] d2Key;
    private byte[] a1Key;
    private int    flags;
    private byte[] noPicSig;
    private byte[] serverKey;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the write order, which differs from the declaration order: noPicSig and serverKey
     * come right after wtSessionTicket, before d2Key and a1Key. Moving a line here without the
     * matching line in writeToParcel puts the wrong bytes into every later field.
     */
    public void readFromParcel(Parcel in) {
        this.setA2(ParcelUtil.readByteArray(in));
        this.setD2(ParcelUtil.readByteArray(in));
        this.setTgtgtKey(ParcelUtil.readByteArray(in));
        this.setWtSessionKey(ParcelUtil.readByteArray(in));
        this.setWtSessionTicket(ParcelUtil.readByteArray(in));
        this.setNoPicSig(ParcelUtil.readByteArray(in));
        this.setServerKey(ParcelUtil.readByteArray(in));
        this.setD2Key(ParcelUtil.readByteArray(in));
        this.setA1Key(ParcelUtil.readByteArray(in));
        // The flags int is the last value in the stream, so it is read only after all nine arrays.
        this.setFlags(in.readInt());
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeByteArray(dest, this.getA2());
        ParcelUtil.writeByteArray(dest, this.getD2());
        ParcelUtil.writeByteArray(dest, this.getTgtgtKey());
        ParcelUtil.writeByteArray(dest, this.getWtSessionKey());
        ParcelUtil.writeByteArray(dest, this.getWtSessionTicket());
        ParcelUtil.writeByteArray(dest, this.getNoPicSig());
        ParcelUtil.writeByteArray(dest, this.getServerKey());
        ParcelUtil.writeByteArray(dest, this.getD2Key());
        ParcelUtil.writeByteArray(dest, this.getA1Key());
        // The 'this.' is needed because the flags parameter shadows the field. That parameter is
        // Parcelable's write-options argument and is not written.
        dest.writeInt(this.flags);
    }
    public static final Parcelable.Creator<A2Ticket> CREATOR =
        new Parcelable.Creator<A2Ticket>(){
            @Override
            public A2Ticket createFromParcel(Parcel in) {
                A2Ticket ticket = new A2Ticket();
                ticket.readFromParcel(in);
                return ticket;
            }
            @Override
            public A2Ticket[] newArray(int size) {
                return new A2Ticket[size];
            }
        };

    /**
     * 获取A2票据
     */
    public byte[] getA2() {
        return a2;
    }
    /**
     * 设置A2票据
     */
    public void setA2(byte[] a2) {
        this.a2 = a2;
    }
    /**
     * 获取D2Key
     */
    public byte[] getD2Key() {
        return d2Key;
    }
    /**
     * 设置D2Key
     */
    public void setD2Key(byte[] key) {
        this.d2Key = key;
    }
    /**
     * 获取A1Key
     */
    public byte[] getA1Key() {
        return a1Key;
    }
    /**
     * 设置A1Key
     */
    public void setA1Key(byte[] key) {
        this.a1Key = key;
    }
    /**
     * 获取D2
     */
    public byte[] getD2() {
        return d2;
    }
    /**
     * 设置D2
     */
    public void setD2(byte[] d2) {
        this.d2 = d2;
    }
    /**
     * 获取TgtgtKey
     */
    public byte[] getTgtgtKey() {
        return tgtgtKey;
    }
    /**
     * 设置TgtgtKey
     */
    public void setTgtgtKey(byte[] tgtgtKey) {
        this.tgtgtKey = tgtgtKey;
    }
    /**
     * 获取wtSessionKey
     */
    public byte[] getWtSessionKey() {
        return wtSessionKey;
    }
    /**
     * 设置wtSessionKey
     */
    public void setWtSessionKey(byte[] wtSessionKey) {
        this.wtSessionKey = wtSessionKey;
    }
    /**
     * 获取wtSessionTicket
     */
    public byte[] getWtSessionTicket() {
        return wtSessionTicket;
    }
    /**
     * 设置wtSessionTicket
     */
    public void setWtSessionTicket(byte[] wtSessionTicket) {
        this.wtSessionTicket = wtSessionTicket;
    }
    /**
     * 设置标志位
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }
    /**
     * 获取NoPicSig
     */
    public byte[] getNoPicSig() {
        return noPicSig;
    }
    /**
     * 设置NoPicSig
     */
    public void setNoPicSig(byte[] noPicSig) {
        this.noPicSig = noPicSig;
    }
    /**
     * 获取服务器Key
     */
    public byte[] getServerKey() {
        return serverKey;
    }
    /**
     * 设置服务器Key
     */
    public void setServerKey(byte[] serverKey) {
        this.serverKey = serverKey;
    }
}
