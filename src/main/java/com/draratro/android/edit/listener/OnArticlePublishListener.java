package com.draratro.android.edit.listener;

import com.draratro.android.edit.pojo.ArticlePublishInfo;

/**
 * @desc 帖子发布过程监听器
 */
public interface OnArticlePublishListener<T> {

    /**
     * 发布任务开始执行
     *
     * @param articlePublishInfo 任务信息
     */
    void onStart(ArticlePublishInfo articlePublishInfo);

    /**
     * 发布任务成功
     *
     * @param articlePublishInfo 任务信息
     */
    void onSuccess(ArticlePublishInfo articlePublishInfo, T t);

    /**
     * 发布任务失败
     *
     * @param articlePublishInfo 任务信息
     */
    void onFailure(ArticlePublishInfo articlePublishInfo, int code, String msg);

    /**
     * 发布任务过程 进度
     *
     * @param articlePublishInfo 任务信息
     */
    void onProgress(ArticlePublishInfo articlePublishInfo);

    /**
     * 发布任务状态变化
     *
     * @param articlePublishInfo 任务信息
     */
    void onStateChange(ArticlePublishInfo articlePublishInfo);

    /**
     * 发布任务删除
     *
     * @param articlePublishInfo 任务信息
     */
    void onDelete(ArticlePublishInfo articlePublishInfo);

    /**
     * 发布任务取消
     *
     * @param articlePublishInfo 任务信息
     */
    void onCancel(ArticlePublishInfo articlePublishInfo);

}
