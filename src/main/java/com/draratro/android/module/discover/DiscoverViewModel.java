/*
 * Turns one discover response into several bound values: banner visibility and ads, the program
 * strip, the scene strip, and a post list regrouped by scene with one head row per scene. The
 * fragment's spacing, span, pinned-head and scene-jump logic call back into the lookup methods
 * here, which read the current SCENES, PROGRAMS and "dataList" values.
 */
package com.draratro.android.module.discover;

import android.app.Application;
import android.util.SparseArray;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.module.discover.pojo.DiscoverData;
import com.draratro.android.module.discover.pojo.PGCData;
import com.draratro.android.module.discover.pojo.PGCProgram;
import com.draratro.android.module.discover.pojo.PGCScene;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现页 ViewModel
 *
 */
public class DiscoverViewModel extends ListPageViewModel<PGCData> {

    /**
     * Keys shared with DiscoverFragment's bindings.
     */
    static final String PROGRAMS = "programs";
    static final String SCENES = "scenes";

    static final String AD_VISIBLE = "ad_visible";
    static final String AD_GROUP = "ad_group";

    /**
     * 滚动到指定位置的事件
     */
    static final String VME_SCROLL_TO = "vme_scroll_to";

    private DiscoverModel mModel = new DiscoverModel();

    public DiscoverViewModel(Application application) {
        super(application);
    }

    private List<PGCProgram> mockAds() {
        List<PGCProgram> programList = new ArrayList<>();
        programList.add(new PGCProgram(0, "窟窿1"));
        programList.add(new PGCProgram(2, "窟窿2"));
        programList.add(new PGCProgram(3, "窟窿3"));
        programList.add(new PGCProgram(4, "窟窿4"));
        programList.add(new PGCProgram(5, "窟窿5"));
        programList.add(new PGCProgram(6, "窟窿6"));
        programList.add(new PGCProgram(7, "窟窿7"));
        programList.add(new PGCProgram(8, "窟窿8"));
        return programList;
    }

    private List<PGCScene> mockScenes() {
        List<PGCScene> scenes = new ArrayList<>();
        scenes.add(new PGCScene(0, "脱单", "脱单攻略"));
        scenes.add(new PGCScene(1, "恋爱", "恋爱手册"));
        scenes.add(new PGCScene(2, "分手", "分手疗愈"));
        return scenes;
    }

    private List<PGCData> mockData() {
        List<PGCData> data = new ArrayList<>();
        data.add(new PGCData(0, "脱单1", "", "", 14));
        data.add(new PGCData(0, "脱单2", "", "", 5));
        data.add(new PGCData(0, "脱单3", "", "", 23));
        data.add(new PGCData(0, "脱单4", "", "", 23));

        data.add(new PGCData(2, "分手1", "", "", 23));
        data.add(new PGCData(2, "分手2", "", "", 14));
        data.add(new PGCData(2, "分手3", "", "", 5));
        data.add(new PGCData(2, "分手4", "", "", 14));

        data.add(new PGCData(1, "恋爱1", "", "", 23));
        data.add(new PGCData(1, "恋爱2", "", "", 14));
        data.add(new PGCData(1, "恋爱3", "", "", 23));
        data.add(new PGCData(1, "恋爱4", "", "", 5));
        data.add(new PGCData(1, "恋爱5", "", "", 14));
        return data;
    }

    @Override
    protected ListPageModel<PGCData> model() {
        return mModel;
    }

    @Override
    protected void onRefreshList(List<PGCData> list) {
        DiscoverData discoverData = mModel.getDiscoverData();
        setValue(AD_VISIBLE, !CollectionUtil.isEmpty(discoverData.advertisingList));
        if (!CollectionUtil.isEmpty(discoverData.advertisingList)) {
            setValue(AD_GROUP, discoverData.advertisingList);
        }
        setValue(PROGRAMS, discoverData.programList);
        setValue(SCENES, discoverData.sceneList);
        // Passes the grouped list, not the raw one, on to the base class.
        super.onRefreshList(splitPGCDataList(discoverData.sceneList, list));
    }

    /**
     * With no scenes or no posts the list is returned unchanged.
     */
    private List<PGCData> splitPGCDataList(List<PGCScene> scenes, List<PGCData> dataList) {
        if (CollectionUtil.isEmpty(scenes) || CollectionUtil.isEmpty(dataList)) {
            return dataList;
        }

        List<PGCData> tmpDataList = new ArrayList<>();
        // SparseArray keeps its keys sorted, so groups come out in ascending sceneId, not in
        // scene-list order. Example: scenes [2, 0] with posts of scenes 0 and 2 give head 0 and
        // its posts, then head 2 and its posts; posts keep their order inside a group.
        SparseArray<PGCScene> pgcSceneSparseArray = new SparseArray<>();
        SparseArray<List<PGCData>> dataGroup = new SparseArray<>();
        for (PGCScene pgcScene : scenes) {
            // A repeated sceneId replaces the earlier scene and its empty group.
            dataGroup.put(pgcScene.sceneId, new ArrayList<>());
            pgcSceneSparseArray.put(pgcScene.sceneId, pgcScene);
        }

        for (PGCData pgcData : dataList) {
            List<PGCData> data = dataGroup.get(pgcData.sceneId);
            // Posts whose sceneId matches no scene are dropped.
            if (data != null) {
                data.add(pgcData);
            }
        }

        for (int i = 0; i < dataGroup.size(); i++) {
            List<PGCData> data = dataGroup.valueAt(i);
            final int sceneId = dataGroup.keyAt(i);
            PGCScene pgcScene = pgcSceneSparseArray.get(sceneId);
            // Each scene gets a head row, even when it has no posts.
            tmpDataList.add(new PGCData(pgcScene.sceneId, pgcScene.sceneDesc, 1, pgcScene.icon));
            tmpDataList.addAll(data);
        }
        return tmpDataList;
    }

    /**
     * 根据 position 获取数据类型
     *
     */
    public int viewTypeAtPosition(int position) {
        // -1 when no row exists at the position, which the fragment's span lookup treats as full
        // width.
        PGCData data = getData(position);
        return data != null ? data.viewType : -1;
    }

    public PGCData pgcDataAtPosition(int position) {
        return getData(position);
    }

    public PGCScene getPgcSceneOf(int sceneId) {
        // First scene in SCENES with this id.
        return CollectionUtil.find(getValue(SCENES), pgcScene -> pgcScene.sceneId == sceneId);
    }

    /**
     * Index of the scene in the SCENES strip, or -1 for no scenes or no match; the fragment uses
     * it to find the scene's view for the indicator.
     */
    public int scenePositionOf(int sceneId) {
        List<PGCScene> scenes = getValue(SCENES);
        if (CollectionUtil.isEmpty(scenes)) {
            return -1;
        }

        for (int i = 0; i < scenes.size(); i++) {
            if (scenes.get(i).sceneId == sceneId) {
                return i;
            }
        }

        return -1;
    }

    public int getProgramCount() {
        // Read at layout time by the program strip spacing to find the last item.
        return CollectionUtil.size(getValue(PROGRAMS));
    }

    public int getSceneCount() {
        return CollectionUtil.size(getValue(SCENES));
    }

    /**
     * 根据场景 id 获取该场景在 PGCData 列表中的位置
     *
     * @param sceneId 场景 id
     * @return 对应场景数据开始的位置，找不到返回 -1
     */
    public int getHeadPositionOfScene(int sceneId) {
        // Returns the position of the header row in "dataList" whose sceneId matches, so the order
        // of SCENES does not matter. Example: rows [head 0, a, b, head 1, c] and scene 1 give 3.
        List<PGCData> dataList = getValue("dataList");
        int position = 0;
        for (PGCData data : dataList) {
            if (data.viewType == 1 && data.sceneId == sceneId) { // 找到该场景 PGC 项的起点
                return position;
            }
            position++;
        }
        return -1;
    }
}
