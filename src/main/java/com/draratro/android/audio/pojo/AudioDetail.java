/*
 * Holds an audio post's details on top of the shared article fields and moves them through Android
 * Parcels. AudioDetail and its nested AudioInfo each write their fields in a fixed order and read
 * them back in the same order in their Parcel constructors. Each has a CREATOR that rebuilds
 * instances from a parcel. The static audioName helpers map a biz type to a name key.
 */
package com.draratro.android.audio.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.au.utils.check.Preconditions;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.List;

public class AudioDetail extends BaseArticleInfo implements Parcelable {

    public String summary;
    public List<String> keywords;
    public String coverUrl;
    public AudioInfo audioInfo;
    public int isDeleted;
    /**
     * Selects the value returned by audioName(AudioDetail); only 7, 13 and 14 pass its state
     * check.
     */
    public int bizType;
    public String description;

    /**
     * A null detail gives an empty string without looking at bizType.
     */
    public static String audioName(AudioDetail detail) {
        return detail != null ? audioName(detail.bizType) : "";
    }

    /**
     * Biz types 7, 13 and 14 all give "audio_play". Any other value, for example 5, fails the
     * Preconditions state check, and if that check returns, the result stays the empty string.
     */
    public static String audioName(int bizType) {
        String name = "";
        switch (bizType) {
            case 13:
                name = "audio_play";
                break;
            case 14:
            case 7:
                name = "audio_play";
                break;
            default:
                Preconditions.checkState(false, "invalid bizType:" + bizType);
                break;
        }
        return name;
    }

    /**
     * Voice URL and duration of the audio, parcelled as a string followed by a long.
     */
    public static class AudioInfo implements Parcelable {

        public String voiceUrl;
        public long duration;

        @Override
        public int describeContents() {
            // Zero declares no file descriptors among the parcelled contents.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.voiceUrl);
            dest.writeLong(this.duration);
        }

        public AudioInfo() {
        }

        /**
         * Reads in the same order writeToParcel wrote: voiceUrl, then duration.
         */
        protected AudioInfo(Parcel in) {
            this.voiceUrl = in.readString();
            this.duration = in.readLong();
        }

        public static final Parcelable.Creator<AudioInfo> CREATOR = new Parcelable.Creator<AudioInfo>() {
            @Override
            public AudioInfo createFromParcel(Parcel source) {
                return new AudioInfo(source);
            }

            @Override
            public AudioInfo[] newArray(int size) {
                return new AudioInfo[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels are positional, so this sequence of 19 values must match the reads in
        // AudioDetail(Parcel) one for one; adding or reordering a field means changing both
        // methods.
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.summary);
        dest.writeString(this.description);
        dest.writeString(this.shareUrl);
        dest.writeString(this.coverUrl);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.shareCount);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.isFeatured);
        dest.writeInt(this.isDeleted);
        dest.writeInt(this.isLiked);
        dest.writeLong(this.createTime);
        dest.writeStringList(this.keywords);
        dest.writeTypedList(this.tagList);
        // Nested parcelables are written with their class name, which readParcelable resolves
        // through the class loader passed on the read side.
        dest.writeParcelable(this.userInfo, flags);
        dest.writeParcelable(this.audioInfo, flags);
        dest.writeInt(this.bizType);
        dest.writeInt(this.score);
    }

    public AudioDetail() {
    }

    protected AudioDetail(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.summary = in.readString();
        this.description = in.readString();
        this.shareUrl = in.readString();
        this.coverUrl = in.readString();
        this.commentCount = in.readInt();
        this.shareCount = in.readInt();
        this.likeCount = in.readInt();
        this.isFeatured = in.readInt();
        this.isDeleted = in.readInt();
        this.isLiked = in.readInt();
        this.createTime = in.readLong();

        // createStringArrayList and createTypedArrayList pair with writeStringList and
        // writeTypedList, and tags are rebuilt through HashTagInfo.CREATOR.
        this.keywords = in.createStringArrayList();
        this.tagList = in.createTypedArrayList(HashTagInfo.CREATOR);
        this.userInfo = in.readParcelable(User.class.getClassLoader());
        this.audioInfo = in.readParcelable(AudioInfo.class.getClassLoader());
        this.bizType = in.readInt();
        this.score = in.readInt();
    }

    /**
     * Used by the Parcel framework to rebuild an AudioDetail from a parcel and to allocate typed
     * arrays of a given size.
     */
    public static final Parcelable.Creator<AudioDetail> CREATOR = new Parcelable.Creator<AudioDetail>() {
        @Override
        public AudioDetail createFromParcel(Parcel source) {
            return new AudioDetail(source);
        }

        @Override
        public AudioDetail[] newArray(int size) {
            return new AudioDetail[size];
        }
    };
}
