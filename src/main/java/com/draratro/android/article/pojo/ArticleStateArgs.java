/*
 * Carries the playback state of an article's audio: whether it plays, the current position and the
 * total duration.
 */
package com.draratro.android.article.pojo;

public class ArticleStateArgs
{
    public ArticleStateArgs(Audio audioStateArgs)
    {
        this.audio = audioStateArgs;
    }

    public Audio audio;

    public static class Audio
    {
        public Audio()
        {
        }

        /**
         * Arguments come in the order play flag, position, duration, which differs from the field
         * order below.
         */
        public Audio(boolean audioPlay, long currentTime, long duration)
        {
            this.audioPlay = audioPlay;
            this.currentTime = currentTime;
            this.duration = duration;
        }

        public boolean audioPlay;
        public long duration;
        public long currentTime;


    }
}
