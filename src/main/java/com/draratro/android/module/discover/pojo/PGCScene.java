/*
 * Holds one discover scene entry; statistics see its name as the title and its sceneId as the post
 * id.
 */
package com.draratro.android.module.discover.pojo;

import com.draratro.android.stat.IStatContent;

/**
 * 发现-领域实体类
 */
public class PGCScene implements IStatContent {
    public int sceneId;
    public String name;
    public String icon;
    public String coverUrl;
    public String sceneDesc;
    public long createTime;
    public int isDeleted;

    public PGCScene() {}

    public PGCScene(int sceneId, String name, String sceneDesc) {
        this.sceneId = sceneId;
        this.name = name;
        this.sceneDesc = sceneDesc;
    }

    @Override
    public String title() {
        return name;
    }

    @Override
    public long postId() {
        return sceneId;
    }

    @Override
    public int contentType() {
        // Scenes have no bizType field, so the content type is always -1.
        return -1;
    }
}
