/*
 * Holds startup configuration values, each keeping its initial value unless it is assigned. Three
 * lists start as immutable empty lists, while avatarIdentityList, activityHashTagList and
 * foggyGuideVideoInfo start as null.
 */
package com.weltezo.android.polo;

import java.util.Collections;
import java.util.List;

public class InitConfigData {
    public int minSelectPicSize = 50;
    public int reqImgFitView = 1;
    public int enableImeGif = 1;
    public int whiteScreenDetect = 1;
    public int whiteScreenDetectInterval = 400;
    public int unreadMsgQueryInterval = 120;
    public int httpPerfFreq = 3;
    public int imgPerfFreq = 3;
    public int scanCamera = 1;
    public List<Long> customerServiceUserIdList = Collections.emptyList();
    public List<Integer> miniProgramBizTypes = Collections.emptyList();
    public List<String> famousSayingList = Collections.emptyList();
    public List<Long> avatarIdentityList;
    public List<ActivityHashTagInfo> activityHashTagList;
    public FoggyGuideVideoInfo foggyGuideVideoInfo;
}
