/*
 * Integer state codes for a publish job, kept in BasePublishInfo.state; SOURCE retention drops the
 * annotation after compiling, and the numbers do not follow a job's order, as START is 9.
 */
package com.draratro.android.publish.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The publish status
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PublishState {

    int INIT = 0;
    int PROCESSING_FILES = 1;
    int UPLOADING_FILES = 2;
    int REPLACE_FILE_PATH = 3;
    int UPLOAD_FILE_ERROR = 4;
    int PUBLISH = 5;
    int FINISH = 6;
    int PUBLISH_ERROR = 7;
    int CANCEL = 8;
    int START = 9;
    int PROCESS_FILES_ERROR = 10;
    /**
     * 传参不完整的错误状态
     */
    int DRAFT_INFO_ILLEGITIMATE = 11;
}
