package com.gallavik.pin.module.edit.poster.publish;

public class PublishInfo {
    public Long draftId;
    public int progress;
    public int state;
    public long createTime;

    /**
     * publish() refuses to restart a draft whose existing entry reports stopped.
     */
    public boolean isStopped() {
        return state == 2 || state == 5;
    }
}
