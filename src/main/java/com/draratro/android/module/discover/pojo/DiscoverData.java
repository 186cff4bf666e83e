/*
 * Holds the discover page's four lists: content items, scenes, programs and ads, each null until
 * assigned.
 */
package com.draratro.android.module.discover.pojo;

import com.weltezo.android.polo.AD;

import java.util.List;

/**
 * 发现页模块：1.内容分区 2.领域 3.广告
 */
public class DiscoverData {
    public List<PGCData> contentList;
    public List<PGCScene> sceneList;
    public List<PGCProgram> programList;
    public List<AD> advertisingList;
}
