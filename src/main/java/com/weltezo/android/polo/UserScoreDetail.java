/*
 * Holds a user's ScoreLevel and a paged list of score entries, each of which is a HEADER row or a
 * DATA row according to its type.
 */
package com.weltezo.android.polo;

import androidx.annotation.IntDef;

import com.draratro.android.http.ListData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserScoreDetail {
    public ScoreLevel scoreLevel;
    public ListData<UserScore> userScoreList;

    public static class UserScore {
        public long createTime;
        public String score;
        public String scoreComment;
        public boolean dailyLimit;
        /**
         * Holds a Type value, which marks the entry as a header or a data row.
         */
        public int type;

        public UserScore(long createTime, int type) {
            this.createTime = createTime;
            this.type = type;
        }
    }

    @IntDef({Type.HEADER, Type.DATA})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int HEADER = 1;
        int DATA = 2;
    }

    /**
     * A header row carries only createTime and the HEADER type; score and scoreComment stay null.
     */
    public static UserScore buildHeader(long createTime) {
        UserScore header = new UserScore(createTime, Type.HEADER);
        return header;
    }
}
