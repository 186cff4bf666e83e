package com.gallavik.pin.module.edit.poster.publish;

import com.draratro.android.publish.pojo.PublishState;

public class PublishInfo {
    public Long draftId;
    public int progress;
    public int state;
    public long createTime;

    /**
     * publish() refuses to restart a draft whose existing entry reports stopped.
     */
    public boolean isStopped() {
        return state == PublishState.UPLOADING_FILES || state == PublishState.PUBLISH;
    }
}
