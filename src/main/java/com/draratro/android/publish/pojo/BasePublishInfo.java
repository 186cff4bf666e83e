/*
 * Holds the shared fields of a publish job: its id, progress, state code, anonymity flag, files to
 * upload, business type and creation time. Every job starts in PublishState.INIT, and the helpers
 * group state codes into publishing and error phases.
 */
package com.draratro.android.publish.pojo;

import java.util.List;

public class BasePublishInfo {

    public Long id;

    public int currentProgress;

    /**
     * 发布的状态
     *
     * @see PublishState
     */
    public int state;

    /**
     * 是否匿名发布
     */
    public int isAnonymous;

    /**
     * 上传的文件列表类
     *
     * @see FileUploadInfo
     */
    public List<FileUploadInfo> fileUploadInfoList;

    /**
     * 业务类型
     */
    public int bizType;

    public long createTime;

    public BasePublishInfo(Long id) {
        this.id = id;
        this.state = PublishState.INIT;
    }

    /**
     * PROCESSING_FILES and START are not counted as publishing.
     */
    public boolean isPublishing() {
        return state == PublishState.UPLOADING_FILES ||
                state == PublishState.REPLACE_FILE_PATH ||
                state == PublishState.PUBLISH;
    }

    public boolean isError() {
        return state == PublishState.UPLOAD_FILE_ERROR ||
                state == PublishState.PROCESS_FILES_ERROR ||
                state == PublishState.PUBLISH_ERROR;
    }

    /**
     * Only the value 1 counts as anonymous.
     */
    public boolean isAnonymous() {
        return isAnonymous == 1;
    }
}
