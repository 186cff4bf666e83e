/*
 * Carries registration input for either a phone flow (phone number and verification code) or a
 * social flow (a SocialInfo), and the constructor used sets the type. The validity checks run the
 * phone and code through ValidationUtils, and for social registration they also require
 * SocialInfo.isDataMatch. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import com.weltezo.android.util.ValidationUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RegisterInfo implements Parcelable {

    /**
     * Defaults to PHONE; only the SocialInfo constructor switches it to SOCIAL.
     */
    public int type = Type.PHONE;

    public String phone;
    public String code;
    public SocialInfo socialInfo;

    public RegisterInfo(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }

    public RegisterInfo(SocialInfo socialInfo) {
        this.type = Type.SOCIAL;
        this.socialInfo = socialInfo;
    }

    //社交信息是否有效
    public boolean isSocialInfoValid() {
        // Any phone-type registration gives false, whatever socialInfo holds.
        if (Type.SOCIAL == type) {
            return socialInfo != null && socialInfo.isDataMatch();
        }

        return false;
    }

    public boolean isPhoneAndVerifyCodeValid() {
        boolean phoneCodeValid;
        // Social registration still needs a valid phone and code on top of matching social data;
        // phone registration needs only the phone and code.
        if (Type.SOCIAL == type) {
            phoneCodeValid = socialInfo != null && socialInfo.isDataMatch()
                    && ValidationUtils.isPhoneNumber(phone) && ValidationUtils.isVerificationCode(code);
        } else {
            phoneCodeValid = ValidationUtils.isPhoneNumber(phone) && ValidationUtils.isVerificationCode(code);
        }
        return phoneCodeValid;
    }

    public boolean isBirthdayAndGenderValid() {
        // Gives the same result as isPhoneAndVerifyCodeValid; no birthday or gender value is
        // examined.
        return isPhoneAndVerifyCodeValid();
    }

    @Override
    public String toString() {
        return "RegisterInfo{" +
                "phone='" + phone + '\'' +
                ", code='" + code + '\'' +
                ", socialInfo=" + socialInfo +
                ", type=" + type +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.phone);
        dest.writeString(this.code);
        // A null socialInfo is written as null and read back as null.
        dest.writeParcelable(this.socialInfo, flags);
        // type is written last, so the Parcel constructor reads it last as well.
        dest.writeInt(this.type);
    }

    protected RegisterInfo(Parcel in) {
        this.phone = in.readString();
        this.code = in.readString();
        this.socialInfo = in.readParcelable(SocialInfo.class.getClassLoader());
        this.type = in.readInt();
    }

    public static final Creator<RegisterInfo> CREATOR = new Creator<RegisterInfo>() {
        @Override
        public RegisterInfo createFromParcel(Parcel source) {
            return new RegisterInfo(source);
        }

        @Override
        public RegisterInfo[] newArray(int size) {
            return new RegisterInfo[size];
        }
    };

    @IntDef({Type.SOCIAL, Type.PHONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int SOCIAL = 1;

        int PHONE = 2;
    }
}
