package com.gallavik.pin.module.edit.poster.publish;

import com.draratro.android.publish.pojo.PublishState;

public class PublishInfo {
    public Long draftId;
    public int progress;
    public int state;
    public long createTime;

    /**
     * publish() refuses to restart a draft whose existing entry is still uploading or publishing.
     */
    public boolean isPublishing() {
        return state == PublishState.UPLOADING_FILES || state == PublishState.PUBLISH;
    }
}
