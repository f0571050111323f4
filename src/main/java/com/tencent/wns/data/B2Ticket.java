/*
 * Holds a second kind of ticket, made of an issue time, a signature key and a session key with
 * expire and refresh times, and carries it across processes as a Parcelable. The three-argument
 * constructor fills only the first three values and leaves expireTime and refreshTime at 0.
 * writeToParcel and readFromParcel use the same six-slot order, including a slot for an extra
 * array that this class never keeps.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.base.util.ParcelUtil;

/**
 * B2相关票据.
 *
 */
public final class B2Ticket implements Parcelable {
    private long issueTime;
    private byte[] sigKey;
    private byte[] sessionKey;
    private int expireTime;
    private int refreshTime;

    public B2Ticket() {
    }

    public B2Ticket(long issueTime, byte[] b2Key, byte[] bkSessionKey) {
        this.setIssueTime(issueTime);
        this.setSigKey(b2Key);
        this.setSessionKey(bkSessionKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel in) {
        this.setIssueTime(in.readLong());
        this.setSigKey(ParcelUtil.readByteArray(in));
        this.setSessionKey(ParcelUtil.readByteArray(in));
        this.setExtra(ParcelUtil.readByteArray(in));
        this.setExpireTime(in.readInt());
        this.setRefreshTime(in.readInt());
    }

    /**
     * Discards its argument and stores nothing, so getExtra returns null whatever was set or read
     * from a Parcel.
     */
    public void setExtra(byte[] extra) {
    }

    public byte[] getExtra() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.getIssueTime());
        ParcelUtil.writeByteArray(out, this.getSigKey());
        ParcelUtil.writeByteArray(out, this.getSessionKey());
        // The extra slot is still written so the stream keeps its six-value layout. readFromParcel
        // consumes the same slot, which keeps expireTime and refreshTime after it aligned.
        ParcelUtil.writeByteArray(out, this.getExtra());
        out.writeInt(this.getExpireTime());
        out.writeInt(this.getRefreshTime());
    }
    public static final Parcelable.Creator<B2Ticket> CREATOR =
        new Parcelable.Creator<B2Ticket>() {
            @Override
            public B2Ticket createFromParcel(Parcel in) {
                B2Ticket b = new B2Ticket();
                b.readFromParcel(in);
                return b;
            }
            @Override
            public B2Ticket[] newArray(int size) {
                return new B2Ticket[size];
            }
        };
    public long getIssueTime() {
        return issueTime;
    }
    public void setIssueTime(long issueTime) {
        this.issueTime = issueTime;
    }
    public byte[] getSigKey() {
        return sigKey;
    }
    public void setSigKey(byte[] b2Key) {
        this.sigKey = b2Key;
    }
    public byte[] getSessionKey() {
        return sessionKey;
    }
    public void setSessionKey(byte[] bkSessionKey) {
        this.sessionKey = bkSessionKey;
    }
    public int getExpireTime() {
        return expireTime;
    }
    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }
    public int getRefreshTime() {
        return refreshTime;
    }
    public void setRefreshTime(int refreshTime) {
        this.refreshTime = refreshTime;
    }
}
