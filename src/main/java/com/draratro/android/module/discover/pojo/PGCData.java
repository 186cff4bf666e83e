/*
 * Describes one row of the discover content list and exposes its id, type and title to statistics
 * reporting through IStatContent. viewType selects how the row is shown and whether it is
 * clickable.
 */
package com.draratro.android.module.discover.pojo;

import com.draratro.android.stat.IStatContent;

/**
 * 发现-PGC内容实体类
 */
public class PGCData implements IStatContent {

    /** 无效item，无法点击 */
    public static final int VIEW_TYPE_INVALID = -1;
    /** 内容item，可点击 */
    public static final int VIEW_TYPE_ITEM = 0;
    /** Title分割栏 */
    public static final int VIEW_TYPE_TITLE = 1;

    public int bizId;
    public int sceneId;
    public String title;
    public String coverUrl;
    public String jumpUrl;
    public int bizType;
    public String bizTypeName;
    public String countText;

    /**
     * 列表显示类型，参考上面的三个static
     */
    public int viewType;

    /**
     * viewType defaults to 0, which equals VIEW_TYPE_ITEM, so objects built here count as
     * clickable items until viewType is set.
     */
    public PGCData() {}

    public PGCData(int sceneId, String title, String coverUrl, String jumpUrl, int bizType) {
        this.sceneId = sceneId;
        this.title = title;
        this.coverUrl = coverUrl;
        this.jumpUrl = jumpUrl;
        this.bizType = bizType;

        viewType = VIEW_TYPE_ITEM;
    }

    /**
     * Leaves bizType and bizId at 0 and jumpUrl null.
     */
    public PGCData(int sceneId, String title, int viewType, String coverUrl) {
        this.sceneId = sceneId;
        this.title = title;
        this.viewType = viewType;
        this.coverUrl = coverUrl;
    }

    public boolean clickable() {
        return viewType == VIEW_TYPE_ITEM;
    }

    @Override
    public int contentType() {
        return bizType;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public long postId() {
        return bizId;
    }
}
