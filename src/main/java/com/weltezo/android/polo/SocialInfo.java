/*
 * Holds the result of a third-party login: the provider type, open id and access token, plus an
 * optional nickname and avatar. isDataMatch is true only when both the open id and the access
 * token are non-empty, and RegisterInfo relies on it to accept social registration. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SocialInfo implements Parcelable {
    public int openType;
    public String openId;
    public String accessToken;

    public String nickname;
    public String avatar;

    /**
     * nickname and avatar stay null until they are assigned.
     */
    public SocialInfo(int openType, String openId, String accessToken) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.openType = openType;
    }

    @Override
    public String toString() {
        return "SocialInfo{" +
                "openType=" + openType +
                ", openId='" + openId + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", nickname='" + nickname + '\'' +
                ", avatar='" + avatar + '\'' +
                '}';
    }

    public boolean isDataMatch() {
        // A null or empty value in either field makes the data unusable.
        return !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write has a matching read in the same position in the Parcel constructor.
        dest.writeInt(this.openType);
        dest.writeString(this.openId);
        dest.writeString(this.accessToken);
        dest.writeString(this.nickname);
        dest.writeString(this.avatar);
    }

    protected SocialInfo(Parcel in) {
        this.openType = in.readInt();
        this.openId = in.readString();
        this.accessToken = in.readString();
        this.nickname = in.readString();
        this.avatar = in.readString();
    }

    public static final Creator<SocialInfo> CREATOR = new Creator<SocialInfo>() {
        @Override
        public SocialInfo createFromParcel(Parcel source) {
            return new SocialInfo(source);
        }

        @Override
        public SocialInfo[] newArray(int size) {
            return new SocialInfo[size];
        }
    };

    /**
     * Values meant for openType: 1 for WeChat, 2 for QQ, 3 for Weibo.
     */
    @IntDef({Type.WECHAT, Type.WEIBO, Type.QQ})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int WECHAT = 1;
        int QQ = 2;
        int WEIBO = 3;
    }
}
