/*
 * Holds one activity hashtag as a tag id, a prompt text and a cover URL, and can be passed in a
 * Parcel. findActivityHashTag matches the configured list from the init config against a post's
 * tags and returns the first hit.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.android.app.AppContext;

import java.util.List;

/**
 * A hashtag that runs an activity (campaign), from the init config. Publishing with that tag
 * shows its prompt and cover.
 */
public class ActivityHashTagInfo implements Parcelable {
    public long tagId;
    public String promptText;
    public String coverUrl;

    public ActivityHashTagInfo() {
    }

    /**
     * Fields are read in the order writeToParcel writes them: a long, then two strings. Changing
     * one side without the other corrupts the data.
     */
    protected ActivityHashTagInfo(Parcel in) {
        tagId = in.readLong();
        promptText = in.readString();
        coverUrl = in.readString();
    }

    /**
     * The first configured activity hashtag that is among the tags, or null.
     */
    public static ActivityHashTagInfo findActivityHashTag(List<HashTagInfo> tags) {
        InitConfigData config = AppContext.getInitConfig();
        // The result is null when the config, its activity list or the given tags are missing, as
        // well as when nothing matches.
        if (config == null || config.activityHashTagList == null || tags == null) {
            return null;
        }
        // The outer loop runs over the config, so config order picks the winner. With config [X,
        // Y] and tags [Y, X], X is returned. Null entries on either side are skipped.
        for (ActivityHashTagInfo info : config.activityHashTagList) {
            for (HashTagInfo tag : tags) {
                if (info != null && tag != null && tag.id == info.tagId) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tagId);
        dest.writeString(promptText);
        dest.writeString(coverUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActivityHashTagInfo> CREATOR = new Creator<ActivityHashTagInfo>() {
        @Override
        public ActivityHashTagInfo createFromParcel(Parcel source) {
            return new ActivityHashTagInfo(source);
        }

        @Override
        public ActivityHashTagInfo[] newArray(int size) {
            return new ActivityHashTagInfo[size];
        }
    };

    @Override
    public String toString() {
        // The cover URL is left out of the string form.
        return "ActivityHashTagInfo{tagId=" + tagId + ", promptText='" + promptText + "'}";
    }
}
