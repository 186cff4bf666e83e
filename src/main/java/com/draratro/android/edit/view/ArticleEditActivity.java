/*
 * Runs a WebView-based article editor whose page talks to the activity through ArticleJsBridge to
 * load and save the draft, report which field has focus, pick images and pick tags. Each save
 * replaces the draft data, persists it through DraftManager and posts updateViewStateRunnable to
 * the main-thread Handler, which refreshes the word-count tip and the publish button. Image
 * picking is a chain: chooseImages stores the request and JS callback, asks for permissions, opens
 * the picker, and onActivityResult compresses the chosen files on an io thread before completing
 * that callback. Publishing checks the title and content limits, then after login saves the draft,
 * registers a listener and starts the publish; the listener closes the page and opens the article
 * once publishing starts. mDraftInfo is the state shared by all of these paths, and the
 * mSelectPicHandler/mSelectPicRequest pair holds at most one pending image selection.
 */
package com.draratro.android.edit.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.au.utils.check.Preconditions;
import com.au.utils.collection.CollectionUtil;
import com.au.vm.Binding;
import com.google.gson.Gson;
import com.weltezo.android.image.GlideImageEngine;
import com.weltezo.android.manager.rxpermission.RxPermissions;
import com.weltezo.android.polo.ActivityHashTagInfo;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.PictureProcessor;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.log.AppLogger;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.permission.PermissionJsBridge;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.edit.MomentEditIntents;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.draft.DraftFileManager;
import com.draratro.android.edit.draft.DraftManager;
import com.draratro.android.edit.listener.ArticlePublishListenerAdapter;
import com.draratro.android.edit.pojo.ArticleDraftInfo;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.SelectTagsResponse;
import com.draratro.android.edit.tags.ArticleTagDialogFragment;
import com.draratro.android.pojo.PictureDesc;
import com.draratro.android.pojo.SelectPicRequest;
import com.draratro.android.res.ResManager;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.functions.DelayedAction;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the keyboard observer so keyboard hides can be forwarded to the page; the observer is
 * attached only between onResume and onPause.
 */
@PageName("post_edit")
public class ArticleEditActivity extends WeltezoBaseActivity implements KeyboardHeightProvider.KeyboardHeightObserver {

    static {
        // Runs once when the class is loaded, before any instance exists.
        ParallaxBackHelper.getInstance().register(ArticleEditActivity.class);
    }

    // 标题最大字数
    private static final int TITLE_MAX_WORD_COUNT = 30;

    // 正文最大字数
    private static final int CONTENT_MAX_WORD_COUNT = 500;

    /**
     * Matched in onActivityResult to recognise results coming back from the photo picker that
     * openPhotoSelector starts.
     */
    private static final int REQUEST_CODE_CHOOSE = 1003;
    private static final int CHOOSE_IMG_PERMISSIONS = 1004;

    // 图片压缩质量
    private static final int IMAGE_QUALITY = 70;

    /**
     * Reused by the saveDraft bridge call to parse the page's JSON into ArticleDraftInfo.Data.
     */
    private Gson mGson = new Gson();

    private ArticleWebView mWebView;
    private TextView mTvWordCountTips;
    /**
     * Together with mSelectPicRequest this describes the one pending image selection: set in
     * chooseImages, then cleared after success, error, cancel, failure or destroy. A second
     * request overwrites the first.
     */
    private CompletionHandler<ResultForJs> mSelectPicHandler;
    private SelectPicRequest mSelectPicRequest;

    // 当前获取输入焦点的区域，目前主要为 title 或 content
    private String mCurrentFocusArea;

    private TextView mTvPublish;

    /**
     * Created at the end of onCreate; bridge methods check it for null and post UI updates through
     * it instead of touching views directly.
     */
    private Handler mHandler;

    /**
     * The draft being edited: the last saved draft or a new one from onCreate. Every bridge call
     * and the publish flow read or replace its data.
     */
    private ArticleDraftInfo mDraftInfo;

    @Override
    public void onHandleNewIntent(Intent intent) {
        super.onHandleNewIntent(intent);
        AppLogger.info("onHandleNewIntent");


        // A tag passed in the intent replaces every existing tag, so the draft ends up with
        // exactly that one tag. The draft is persisted right away, so the page's loadDraft sees
        // it.
        HashTagInfo hashTagInfo = MomentEditIntents.getHashTagInfo(intent);
        if (hashTagInfo != null) {
            if (mDraftInfo.data == null) {
                mDraftInfo.data = new ArticleDraftInfo.Data();
            }
            if (mDraftInfo.data.tags == null) {
                mDraftInfo.data.tags = new ArrayList<>();
            }
            mDraftInfo.data.tags.clear();
            mDraftInfo.data.tags.add(hashTagInfo);

            // Same save-then-updateLastEdit pair that the saveDraft bridge call and the publish
            // flow use.
            DraftManager.getInstance().saveDraft(mDraftInfo);
            DraftManager.getInstance().updateLastEdit(mDraftInfo);
        }

        // Registered under an empty name before the page loads, so the page can call the bridge
        // methods from its first script.
        mWebView.addJavascriptObject(new ArticleJsBridge(), "");

        boolean supportAnonymous = MomentEditIntents.isAnonymousSupported(intent);

        // Example: with draft id 42 and anonymous allowed, the URL is the edit page path followed
        // by "?draftId=42&supportAnonymous=1".
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.getEditPagePath());
        sb.append("?draftId=").append(mDraftInfo.draftId);
        sb.append("&supportAnonymous=").append(supportAnonymous ? 1 : 0);
        String url = sb.toString();

        AppLogger.info("url = " + url);

        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        } else {
            finish();
            ToastUtils.showShort("资源加载发生错误");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.info("onCreate");

        TextView title = findViewById(R.id.title);
        title.setText(R.string.article_edit_title);

        mTvWordCountTips = findViewById(R.id.word_count_tips);

        // Shows 0 until a draft is known; if a saved draft has content, the count below uses the
        // raw content length, tags included, until the first save recounts it with
        // getContentWordCount.
        updateContentWordCountTips(0);

        mWebView = findViewById(R.id.wv_edit);
        mWebView.setTranslateView(findViewById(R.id.fl_title_bar));

        //获取上一次草稿详情
        mDraftInfo = DraftManager.getInstance().getLastArticleDraft();
        // With no saved draft, a new one is created with an id from ArticlePublishManager; that id
        // also names the draft's image folder in onActivityResult.
        if (mDraftInfo == null) {
            Long id = ArticlePublishManager.getInstance().generateId();
            mDraftInfo = new ArticleDraftInfo(id);
        } else if (mDraftInfo.data != null) {
            updateContentWordCountTips(TextUtils.isEmpty(mDraftInfo.data.content) ? 0 : mDraftInfo.data.content.length());
        }

        //初始化事件
        new Binding(this)
                .bindClick(R.id.tv_cancel, this::onCancelClick)
                .bindClick(R.id.tv_publish, this::onPublishClick);

        // manually calculate keyboard height
        keyboardHeightProvider = new KeyboardHeightProvider(this);
        // Posted so start runs after the WebView's queued work, once the view is in place.
        mWebView.post(() -> keyboardHeightProvider.start());

        mTvPublish = findViewById(R.id.tv_publish);

        // Sets the first state from the loaded draft; a draft whose data is null stays disabled.
        updatePublishState();
        mHandler = new Handler();
    }

    private void updatePublishState() {
        if (canPublish()) {
            mTvPublish.setAlpha(1.0f);
            mTvPublish.setEnabled(true);
        } else {
            mTvPublish.setAlpha(0.5f);
            mTvPublish.setEnabled(false);
        }
    }

    /**
     * Only checks that title and content are present; the length limits are checked later in
     * onPublishClick, so the button can be enabled while a limit is exceeded.
     */
    private boolean canPublish() {
        return mDraftInfo != null && mDraftInfo.data != null && !TextUtils.isEmpty(mDraftInfo.data.title) && !TextUtils.isEmpty(mDraftInfo.data.content);
    }

    /**
     * Example: 501 is over the 500 limit and is shown in the error colour; 500 is shown in the
     * normal colour.
     */
    private void updateContentWordCountTips(int newWordCount) {
        mTvWordCountTips.setText(String.format(getString(R.string.article_edit_content_word_count), newWordCount, CONTENT_MAX_WORD_COUNT));

        if (newWordCount > CONTENT_MAX_WORD_COUNT) {
            mTvWordCountTips.setTextColor(ContextCompat.getColor(this, R.color.textColorError));
        } else {
            mTvWordCountTips.setTextColor(ContextCompat.getColor(this, R.color.default_text3));
        }
    }

    /**
     * Uses the same TextView as the content tip, so the two tips replace each other depending on
     * focus.
     */
    private void updateTitleWordCountTips(int newWordCount) {
        mTvWordCountTips.setText(String.format(getString(R.string.article_edit_title_word_count), newWordCount, TITLE_MAX_WORD_COUNT));

        if (newWordCount > TITLE_MAX_WORD_COUNT) {
            mTvWordCountTips.setTextColor(ContextCompat.getColor(this, R.color.textColorError));
        } else {
            mTvWordCountTips.setTextColor(ContextCompat.getColor(this, R.color.default_text3));
        }
    }

    /**
     * An empty focus area or "content" shows the content count; any other name, such as "title",
     * shows the title count. Posted to mHandler because bridge calls arrive off the main thread.
     */
    private Runnable updateViewStateRunnable = () -> {
        if (TextUtils.isEmpty(mCurrentFocusArea) || "content".equals(mCurrentFocusArea)) {
            //正文总字数
            updateContentWordCountTips(getContentWordCount());
        } else {
            //标题总字数
            updateTitleWordCountTips(getTitleWordCount());
        }

        //更新发布按钮状态
        updatePublishState();
    };

    /**
     * The array key is "hasTags". Example: {"hasTags":[{"id":3,"name":"a"},{"name":""}]} gives one
     * tag with id 3 and name "a"; the nameless entry is skipped, and a missing id becomes -1. Null
     * input or a missing array gives an empty list.
     */
    private List<HashTagInfo> jsonToTagList(JSONObject jsonObject) {
        List<HashTagInfo> hashTags = new ArrayList<>();
        if (jsonObject != null) {
            JSONArray jsonArray = jsonObject.optJSONArray("hasTags");
            if (jsonArray == null) {
                return hashTags;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    String name = obj.optString("name", "");
                    if (!TextUtils.isEmpty(name)) {
                        HashTagInfo mTag = new HashTagInfo();
                        mTag.id = obj.optInt("id", -1);
                        mTag.name = name;
                        hashTags.add(mTag);
                    }
                }
            }
        }
        return hashTags;
    }

    //添加标签
    private void onAddTagsClick(JSONObject jsonObject, CompletionHandler<ResultForJs> handler) {
        // Created once with 7 and then reused; the selected tags are reset from the page's JSON
        // each time it opens.
        if (mTagDialogFragment == null) {
            mTagDialogFragment = ArticleTagDialogFragment.newInstance(7);
        }

        mTagDialogFragment.setSelectedTags(jsonToTagList(jsonObject));

        // The listener is replaced on every open, so only the latest JS callback is completed. It
        // reports whatever tags are selected at the moment of dismissal.
        mTagDialogFragment.setOnDismissListener(dialogFragment -> {
            ResultForJs<SelectTagsResponse> result = ResultForJs.newSuccessInstance(
                    new SelectTagsResponse(mTagDialogFragment.getSelectTags()));
            handler.complete(result);
        });
        mTagDialogFragment.showFragment(getSupportFragmentManager());
    }

    //标签选择浮层
    private ArticleTagDialogFragment mTagDialogFragment;


    //取消编辑文章
    void onCancelClick(View view) {
        StatUtil.event(StatUtil.getPageName(this), "cancel_click").report();

        ArticleEditActivity.this.finish();
    }

    //发布文章
    void onPublishClick(View view) {
        // A missing title skips every check below and falls through to the toast and scroll to the
        // top at the end.
        if (mDraftInfo != null && mDraftInfo.data != null
                && !TextUtils.isEmpty(mDraftInfo.data.title)) {

            if (TextUtils.isEmpty(mDraftInfo.data.content)) {
                ToastUtils.showShort("故事正文不能为空");
                return;
            }

            //校验标题字数
            if (mDraftInfo.data.title.length() > TITLE_MAX_WORD_COUNT) {
                ToastUtils.showShort("故事标题字数超过限制，请删减");
                return;
            }

            //校验故事字数
            if (getContentWordCount() > CONTENT_MAX_WORD_COUNT) {
                ToastUtils.showShort("故事字数超过限制，请删减");
                return;
            }

            // Image sources are taken from the content HTML and stored on the draft before it is
            // saved and published.
            List<String> imageList = DraftManager.getInstance().extractImageSrcs(mDraftInfo.data.content);

            mDraftInfo.imageLocalPathList = imageList;
            AppLogger.info("imageLocalPathList = %s", mDraftInfo.imageLocalPathList);
            StatUtil.event(StatUtil.getPageName(this), "publish_click").put("title", mDraftInfo.data.title)
                    .report();
            // The returned action is kept through setDelayAction; its body saves the draft, then
            // registers the listener before publish starts, so the listener is already in place
            // when publish calls back.
            setDelayAction(LoginHelper.runAfterLogin(this, new DelayedAction() {
                @Override
                public void run(boolean loginSucceed) {
                    DraftManager.getInstance().saveDraft(mDraftInfo);
                    DraftManager.getInstance().updateLastEdit(mDraftInfo);
                    //注册发布监听器，发布开始时关闭页面
                    ArticlePublishManager.getInstance().addListener(mDraftInfo.draftId, mArticlePublishListener);
                    ArticlePublishManager.getInstance().publish(mDraftInfo);
                }
            }));
            return;
        }

        ToastUtils.showShort("故事标题不能为空");
        mWebView.scrollTo(0, 0);
    }

    private int getContentWordCount() {
        // Tags are stripped first, then whitespace, then &nbsp; entities. For example, "<p>Hi
        // there</p>&nbsp;" becomes "Hithere", which counts as 7. Length counts UTF-16 units, so a
        // character outside the BMP counts as 2.
        if ((mDraftInfo.data == null || TextUtils.isEmpty(mDraftInfo.data.content))) {
            return 0;
        }
        String content = mDraftInfo.data.content;
        //正文统计需要去掉空格、空行和html标签
        content = content.replaceAll("<[^>]*>", "")
                .replaceAll("\\s+", "")
                .replaceAll("&nbsp;", "");
        return content.length();
    }

    /**
     * Same stripping as for the content. Example: "<b>My title</b>" becomes "Mytitle", which
     * counts as 7.
     */
    private int getTitleWordCount() {
        if ((mDraftInfo.data == null || TextUtils.isEmpty(mDraftInfo.data.title))) {
            return 0;
        }
        String title = mDraftInfo.data.title;
        title = title.replaceAll("<[^>]*>", "")
                .replaceAll("\\s+", "")
                .replaceAll("&nbsp;", "");
        return title.length();
    }

    /**
     * Added per draft id in onPublishClick and removed per draft id in onDestroy. onStart fires
     * when publishing begins, not when it ends.
     */
    ArticlePublishListenerAdapter mArticlePublishListener = new ArticlePublishListenerAdapter() {
        @Override
        public void onStart(ArticlePublishInfo info) {
            super.onStart(info);

            finish();
            ArticlePublishManager.getInstance().removeGlobalListener(mArticlePublishListener);



            BaseArticleInfo mArticle = ArticlePublishManager.getInstance().buildArticleInfo(info);
            // Only an Article result opens the article screen; any other BaseArticleInfo just
            // leaves the page closed.
            if (mArticle instanceof Article) {
                ActivityNavigator.startArticle(ArticleEditActivity.this, (Article) mArticle, true, StatUtil.getPageName(ArticleEditActivity.this));

                if (mArticle.tagList != null && !mArticle.tagList.isEmpty()) {
                    ActivityHashTagInfo activityHashTagInfo = ActivityHashTagInfo.findActivityHashTag(mArticle.tagList);
                    if (activityHashTagInfo != null) {
                        // Shown 500 ms after the article screen is started, through AppContext
                        // rather than this finishing activity.
                        AppContext.postDelayed(() -> showActivityHashTag(activityHashTagInfo), 500);
                    }
                }
            }

        }

        private void showActivityHashTag(ActivityHashTagInfo activityHashTagInfo) {
            ActivityNavigator.startPublishSuccessDialog(ArticleEditActivity.this, activityHashTagInfo);
        }
    };

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_article_edit;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    /**
     * Methods the page calls by name; they run off the main thread, which is why view updates go
     * through mHandler.
     */
    class ArticleJsBridge extends PermissionJsBridge {
        @JavascriptInterface
        @Override
        public void chooseImage(JSONObject args, final CompletionHandler<ResultForJs> callback) {
            AppLogger.info("js call chooseImage:%s", args != null ? args.toString() : "");

            ArticleEditActivity.this.chooseImages(SelectPicRequest.from(args), callback);
        }

        @JavascriptInterface
        @Override
        public void saveDraft(JSONObject args, final CompletionHandler<ResultForJs> callback) {

            AppLogger.info("js call saveDraft:%s", args != null ? args.toString() : "");
            // None of the paths in this method completes callback; every early return only logs.
            if (args == null) {
                AppLogger.warn("js call saveDraft, but args is null");
                return;
            }


            Long draftId = args.optLong("draftId");
            if (draftId == null) {
                AppLogger.warn("js call saveDraft, but draftId is null");
                return;
            }

            // A save carrying a different draft id than the one loaded into the URL is ignored.
            if (mDraftInfo.draftId.longValue() != draftId.longValue()) {
                AppLogger.warn("js call saveDraft, but draftId is unequal");
                return;
            }

            String dataStr = args.optString("data");
            if (TextUtils.isEmpty(dataStr)) {
                AppLogger.warn("js call saveDraft, but data is null");
                return;
            }

            //更新草稿详情
            ArticleDraftInfo.Data newData = mGson.fromJson(dataStr, ArticleDraftInfo.Data.class);
            mDraftInfo.data = newData;


            //持久化
            DraftManager.getInstance().saveDraft(mDraftInfo);
            DraftManager.getInstance().updateLastEdit(mDraftInfo);


            //跟新发布按钮状态、字数提示
            if (mHandler != null) {
                mHandler.post(updateViewStateRunnable);
            }
        }

        @JavascriptInterface
        @Override
        public void loadDraft(JSONObject args, final CompletionHandler<ResultForJs> callback) {
            AppLogger.info("js call loadDraft:%s", args != null ? args.toString() : "");

            // Hands the page the whole current draft, including any tag set by onHandleNewIntent.
            ResultForJs<ArticleDraftInfo> result = ResultForJs.newSuccessInstance(mDraftInfo);
            callback.complete(result);
        }

        //添加标签
        @JavascriptInterface
        public void addTags(JSONObject args, final CompletionHandler<ResultForJs> callback) {

            onAddTagsClick(args, callback);
        }

        @JavascriptInterface
        @Override
        public void focusArea(JSONObject args, final CompletionHandler<ResultForJs> callback) {
            // The parent handler runs first; the focus name is then stored as given, and any value
            // other than "content" makes the runnable show the title count.
            super.focusArea(args, callback);

            AppLogger.info("js call focusArea:%s", args != null ? args.toString() : "");

            if (args == null) {
                return;
            }

            String area = args.optString("name");
            if (TextUtils.isEmpty(area)) {
                return;
            }


            mCurrentFocusArea = area;
            //跟新发布按钮状态、字数提示
            if (mHandler != null) {
                mHandler.post(updateViewStateRunnable);
            }
        }
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE) {
            if (resultCode == Activity.RESULT_OK) {

                List uriList = Matisse.a(data);
                //在子线程中格式化图片
                File imgContainDir = new File(DraftFileManager.getInstance().getDraftDir(mDraftInfo.draftId), "img");

                AppLogger.info("format pictures before callback chooseImage complete handler.");
                // Compression runs on an io thread with the request's width and height and quality
                // 70; the result is handled on the main thread, where the JS callback and views
                // may be used.
                Observable.fromCallable(() -> new PictureProcessor().compressPictures(
                        uriList,
                        mSelectPicRequest.width,
                        mSelectPicRequest.height,
                        IMAGE_QUALITY,
                        imgContainDir.getAbsolutePath()
                )).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(pictureDescs -> {
                            //回调 js
                            if (mSelectPicHandler != null) {
                                AppLogger.info("callback chooseImage completeHandler,size:%d",
                                        pictureDescs.size());
                                mSelectPicHandler.complete(buildSelectPicResult(pictureDescs));

                                mSelectPicHandler = null;
                                // Waits 800 ms before Android O and 500 ms from O onward before
                                // running keyboardCompatibleRunnable.
                                long delay = 0;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    delay = 800;
                                } else {
                                    delay = 500;
                                }
                                mHandler.postDelayed(keyboardCompatibleRunnable, delay);
                            } else {
                                AppLogger.warn("chooseImage completeHandler is null when formatter done.");
                                Preconditions.checkState(false);
                            }

                            // Cleared on every outcome so the next chooseImage starts fresh.
                            mSelectPicRequest = null;
                        }, throwable -> {
                            // On a compression error both fields are cleared without completing
                            // the page's callback.
                            mSelectPicHandler = null;
                            mSelectPicRequest = null;
                        });
            } else {
                AppLogger.info("user cancel chooseImage");

                // A cancelled or failed picker result clears the pending pair without completing
                // the page's callback.
                mSelectPicHandler = null;
                mSelectPicRequest = null;
            }
        }
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void chooseImages(SelectPicRequest request, final CompletionHandler<ResultForJs> completeHandler) {

        //检测请求参数
        if (request != null && completeHandler != null) {
            // Stored before the permission prompt so onActivityResult can read the target size
            // after the picker returns.
            mSelectPicRequest = request;

            //检测文件大小规则
            if (mSelectPicRequest.width <= 0) {
                mSelectPicRequest.width = DensityUtil.getScreenWidth();
            }

            if (mSelectPicRequest.height <= 0) {
                mSelectPicRequest.height = DensityUtil.getScreenHeight();
            }

            mSelectPicHandler = completeHandler;

            //检测权限，再触发选择动作
            RxPermissions rxPermissions = new RxPermissions(ArticleEditActivity.this);
            // The grant state is read again with EasyPermissions instead of from permResults.
            // Storage is required; the camera only adds the capture option.
            rxPermissions.request2(getString(R.string.perm_request_choose_image_permissions_tips),
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA)
                    .subscribe(permResults ->
                    {
                        boolean hasReadStroage = EasyPermissions.hasPermissions(AppContext.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        boolean hasCamera = EasyPermissions.hasPermissions(AppContext.getContext(), Manifest.permission.CAMERA);
                        if (hasReadStroage) {
                            openPhotoSelector(hasCamera);
                        } else {
                            notifySelectPicFailure("no read_external_storage permission");
                        }
                    }, throwable -> notifySelectPicFailure(throwable.getMessage()));
        } else {
            Preconditions.checkArgument(false, "Invalid picture selection args");
        }
    }

    private ResultForJs<List<PictureDesc>> buildSelectPicResult(List<PictureDesc> pics) {
        ResultForJs<List<PictureDesc>> resultForJs = new ResultForJs<>(0, null, null);
        if (CollectionUtil.isEmpty(pics)) {
            resultForJs.code = 1;
        } else {
            resultForJs.code = 200;
            for (PictureDesc picture : pics) {
                picture.localPath = "file://" + picture.localPath;
            }
            resultForJs.data = pics;
        }
        return resultForJs;
    }


    /**
     * Completes the stored callback with a failure and clears the pending pair.
     */
    private void notifySelectPicFailure(String message) {
        mSelectPicHandler.complete(ResultForJs.newFailureInstance(message));
        mSelectPicHandler = null;
        mSelectPicRequest = null;
    }

    /**
     * Creates the loading dialog once, shows it if it is hidden, then dismisses it in the same
     * run.
     */
    private Runnable keyboardCompatibleRunnable = new Runnable() {
        @Override
        public void run() {
            if (mKeyboardCompatibleDialog == null) {
                mKeyboardCompatibleDialog = DialogUtils.showLoading(ArticleEditActivity.this);
            }

            if (!mKeyboardCompatibleDialog.isShowing()) {
                mKeyboardCompatibleDialog.show();
            }

            mKeyboardCompatibleDialog.dismiss();
        }
    };

    private Dialog mKeyboardCompatibleDialog;

    /**
     * Results come back through onActivityResult with REQUEST_CODE_CHOOSE. Capture is enabled only
     * when the camera permission is granted, using a FileProvider authority of the package name
     * plus ".provider".
     */
    private void openPhotoSelector(boolean hasCamera) {
        SelectionCreator mSelectionCreator = Matisse.from(this)
                .choose(MimeType.ofImage())
                .a(true)
                .b(true)
                .b(9);

        if (hasCamera) {
            mSelectionCreator.c(true)
                    .captureStrategy(new CaptureStrategy(false, getPackageName() + ".provider"));
        }

        mSelectionCreator.e(DensityUtil.getDisplayWidth() / 4)
                .c(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideImageEngine())
                .a(R.style.PicSelectorStyle)
                .f(REQUEST_CODE_CHOOSE);

    }

    private KeyboardHeightProvider keyboardHeightProvider;


    /**
     * Only a height of zero or below is forwarded; the page gets no event when the keyboard opens.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        //判断键盘敛起后，通知webview键盘被敛起，发送事件，供前端处理键盘被敛起时的事件
        if (height <= 0) {
            mWebView.callHandler("keyboardHidden", null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached while paused so no height events reach the page; onResume attaches it again.
        keyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyboardHeightProvider.setKeyboardHeightObserver(this);
    }

    @Override
    protected void onDestroy() {

        // Dropping the pending pair makes any later picker or compression result skip the JS
        // callback.
        mSelectPicHandler = null;
        mSelectPicRequest = null;

        // Removes queued UI updates and the delayed dialog runnable so neither runs after destroy.
        mHandler.removeCallbacks(updateViewStateRunnable);
        mHandler.removeCallbacks(keyboardCompatibleRunnable);

        //移除WebView
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        mWebView.destroy();
        super.onDestroy();
        keyboardHeightProvider.close();
        // The listener was added under this draft id, so it is removed under the same id.
        ArticlePublishManager.getInstance().removeListener(mDraftInfo.draftId,  mArticlePublishListener);

    }
}
