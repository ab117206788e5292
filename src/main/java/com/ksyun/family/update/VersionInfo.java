/*
 * Carries one offered version through a Parcel, as the extra_version extra that UpdateService
 * reads. writeToParcel and createFromParcel must keep the same field order (changeLog,
 * downloadUrl, versionName, versionCode), or values land in the wrong fields.
 */
package com.ksyun.family.update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A version the server offers (request 90230). The change log is still Base64 here.
 */
public class VersionInfo implements Parcelable {
    public String changeLog;
    public String downloadUrl;
    public String versionName;
    public int versionCode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(changeLog);
        dest.writeString(downloadUrl);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
    }

    /**
     * Android finds this public static field by name to rebuild a VersionInfo from a Parcel.
     */
    public static final Parcelable.Creator<VersionInfo> CREATOR = new Parcelable.Creator<VersionInfo>() {
        @Override
        public VersionInfo createFromParcel(Parcel source) {
            VersionInfo version = new VersionInfo();
            version.changeLog = source.readString();
            version.downloadUrl = source.readString();
            version.versionName = source.readString();
            version.versionCode = source.readInt();
            return version;
        }

        @Override
        public VersionInfo[] newArray(int size) {
            return new VersionInfo[size];
        }
    };
}
