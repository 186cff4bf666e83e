/*
 * Carries everything one share needs, serves it to SocialManager through the IShareInfo accessors,
 * and travels between screens as a Parcelable. A share is either a link share (shareType 1) or an
 * image share (shareType 2) read from a local path. sharePlatform is filled in later, when the
 * user picks a target. The nested ExtraShareInfo holds a business id, string arguments and an
 * optional mini program path.
 */
package com.gallavik.pin.module.share;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.weltezo.android.manager.social.IShareInfo;
import com.weltezo.android.manager.social.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：分享信息
 */
public class ShareInfo implements Parcelable, IShareInfo {

    public int bizType;
    public int shareType;//1:url 分享 2：图片 分享
    public Platform sharePlatform;

    public String shareUrl;
    public String title;
    public String description;
    public String shareImage;// local image path
    public ExtraShareInfo extraShareInfo;

    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel source) {
            return new ShareInfo(source);
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };

    /**
     * Link-share constructor: shareType is fixed to 1.
     */
    public ShareInfo(int bizType, String shareUrl) {
        this.bizType = bizType;
        this.shareUrl = shareUrl;
        this.shareType = 1;
    }

    /**
     * Generic constructor; shareUrl and the text fields stay null until they are set directly.
     */
    public ShareInfo(int bizType, int shareType) {
        this.bizType = bizType;
        this.shareType = shareType;
    }

    @Override
    public int shareType() {
        return shareType;
    }

    @Override
    public String shareUrl() {
        return shareUrl;
    }

    @Override
    public String shareTitle() {
        return title;
    }

    @Override
    public String shareDesc() {
        return description;
    }

    @Override
    public String shareText() {
        // Title and URL are joined with no separator: title "A" and shareUrl "B" give "AB". A null
        // part becomes the text null under Java string concatenation.
        return title + shareUrl;
    }

    @Override
    public String localImagePath() {
        return shareImage;
    }

    @Override
    public IShareInfo.MiniProgram miniProgram() {
        String miniProgramPath = null;
        if (extraShareInfo != null) {
            miniProgramPath = extraShareInfo.miniProgramPath;
        }
        if (TextUtils.isEmpty(miniProgramPath)) {
            return null;
        }
        IShareInfo.MiniProgram miniProgram = new IShareInfo.MiniProgram();
        miniProgram.path = miniProgramPath;
        return miniProgram;
    }

    @Override
    public String toString() {
        return "ShareInfo{" +
                "bizType=" + bizType +
                ", shareType=" + shareType +
                ", sharePlatform=" + sharePlatform +
                ", shareUrl='" + shareUrl + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", shareImage='" + shareImage + '\'' +
                ", extraShareInfo=" + extraShareInfo +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly, or
        // every later field is read from the wrong slot.
        dest.writeInt(this.bizType);
        dest.writeInt(this.shareType);
        // The platform travels as its enum ordinal, with -1 for null, so both sides depend on the
        // same declaration order of Platform.
        dest.writeInt(this.sharePlatform == null ? -1 : this.sharePlatform.ordinal());
        dest.writeString(this.shareUrl);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.shareImage);
        dest.writeParcelable(this.extraShareInfo, flags);
    }

    protected ShareInfo(Parcel in) {
        this.bizType = in.readInt();
        this.shareType = in.readInt();
        int tmpSharePlatform = in.readInt();
        this.sharePlatform = tmpSharePlatform == -1 ? null : Platform.values()[tmpSharePlatform];
        this.shareUrl = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.shareImage = in.readString();
        // Uses the class loader of the nested class so that ExtraShareInfo's Creator can be found;
        // a null written earlier reads back as null.
        this.extraShareInfo = in.readParcelable(ExtraShareInfo.class.getClassLoader());
    }

    public static class ExtraShareInfo implements Parcelable {
        /**
         * Business id sent together with bizType when a completed share is counted.
         */
        public long bizId;
        public Map<String, String> args;
        public String miniProgramPath;

        public static final Creator<ExtraShareInfo> CREATOR = new Creator<ExtraShareInfo>() {
            @Override
            public ExtraShareInfo createFromParcel(Parcel source) {
                return new ExtraShareInfo(source);
            }

            @Override
            public ExtraShareInfo[] newArray(int size) {
                return new ExtraShareInfo[size];
            }
        };

        public ExtraShareInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.bizId);
            // A null map is written as size 0 with no pairs, so it reads back as an empty HashMap
            // rather than null.
            dest.writeInt(this.args == null ? 0 : this.args.size());
            if (args != null) {
                // Each entry becomes a key string followed by its value string, matching the
                // paired reads in the Parcel constructor.
                for (Map.Entry<String, String> entry : args.entrySet()) {
                    dest.writeString(entry.getKey());
                    dest.writeString(entry.getValue());
                }
            }

            dest.writeString(this.miniProgramPath);
        }

        protected ExtraShareInfo(Parcel in) {
            this.bizId = in.readLong();
            int size = in.readInt();
            this.args = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                String key = in.readString();
                String value = in.readString();
                this.args.put(key, value);
            }
            this.miniProgramPath = in.readString();
        }

        @Override
        public String toString() {
            return "ExtraShareInfo{" +
                    "bizId=" + bizId +
                    ", args=" + args +
                    ", miniProgramPath='" + miniProgramPath + '\'' +
                    '}';
        }
    }
}
