/*
 * Backs the moment editor, which holds text content of up to 500 display characters, up to 9
 * pictures, tags and a private flag. The working state is mMomentDraftInfo, which loadDraft or
 * reloadDraft fills from DraftManager or creates new; until then, methods that read the draft
 * fail. Each edit calls saveDraft, which pushes the draft into a debounced stream that saves it
 * through DraftManager. The view learns of changes through binding values and fired events.
 * mPicList mirrors the draft's picture list plus a trailing add-tile placeholder. The instance is
 * registered on EventBus when constructed and unregistered in onCleared.
 */
package com.draratro.android.edit.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.draft.DraftManager;
import com.draratro.android.edit.listener.ArticlePublishListenerAdapter;
import com.draratro.android.edit.listener.OnArticlePublishListener;
import com.draratro.android.edit.observe.ArticleDraftObservable;
import com.draratro.android.edit.placeholder.MomentEditPlaceholder;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.MomentDraftInfo;
import com.draratro.android.edit.tag.MomentRepository;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.EmojiUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MomentEditViewModel extends BaseViewModel {

    public static final String DATA_EMOJI_LIST = "emoji_list";
    public static final String PICTURE_LIST = "picture_list";
    /**
     * 是否包含Tag
     */
    public static final String HAS_TAG = "has_tag";
    /**
     * 标签列表
     */
    public static final String TAG_LIST = "tag_list";

    /**
     * event, 动态实际内容
     */
    public static final String VM_EVENT_CONTENT = "vme_content";
    /**
     * event, 动态实际内容字数
     */
    public static final String VM_EVENT_CONTENT_COUNT = "vme_content_count";
    /**
     * event, 动态是否私密的
     */
    public static final String VM_EVENT_CONTENT_PRIVATE = "vme_content_private";

    public static final int MAX_TAG_COUNT = 5;

    /**
     * event, 开始发布
     */
    public static final String VM_EVENT_PUBLISH_START = "vm_event_publish_start";
    /**
     * 内容字数上限
     */
    public static final int CONTENT_MAX_LENGTH = 500;

    /**
     * 图片上限9张
     */
    public static final int MAX_PICTURE_SIZE = 9;

    public static final String VM_EVENT_OPEN_PIC_SELECTOR = "vm_event_open_pic_selector";
    public static final String VIEW_EVENT_CLICK_PIC_ITEM = "view_event_click_pic_item";
    public static final String VIEW_EVENT_CLICK_DELETE_PIC = "view_event_click_delete_pic";
    public static final String VIEW_EVENT_CLICK_TAG_ITEM = "view_event_click_tag_item";

    public static final String VM_EVENT_OPEN_PIC_VIEW = "vm_event_open_pic_view";

    /**
     * A placeholder item in mPicList that the view shows as the add-picture tile;
     * selectedPictureCount leaves it out of the count.
     */
    public static final String DEFAULT_PIC_ADD = "add_pic";

    private MomentRepository mMomentModel;

    private ArticleDraftObservable mSaveArticleDraftObservable;

    private MomentDraftInfo mMomentDraftInfo;

    /**
     * The list shown to the view: the picture URLs, followed by DEFAULT_PIC_ADD while fewer than
     * MAX_PICTURE_SIZE pictures are present.
     */
    private List<String> mPicList;

    /**
     * The display length from EmojiUtils, not String.length; canInput compares it with
     * CONTENT_MAX_LENGTH.
     */
    private int mContentCount;

    /**
     * Set from outside; while false, taps on pictures and delete buttons do nothing.
     */
    private boolean isPicListClickable = true;

    public MomentEditViewModel(@NonNull Application application) {
        super(application);
        mMomentModel = new MomentRepository();
        // The save stream is set up before anything can call saveDraft, and doBinding creates
        // mPicList before reloadDraft fills it.
        initSaveDraftObservable();
        doBinding();
        loadMomentDecorateIfNecessary();
        // 表情
        setBindingValue(DATA_EMOJI_LIST, EmojiUtils.getAllEmojis());

        EventBus.getDefault().register(this);
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void initSaveDraftObservable() {
        mSaveArticleDraftObservable = new ArticleDraftObservable();

        // The first emitted draft is skipped, and each burst within 200 ms is cut down to its last
        // draft; for example, three edits 50 ms apart lead to one save 200 ms after the last.
        // Because debounce emits on the main-thread scheduler, the save calls run there, and
        // subscribeOn(io) only affects the subscription.
        mSaveArticleDraftObservable.skip(1L)
                .debounce(200L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .flatMap(draftInfo -> {
                    DraftManager.getInstance().saveDraft(draftInfo);
                    DraftManager.getInstance().updateLastEdit(draftInfo);
                    return Observable.just(true);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> AppLogger.info("Save draft success"), throwable -> {
                    AppLogger.error("Save draft error", Log.getStackTraceString(throwable));
                });
    }

    /**
     * Registered under the draft id in onNextClick; its start callback turns a publish start into
     * VM_EVENT_PUBLISH_START for the view.
     */
    private OnArticlePublishListener onArticlePublishListener =
            new ArticlePublishListenerAdapter() {

                @Override
                public void onStart(ArticlePublishInfo updateInfo) {
                    super.onStart(updateInfo);
                    fireEvent(VM_EVENT_PUBLISH_START);
                }
            };

    private void doBinding() {
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_TAG_ITEM, (event, position, item, extra,
                view) -> {
            // Removes the tapped tag object from the draft, saves, and refreshes both the has-tag
            // flag and the shown list.
            mMomentDraftInfo.data.tags.remove(item);
            saveDraft();
            fireEvent(HAS_TAG, !CollectionUtil.isEmpty(mMomentDraftInfo.data.tags));
            setBindingValue(TAG_LIST, mMomentDraftInfo.data.tags);
        });
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_PIC_ITEM,
                (event, position, item, extra, view) -> {
                    if (!isPicListClickable) {
                        return;
                    }
                    // The add tile opens the picture selector, and any other item opens the viewer
                    // at the tapped position.
                    if (DEFAULT_PIC_ADD.equals(item)) {
                        fireEvent(VM_EVENT_OPEN_PIC_SELECTOR);
                    } else {
                        //查看
                        fireEvent(VM_EVENT_OPEN_PIC_VIEW, position);
                    }
                });
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_DELETE_PIC,
                (event, position, item, extra, view) -> {
                    if (!isPicListClickable) {
                        return;
                    }

                    // The picture is removed from both lists; if the add tile was missing because
                    // all 9 slots were full, deleting one leaves 8 pictures plus the add tile.
                    mPicList.remove(item);
                    mMomentDraftInfo.data.coverURLList.remove(item);
                    saveDraft();
                    if (!mPicList.contains(DEFAULT_PIC_ADD)) {
                        mPicList.add(DEFAULT_PIC_ADD);
                    }
                    setBindingValue(PICTURE_LIST, mPicList);
                });

        // The list starts with only the add tile, so an empty editor shows just that tile.
        mPicList = new ArrayList<String>() {
            {
                add(DEFAULT_PIC_ADD);
            }
        };
        setBindingValue(PICTURE_LIST, mPicList);
    }


    @SuppressLint("AutoDispose")
    private void loadMomentDecorateIfNecessary() {
        // The decorate data is only logged here.
        mMomentModel.getMomentDecorate().subscribe(map -> {
            AppLogger.info("get moment decorate info success: " + map.toString());
        }, throwable -> {
            AppLogger.error("get moment decorate info error: " + Log.getStackTraceString(throwable));
        });
    }

    public void loadDraft() {
        // Reloading and then saving sends the loaded or newly created draft through the save
        // stream.
        reloadDraft();
        saveDraft();
    }

    public void setPrivate(boolean isPrivate) {
        this.mMomentDraftInfo.data.isPrivate = isPrivate;
        saveDraft();
    }

    private void reloadDraft() {
        mMomentDraftInfo = DraftManager.getInstance().getLastMomentDraft();
        // No stored draft: a new id and empty data are created, and only HAS_TAG false is fired.
        // Stored draft with null data: empty data is filled in and no events are fired. Otherwise,
        // content, count, private flag, pictures and tags are all pushed to the view.
        if (mMomentDraftInfo == null) {
            Long draftId = ArticlePublishManager.getInstance().generateId();
            mMomentDraftInfo = new MomentDraftInfo(draftId);
            mMomentDraftInfo.data = new MomentDraftInfo.Data();

            fireEvent(HAS_TAG, false);
        } else if (mMomentDraftInfo.data == null) {
            mMomentDraftInfo.data = new MomentDraftInfo.Data();
        } else {
            // 内容
            if (!TextUtils.isEmpty(mMomentDraftInfo.data.content)) {
                fireEvent(VM_EVENT_CONTENT, mMomentDraftInfo.data.content);
                mContentCount = EmojiUtils.countDisplayLength(mMomentDraftInfo.data.content);
                fireEvent(VM_EVENT_CONTENT_COUNT, mContentCount);
            }
            // private
            fireEvent(VM_EVENT_CONTENT_PRIVATE, mMomentDraftInfo.data.isPrivate);

            // 图片
            if (!CollectionUtil.isEmpty(mMomentDraftInfo.data.coverURLList)) {
                // mPicList is replaced only when the draft has pictures; for example, 4 stored
                // pictures give 4 plus the add tile, and 9 give no add tile.
                mPicList.clear();
                mPicList.addAll(mMomentDraftInfo.data.coverURLList);
                if (mPicList.size() < MAX_PICTURE_SIZE) {
                    mPicList.add(DEFAULT_PIC_ADD);
                }
                setBindingValue(PICTURE_LIST, mPicList);
            }
            if (!CollectionUtil.isEmpty(mMomentDraftInfo.data.tags)) {
                fireEvent(HAS_TAG, true);

                setBindingValue(TAG_LIST, mMomentDraftInfo.data.tags);
            } else {
                fireEvent(HAS_TAG, false);
            }
        }
    }

    private void saveDraft() {
        // The draft reference itself is emitted, so later changes to the same object before the
        // debounce fires are included in the save.
        if (mSaveArticleDraftObservable != null) {
            mSaveArticleDraftObservable.emit(mMomentDraftInfo);
        }
    }

    private boolean hasContent() {
        // Tags count as content here, but canPublish below ignores them, so a draft with only tags
        // cannot be published.
        return !TextUtils.isEmpty(mMomentDraftInfo.data.content)
                || !CollectionUtil.isEmpty(mMomentDraftInfo.data.coverURLList)
                || !CollectionUtil.isEmpty(mMomentDraftInfo.data.tags);
    }

    public boolean canPublish() {
        return !TextUtils.isEmpty(mMomentDraftInfo.data.content)
                || !CollectionUtil.isEmpty(mMomentDraftInfo.data.coverURLList);
    }

    /**
     * 更新内容
     */
    public void updateContent(String content) {
        // The display length, not content.length(), feeds both the count event and canInput.
        int culLength = EmojiUtils.countDisplayLength(content);
        mContentCount = culLength;
        AppLogger.info(
                "-------real length: " + content.length() + "    , culLength: " + culLength);
        fireEvent(VM_EVENT_CONTENT_COUNT, culLength);
        mMomentDraftInfo.data.content = content;
        saveDraft();
    }

    /**
     * 添加图片
     */
    public void onAddPicBtnClick() {
        fireEvent(VM_EVENT_OPEN_PIC_SELECTOR);
    }

    public int getPicMaxSelectable() {
        // The remaining picture slots; for example, 3 chosen pictures leave 6.
        return MAX_PICTURE_SIZE - selectedPictureCount();
    }

    public ArrayList<String> getSelectedPictures() {
        // Returns the draft's own list, cast to ArrayList, so callers share it with the draft.
        return (ArrayList<String>) mMomentDraftInfo.data.coverURLList;
    }

    public List<HashTagInfo> getSelectedTagList() {
        return mMomentDraftInfo.data.tags;
    }

    public void setSelectedTagList(List<HashTagInfo> hashTagInfoList) {
        // The given list reference becomes the draft's tag list, then it is saved and both tag
        // bindings are refreshed.
        mMomentDraftInfo.data.tags = hashTagInfoList;
        saveDraft();

        fireEvent(HAS_TAG, !CollectionUtil.isEmpty(mMomentDraftInfo.data.tags));
        setBindingValue(TAG_LIST, hashTagInfoList);
    }

    /**
     * 选图回调
     */
    public void onSelectPictures(List<String> pictureList) {
        if (CollectionUtil.isEmpty(pictureList)) {
            return;
        }
        // The add tile is taken out before appending, so coverURLList is rebuilt from real URLs
        // only; for example, 2 existing and 3 new pictures give 5 URLs, then the tile is re-added.
        mPicList.remove(DEFAULT_PIC_ADD);
        mPicList.addAll(pictureList);

        if (mMomentDraftInfo.data.coverURLList == null) {
            mMomentDraftInfo.data.coverURLList = new ArrayList<>();
        } else {
            mMomentDraftInfo.data.coverURLList.clear();
        }
        mMomentDraftInfo.data.coverURLList.addAll(mPicList);
        saveDraft();
        if (mPicList.size() < MAX_PICTURE_SIZE) {
            mPicList.add(DEFAULT_PIC_ADD);
        }
        setBindingValue(PICTURE_LIST, mPicList);
    }

    public int selectedPictureCount() {
        // Subtracts 1 for the add tile when it is present; for example, 4 URLs plus the tile count
        // as 4.
        return mPicList.contains(DEFAULT_PIC_ADD) ? mPicList.size() - 1 : mPicList.size();
    }

    public MomentDraftInfo getMomentDraftInfo() {
        return mMomentDraftInfo;
    }

    public void onNextClick() {
        // Registered under the current draft id; onCleared removes it under the same id.
        ArticlePublishManager.getInstance()
                .addListener(mMomentDraftInfo.draftId, onArticlePublishListener);
    }

    public boolean canInput() {
        // True while the count is below 500; for example, 499 allows input and 500 blocks it.
        return mContentCount < CONTENT_MAX_LENGTH;
    }

    public void setPicListClickable(boolean clickable) {
        this.isPicListClickable = clickable;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnPreviewBack(MomentEditPlaceholder event) {
        reloadDraft();
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // This needs mMomentDraftInfo, so the draft must have been loaded before the view model is
        // cleared.
        ArticlePublishManager.getInstance()
                .removeListener(mMomentDraftInfo.draftId, onArticlePublishListener);

        EventBus.getDefault().unregister(this);
    }
}
