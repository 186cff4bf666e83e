/*
 * Holds one program entry of the discover page; IStatContent reports its bizType, its name as
 * title and its programId as post id. The two-argument constructor leaves coverUrl, jumpUrl and
 * bizType unset.
 */
package com.draratro.android.module.discover.pojo;

import com.draratro.android.stat.IStatContent;

public class PGCProgram implements IStatContent {
    public int programId;
    public String name;
    public String coverUrl;
    public String jumpUrl;
    public int bizType;
    public long createTime;
    public int isDeleted;

    public PGCProgram() {}

    public PGCProgram(int programId, String name) {
        this.programId = programId;
        this.name = name;
    }

    @Override
    public int contentType() {
        return bizType;
    }

    @Override
    public String title() {
        return name;
    }

    @Override
    public long postId() {
        return programId;
    }
}
