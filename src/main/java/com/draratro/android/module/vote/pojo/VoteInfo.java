/*
 * Holds a vote's detail: options, totals, the current user's choice, counts and tags. It is
 * Parcelable so a vote can be passed between Android components. writeToParcel and the Parcel
 * constructor walk the fields in one fixed order, and OptionInfo nests with its own long, string,
 * int layout. Any new field must be added to both at the same position.
 */
package com.draratro.android.module.vote.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavik.pin.module.user.userinfo.User;
import com.weltezo.android.polo.HashTagInfo;

import java.util.List;

/**
 * 投票详情. The public field names are the JSON keys of getVote / voting / publishVote.
 */
public class VoteInfo implements Parcelable {
    public long id;
    public String title;
    public User userInfo; // 发起人
    public List<OptionInfo> optionList;
    public int voteCount; // 总票数
    /**
     * Raw server flag; read it through isVoted(), which also counts a chosen option.
     */
    public int isVoted; // 1: 当前用户已投票
    public long votedOptionId; // 当前用户投的选项, 0 表示未投
    public int commentCount;
    public int shareCount;
    public String shareUrl;
    public List<HashTagInfo> tagList;
    public long createTime;
    public int femaleCount;
    public int maleCount;

    /**
     * 选项
     */
    public static class OptionInfo implements Parcelable {
        public long optionId;
        public String content;
        public int voteCount;

        public OptionInfo() {
        }

        /**
         * Read order matches writeToParcel: optionId, content, voteCount.
         */
        protected OptionInfo(Parcel in) {
            this.optionId = in.readLong();
            this.content = in.readString();
            this.voteCount = in.readInt();
        }

        @Override
        public String toString() {
            return "OptionInfo{" +
                    "optionId=" + optionId +
                    ", content='" + content + '\'' +
                    ", voteCount=" + voteCount +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.optionId);
            dest.writeString(this.content);
            dest.writeInt(this.voteCount);
        }

        public static final Creator<OptionInfo> CREATOR = new Creator<OptionInfo>() {
            @Override
            public OptionInfo createFromParcel(Parcel source) {
                return new OptionInfo(source);
            }

            @Override
            public OptionInfo[] newArray(int size) {
                return new OptionInfo[size];
            }
        };
    }

    public VoteInfo() {
    }

    // 是否已投票: server flag, or a voted option
    public boolean isVoted() {
        // Either signal is enough. isVoted 0 with votedOptionId 5 still gives true; both at 0
        // gives false.
        return isVoted == 1 || votedOptionId > 0;
    }

    @Override
    public String toString() {
        // Prints only the identifying and voting fields; user, counts, tags and times are left
        // out.
        return "VoteInfo{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", voteCount=" + voteCount +
                ", votedOptionId=" + votedOptionId +
                ", optionList=" + optionList +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        // writeParcelable also records the class name, which is why the reader passes User's class
        // loader.
        dest.writeParcelable(this.userInfo, flags);
        // writeTypedList writes the size first, -1 for a null list, so createTypedArrayList gives
        // back null or a list of the same length.
        dest.writeTypedList(this.optionList);
        dest.writeInt(this.voteCount);
        dest.writeInt(this.isVoted);
        dest.writeLong(this.votedOptionId);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.shareCount);
        dest.writeString(this.shareUrl);
        dest.writeTypedList(this.tagList);
        dest.writeLong(this.createTime);
        dest.writeInt(this.femaleCount);
        dest.writeInt(this.maleCount);
    }

    /**
     * Each read mirrors a write of the same type in the same order. A single swap misaligns every
     * field after it.
     */
    protected VoteInfo(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.userInfo = in.readParcelable(User.class.getClassLoader());
        this.optionList = in.createTypedArrayList(OptionInfo.CREATOR);
        this.voteCount = in.readInt();
        this.isVoted = in.readInt();
        this.votedOptionId = in.readLong();
        this.commentCount = in.readInt();
        this.shareCount = in.readInt();
        this.shareUrl = in.readString();
        // The tags are rebuilt with HashTagInfo.CREATOR, matching the layout that writeTypedList
        // wrote.
        this.tagList = in.createTypedArrayList(HashTagInfo.CREATOR);
        this.createTime = in.readLong();
        this.femaleCount = in.readInt();
        this.maleCount = in.readInt();
    }

    public static final Creator<VoteInfo> CREATOR = new Creator<VoteInfo>() {
        @Override
        public VoteInfo createFromParcel(Parcel source) {
            return new VoteInfo(source);
        }

        @Override
        public VoteInfo[] newArray(int size) {
            return new VoteInfo[size];
        }
    };
}
