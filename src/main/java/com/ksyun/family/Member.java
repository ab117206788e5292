/*
 * Parcelable holder of a family member's id, appellation, role and phone, passed between screens
 * as the extra_member extra.
 */
package com.ksyun.family;

import android.os.Parcel;
import android.os.Parcelable;

public class Member implements Parcelable {
    private int id;
    private String appellation;
    private int role;
    private String phone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAppellation(String appellation) {
        this.appellation = appellation;
    }

    public String getAppellation() {
        return appellation;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as id, role, appellation, phone; reading from the parcel must follow the same
        // order, or values land in the wrong fields.
        dest.writeInt(this.id);
        dest.writeInt(this.role);
        dest.writeString(this.appellation);
        dest.writeString(this.phone);
    }

    public static final Parcelable.Creator CREATOR = new MemberCreator();
}
