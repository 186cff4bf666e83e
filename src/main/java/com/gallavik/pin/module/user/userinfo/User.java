/*
 * Holds a user's profile and sign-in fields and makes them Parcelable so they can travel between
 * Android components. Gender is 1 for male or 2 for female, checked by isValidGender. getDesc
 * substitutes a localized placeholder when the description is empty. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them, and CREATOR connects the two.
 */
package com.gallavik.pin.module.user.userinfo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.draratro.android.app.AppContext;
import com.gallavik.pin.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class User implements Parcelable {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Gender {
        int MALE = 1;
        int FEMALE = 2;
    }

    public String getDesc() {
        // A null or empty desc yields the string resource. Otherwise, every backslash directly
        // followed by a line break is dropped, leaving just the line break.
        return TextUtils.isEmpty(desc) ? AppContext.getContext().getString(R.string.user_desc_null) : desc.replace("\\\n", "\n");
    }

    public int gender;
    public long userId;
    public String nickName;
    public String desc;
    public String avatarAudit;
    public String avatarUrl;
    public String avatarUrlLarge;
    public String session;
    public String phoneNum;
    public String verifyCode;

    public boolean isValidGender() {
        return isValidGender(gender);
    }

    /**
     * Any other value, including the default 0, counts as invalid.
     */
    public static boolean isValidGender(int gender) {
        return gender == Gender.MALE || gender == Gender.FEMALE;
    }

    @Override
    public String toString() {
        // Leaves out avatarUrlLarge, phoneNum and verifyCode.
        return "User{" + "gender=" + gender
                + ", userId=" + userId
                + ", nickName='" + nickName + '\''
                + ", desc='" + desc + '\''
                + ", avatarAudit='" + avatarAudit + '\''
                + ", avatarUrl='" + avatarUrl + '\''
                + ", session='" + session + '\'' + '}';
    }

    public User() {
    }

    /**
     * Read order must match writeToParcel exactly; a new field has to be added at the same
     * position in both places, or every later field will read the wrong data.
     */
    protected User(Parcel in) {
        this.gender = in.readInt();
        this.userId = in.readLong();
        this.nickName = in.readString();
        this.desc = in.readString();
        this.avatarAudit = in.readString();
        this.avatarUrl = in.readString();
        this.avatarUrlLarge = in.readString();
        this.session = in.readString();
        this.phoneNum = in.readString();
        this.verifyCode = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.gender);
        dest.writeLong(this.userId);
        dest.writeString(this.nickName);
        dest.writeString(this.desc);
        dest.writeString(this.avatarAudit);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.avatarUrlLarge);
        dest.writeString(this.session);
        dest.writeString(this.phoneNum);
        dest.writeString(this.verifyCode);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
