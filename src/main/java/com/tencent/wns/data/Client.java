/*
 * Describes one client connection: a numeric id, uin, device identifiers, connect type, protocol
 * version, an enabled switch and a DNS choice. The state can be saved as a ';'-separated string by
 * toString and restored by loadFromString, or sent through a Parcel. Both restore paths put the
 * stored id over the one handed out by the shared counter. Equality and hashing depend on uin
 * alone. Setting the DNS choice also writes it to the WNS shared preferences, so each full load
 * from a string or a Parcel writes preferences.
 */
package com.tencent.wns.data;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import ralraro.buffer.ByteCodec;

import com.tencent.base.Global;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public final class Client
implements Parcelable, Serializable {
    private int clientId;
    private int uin = 0;
    private String deviceId = "N/A";
    private String imei = "N/A";
    private String imsi = "N/A";
    private boolean enabled = false;
    private int whichDns = 0;

    private DataConstants.ConnectType connectType = DataConstants.ConnectType.SIMPLE;
    /**
     * Shared by all instances in the process. Each constructor call takes the next value, starting
     * at 1, even when a later load replaces the id.
     */
    private static AtomicInteger idCounter = new AtomicInteger();
    private int protocolVersion = 2;

    public Client() {
        this.clientId = idCounter.incrementAndGet();
    }

    public Client(String fieldValues) {
        this.clientId = idCounter.incrementAndGet();
        this.loadFromString(fieldValues);
    }

    public void loadFromString(String fieldValues) {
        String[] fields = fieldValues.split(";");
        // With fewer than nine fields the object is left as constructed. toString ends with ';',
        // which split drops, so its output yields exactly nine fields. For example,
        // "3;100;dev;im;is;1;2;1;0;" gives id 3, uin 100, connect type IM, protocol 2, enabled
        // true and DNS choice 0.
        if ( (fields == null) || (fields.length < 9) ) { return; }
        this.clientId = ByteCodec.parseInt(fields[0], -1);
        this.setUin(ByteCodec.parseInt(fields[1], 0));
        this.setDeviceId(fields[2]);
        this.setImei(fields[3]);
        this.setImsi(fields[4]);
        this.setConnectType(DataConstants.ConnectType.fromOrdinal(ByteCodec.parseInt(fields[5], 0)));
        this.setProtocolVersion(ByteCodec.parseInt(fields[6], -1));
        this.setEnabled(ByteCodec.parseInt(fields[7], 0) != 0);
        this.setWhichDns(ByteCodec.parseInt(fields[8], 0));
    }

    public int getUin() {
        return uin;
    }

    public DataConstants.ConnectType getConnectType() {
        return connectType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Hash and equals both use only uin. Two clients with different ids but the same uin count as
     * equal, and changing uin while the object sits in a hash-based collection loses it there.
     */
    @Override
    public int hashCode() {
        return uin;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Client other = (Client) obj;
        if (uin != other.uin) {
            return false;
        }
        return true;
    }

    public void setUin(int uin) {
        this.uin = uin;
    }

    public void setConnectType(DataConstants.ConnectType connectType) {
        this.connectType = connectType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setProtocolVersion(int ver) {
        this.protocolVersion = ver;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setWhichDns(int dnsFlag) {
        this.whichDns = dnsFlag;
        // commit writes synchronously on the calling thread, and its result is ignored. The single
        // "whichDns" key is replaced on each call, so the last client to set it wins.
        SharedPreferences sharedPreferences = Global.getSharedPreferencesForWns();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("whichDns", whichDns);
        editor.commit();
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString()
    {
        return (new StringBuilder().
                append(clientId).append(";").
                append(uin).append(";").
                append(deviceId).append(";").
                append(imei).append(";").
                append(imsi).append(";").
                append(connectType.ordinal()).append(";").
                append(protocolVersion).append(";").
                append((enabled ? "1" : "0")).append(";").
                append(whichDns).append(";").
                toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel one for one. The connect type goes as its
        // ordinal, and enabled goes as one byte, 1 or 0.
        dest.writeInt(clientId);
        dest.writeInt(this.getUin());
        dest.writeString(this.getDeviceId());
        dest.writeString(imei);
        dest.writeString(imsi);
        connectType.writeToParcel(dest);
        dest.writeInt(protocolVersion);
        dest.writeByte((byte) (enabled ? 0x01 : 0x00));
        dest.writeInt(whichDns);
    }

    public void readFromParcel(Parcel src) {
        clientId = src.readInt();
        this.setUin(src.readInt());
        this.setDeviceId(src.readString());
        this.setImei(src.readString());
        this.setImsi(src.readString());
        this.setConnectType(DataConstants.ConnectType.readFromParcel(src));
        protocolVersion = src.readInt();
        this.setEnabled(src.readByte() != 0);
        this.setWhichDns(src.readInt());
    }

    public static final Parcelable.Creator<Client> CREATOR =
        new Parcelable.Creator<Client>() {
            @Override
            public Client createFromParcel(Parcel source) {
                // The no-argument constructor consumes a counter value, which readFromParcel then
                // replaces with the sender's id.
                Client client = new Client();
                client.readFromParcel(source);
                return client;
            }

            @Override
            public Client[] newArray(int size) {
                return new Client[size];
            }
    };
}
