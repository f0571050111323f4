/*
 * Carries a user's nickName, headUrl, email, phone, uin, sessionToken and a vip flag across
 * processes as a Parcelable. In the code here, its fields are set only by readFromParcel.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoObj implements Parcelable {
    private String nickName;
    private String headUrl;
    private String email;
    private String phone;
    private String uin;
    private String sessionToken;
    private boolean vip;

    @Deprecated
    @Override
    public String toString() {
        // Joins the fields with '#' in a different order from the Parcel. A null field appears as
        // the text "null".
        return "" + nickName + "#"
                + this.headUrl + "#"
                + this.email + "#"
                + this.phone + "#"
                + this.uin + "#"
                + this.sessionToken + "#"
                + (vip ? "1" : "0");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order, with uin first and vip last, must match readFromParcel exactly.
        dest.writeString(this.uin);
        dest.writeString(this.email);
        dest.writeString(this.headUrl);
        dest.writeString(this.sessionToken);
        dest.writeString(this.nickName);
        dest.writeString(this.phone);
        dest.writeByte(vip ? (byte) 0x01 : (byte) 0x00);
    }

    public void readFromParcel(Parcel source) {
        this.uin = source.readString();
        this.email = source.readString();
        this.headUrl = source.readString();
        this.sessionToken = source.readString();
        this.nickName = source.readString();
        this.phone = source.readString();
        // Only a byte of exactly 1 reads as true. writeToParcel only ever writes 1 or 0.
        this.vip = source.readByte() == 0x01;
    }

    public static final Parcelable.Creator<UserInfoObj> CREATOR =
        new Parcelable.Creator<UserInfoObj>(){
        public UserInfoObj createFromParcel(Parcel in) {
            UserInfoObj uiObj = new UserInfoObj();
            uiObj.readFromParcel(in);
            return uiObj;
        }

        public UserInfoObj[] newArray(int size) {
            return new UserInfoObj[size];
        }
    };
}
