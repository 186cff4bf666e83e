/*
 * Holds a user's score and level and travels between components as a Parcelable, with
 * writeToParcel and the Parcel constructor keeping the same field order. It formats level labels
 * as "LV.0" followed by the level number and then the level name. The label for the next level is
 * empty once levelId reaches MAX_LEVEL.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ScoreLevel implements Parcelable {
    public int score;
    public int needScore;
    public String currentLevelName;
    public String currentLevelIcon;
    public String nextLevelName;
    public int levelId;
    public int dailyLimit;
    /**
     * Highest level; at this level getNextLevelIdAndName returns an empty string.
     */
    public static final int MAX_LEVEL = 7;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.score);
        dest.writeInt(this.needScore);
        dest.writeString(this.currentLevelName);
        dest.writeString(this.currentLevelIcon);
        dest.writeString(this.nextLevelName);
        dest.writeInt(this.levelId);
        dest.writeInt(this.dailyLimit);
    }

    public ScoreLevel() {
    }

    protected ScoreLevel(Parcel in) {
        this.score = in.readInt();
        this.needScore = in.readInt();
        this.currentLevelName = in.readString();
        this.currentLevelIcon = in.readString();
        this.nextLevelName = in.readString();
        this.levelId = in.readInt();
        this.dailyLimit = in.readInt();
    }

    @Override
    public String toString() {
        return "ScoreLevel{" +
                "score=" + score +
                ", needScore=" + needScore +
                ", currentLevelName='" + currentLevelName + '\'' +
                ", nextLevelName='" + nextLevelName + '\'' +
                ", levelId=" + levelId +
                '}';
    }

    public static final Creator<ScoreLevel> CREATOR = new Creator<ScoreLevel>() {
        @Override
        public ScoreLevel createFromParcel(Parcel source) {
            return new ScoreLevel(source);
        }

        @Override
        public ScoreLevel[] newArray(int size) {
            return new ScoreLevel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLevelIdAndName(int levelId, String name) {
        // Uses only its arguments, not the object's fields; Locale.CHINA fixes the digit format,
        // e.g. level 3 with name "Novice" gives "LV.03 Novice".
        return String.format(Locale.CHINA, "LV.0%d %s", levelId, name);
    }

    public String getCurrentLevelIdAndName() {
        return getLevelIdAndName(levelId, currentLevelName);
    }

    public String getNextLevelIdAndName() {
        // Below the top level the label uses levelId + 1 with nextLevelName, e.g. levelId 4 gives
        // "LV.05 " followed by nextLevelName; at 7 the result is "".
        if (levelId == MAX_LEVEL) {
            return "";
        }
        return getLevelIdAndName(levelId + 1, nextLevelName);
    }
}
