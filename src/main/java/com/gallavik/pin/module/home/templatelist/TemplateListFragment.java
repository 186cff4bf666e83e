/*
 * Shows a vertically scrolling, paged list of templates, ads and recommended tags inside a
 * SmartRefreshLayout that only loads more from the bottom, with a custom Lottie footer.
 * onViewCreated builds the views, binds the list to the "dataList" value with three item binders
 * and one click handler, passes an optional emotion id from the arguments to vm(), and registers
 * on EventBus until onDestroyView. Every scroll callback may trigger load-more, pushes nearby item
 * top offsets through updateViewState, and picks the item nearest the layout's vertical middle.
 * Tapping a template asks for storage permission before opening the editor, while tapping a tag
 * opens a hash-tag dialog and shrinks the content view until that dialog starts dismissing.
 */
package com.gallavik.pin.module.home.templatelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.UriRouter;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.stat.StatUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;
import com.gallavik.pin.module.edit.poster.PermissionHelper;
import com.gallavik.pin.module.edit.poster.pojo.HashTag;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTag;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.edit.poster.pojo.TemplateAd;
import com.gallavik.pin.module.edit.poster.pojo.TemplateData;
import com.gallavik.pin.module.hashtag.BooleanHolder;
import com.gallavik.pin.module.hashtag.HashTagTemplateListDialogFragment;
import com.gallavik.pin.module.user.userinfo.User;
import com.gallavik.pin.utils.PosterStatManager;

import io.reactivex.functions.Consumer;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 通用模板列表，将作为：
 * 1、首页的（非）默认列表Fragment
 * 2、指定情绪下对应的（特殊）模板列表Fragment
 * <p>
 * 增加：当前item定位，方案“以中线为准”，+ 即将离开viewport的item（如果仅一个，二者相同）
 */
public class TemplateListFragment extends WeltezoBaseFragment<TemplateListViewModel> implements
        MainTabClickListener {
    /**
     * Bundle keys written by newInstance; ARG_EMOTION_ID is read back with -1 standing for "not
     * given", both in onViewCreated and in onPageInit.
     */
    protected static final String ARG_PAGE_NAME = "arg_page_name";
    protected static final String ARG_EMOTION_ID = "arg_emotion_id";

    /**
     * Load-more fires only when the last visible position is past position 2 and within this many
     * positions of the end, so a short first screen alone does not trigger it.
     */
    private static final int LAST_COUNT_TO_LOAD_MORE = 2;
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mSmartRefreshLayout;
    /**
     * Dialog held while the hash-tag detail is open; set in startShowHashTagDetailAnimation and
     * cleared when its dismiss animation starts.
     */
    private HashTagTemplateListDialogFragment mHashTagTemplateListDialogFragment;
    /**
     * Small screenshot of the content view passed to the hash-tag dialog; rebuilt on each open and
     * recycled in onDestroy.
     */
    private Bitmap mDrawingScaleBitmap;

    /**
     * Stores both values in the arguments; pass -1 as emotionId to keep the default list, since
     * onViewCreated only forwards ids other than -1.
     */
    public static TemplateListFragment newInstance(int emotionId, String pageName) {
        TemplateListFragment fragment = new TemplateListFragment();
        Bundle arg = new Bundle();
        arg.putString(ARG_PAGE_NAME, pageName);
        arg.putInt(ARG_EMOTION_ID, emotionId);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.qx_layout_smart_refresh;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page name given to vm() is the fixed "home_page" value, not the ARG_PAGE_NAME
        // argument.
        vm().setPageName("home_page");
        // initViews must run before doBindings, because the binding builder takes mRecyclerView,
        // which is only assigned in initViews.
        initViews(view);
        doBindings();
        // 如果传入了指定emotion Id，交给vm
        int emotionId = getArgumentsSafe().getInt(ARG_EMOTION_ID, -1);
        if (emotionId != -1) {
            vm().setEmotionId(emotionId);
        }
        // Paired with unregister in onDestroyView, so onHashTagTemplateListPageEvent receives
        // events only while this fragment's view exists.
        EventBus.getDefault().register(this);
    }

    private void initViews(View rootView) {
        mSmartRefreshLayout = rootView.findViewById(R.id.refresh_layout);
        // 分页管理：不需要下拉刷新
        mSmartRefreshLayout.setEnableRefresh(false);
        // The custom Footer plays the Lottie loader during load-more and swaps it for a text tip
        // once no more data is flagged.
        mSmartRefreshLayout.setRefreshFooter(new Footer(getContext()));
        mSmartRefreshLayout.setReboundInterpolator(input -> EaseInterpolators.REBOUND_EASE.getInterpolation(input));
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm()).bindLoadingState();

        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        int horPadding = getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
        // Only horizontal padding is set here; the vertical gaps between items come from the item
        // decoration below.
        mRecyclerView.setPadding(horPadding, 0, horPadding, 0);
        // With no item animator, items rebound after data updates change in place without change
        // animations.
        mRecyclerView.setItemAnimator(null);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // Extra spacing: 16dp above position 0, 24dp below every item, otherwise 0.
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(0, 9,
                (side, position, index) -> {
                    if (position == 0 && side == SpaceItemDecoration.SIDE_TOP) {
                        return DensityUtil.dp2px(16f);
                    } else if (side == SpaceItemDecoration.SIDE_BOTTOM) {
                        return DensityUtil.dp2px(24f);
                    } else {
                        return 0;
                    }
                }
        );
        // Resulting gaps: 16dp above the first item and 24dp below every item, including the last.
        mRecyclerView.addItemDecoration(
                itemDecoration
        );
        // One listener handles three jobs in order: load-more, per-item view state, and the
        // current selection.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int itemCount = vm().getItemCount();
                // Example with 10 items: last visible positions 8 and 9 call loadMore, 7 does not;
                // the check runs on every scroll callback, so loadMore is called again on each
                // callback while the condition holds.
                if (lastVisibleItem > LAST_COUNT_TO_LOAD_MORE && lastVisibleItem >= itemCount - LAST_COUNT_TO_LOAD_MORE) {
                    vm().loadMore();
                }

                // update view state
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // -1 means no range; when dy is 0 both ends stay -1 and the update loop below is
                // skipped.
                int updateStartPosition = -1;
                int updateEndPosition = -1;
                // Scrolling down widens the range by one item above the first visible one, the
                // item leaving the viewport; e.g. first 4 and last 7 give positions 3 to 7, while
                // first 0 stays 0.
                if (dy > 0) {
                    if (firstVisibleItem > 0) {
                        updateStartPosition = firstVisibleItem - 1;
                    } else {
                        updateStartPosition = firstVisibleItem;
                    }
                    updateEndPosition = lastVisiblePosition;
                } else if (dy < 0) {
                    updateStartPosition = firstVisibleItem;
                    // Scrolling up widens the range by one item past the last visible one unless
                    // that is already the final item; e.g. first 4, last 7 of 20 items gives
                    // positions 4 to 8.
                    if (lastVisiblePosition < vm().getItemCount() - 1) {
                        updateEndPosition = lastVisiblePosition + 1;
                    } else {
                        updateEndPosition = lastVisiblePosition;
                    }
                }
                // Both ends are always set together, so either test is enough; positions that are
                // not laid out return null from findViewByPosition and are skipped.
                if (updateStartPosition != -1 || updateEndPosition != -1) {
                    for (int i = updateStartPosition; i < updateEndPosition + 1; i++) {
                        View childAt = layoutManager.findViewByPosition(i);
                        if (childAt != null) {
                            int top = childAt.getTop();
                            // Each laid-out item's top, relative to the RecyclerView, is written
                            // into its data row through updateViewState.
                            vm().updateViewState(i, top);
                        }
                    }
                }

                // update currentSelectedPosition
                int visibleItemsCount = lastVisiblePosition - firstVisibleItem + 1;
                // The middle line is half the refresh layout's height, compared below against
                // child tops and bottoms.
                int smartRefreshHeight = mSmartRefreshLayout.getHeight();
                int middleLine = smartRefreshHeight / 2;

                // The chosen item minimises |top - middle| + |bottom - middle|, which equals the
                // item's height when it straddles the middle and grows as it moves away; e.g.
                // middle 500: an item at 300..700 scores 400, one at 600..900 scores 500, so the
                // first wins, and ties keep the earlier item because the test is strict.
                int minDistanceToMiddle = Integer.MAX_VALUE;
                int closestPosition = 0;
                for (int i = 0; i < visibleItemsCount; i++) {
                    // Child index i is mapped to adapter position i + firstVisibleItem.
                    View childAt = layoutManager.getChildAt(i);
                    // this condition won't be triggered, just in case
                    if (childAt == null) {
                        // A null child ends the whole callback, so updateCurrentSelectedPosition
                        // is not called for this scroll event.
                        return;
                    }
                    int top = childAt.getTop();
                    int bottom = childAt.getBottom();
                    int distanceToMiddle = (Math.abs(top - middleLine) + Math.abs(bottom - middleLine));
                    if (minDistanceToMiddle > distanceToMiddle) {
                        minDistanceToMiddle = distanceToMiddle;
                        closestPosition = i + firstVisibleItem;
                    }
                }
                // Clamp to the last index; with an empty list getItemCount is 0, so the position
                // sent on becomes -1.
                if (closestPosition > vm().getItemCount() - 1) {
                    closestPosition = vm().getItemCount() - 1;
                }
                vm().updateCurrentSelectedPosition(closestPosition);
            }
        });
        // Registered here and removed again in onDestroy.
        addExposureViewContainer(mRecyclerView);
    }

    /**
     * Builds the list binding with one binder per item type and a single click handler under the
     * empty event name, binds it to "dataList", then routes the hash-tag and user events coming
     * from vm(); protected so subclasses can replace it.
     */
    protected void doBindings() {
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addItemBinder(new TemplateItemBinder(vm()))
                .addItemBinder(new TemplateAdAdapter(vm()))
                .addItemBinder(new RecommendTagAdapter(vm()))
                .setClickHandler("", new ListItemViewEventHandler<TemplateData>() {
                    @Override
                    public void onListItemViewEvent(String event, int itemPosition, TemplateData item, Object extra, Object view) {
                        // Dispatch follows the runtime type of item.data: Template opens the
                        // editor, TemplateAd opens its jumpUrl, RecommendTag opens the tag dialog,
                        // and any other type does nothing.
                        if (item.data instanceof Template) {
                            Template template = (Template) item.data;
                            StatUtil.event(
                                    "home_page",
                                    "template_use"
                            )
                                    .put("template_id", template.id())
                                    .send();
                            goToPosterEditPage(template);
                        } else if (item.data instanceof TemplateAd) {
                            TemplateAd ad = (TemplateAd) item.data;
                            if (ad != null) {
                                StatUtil.event(
                                        "home_page",
                                        "banner_use"
                                )
                                        .put("banner_id", ad.bannerId)
                                        .send();
                                UriRouter.openUri(getContext(), ((TemplateAd) item.data).jumpUrl, false);
                            }
                        } else if (item.data instanceof RecommendTag) {
                            RecommendTag recommendTag = (RecommendTag) item.data;
                            // An empty template list ends the click with no action; the toast
                            // appears only in debug builds.
                            if (CollectionUtil.isEmpty(recommendTag.templateList)) {
                                if (AppContext.isDebug()) {
                                    ToastUtils.showShort("模板列表数据为空");
                                }
                                return;
                            }
                            Template tempTemplate = null;
                            // The first non-null template that has a hash tag supplies both the
                            // tag id and the template id for the dialog.
                            for (Template template : recommendTag.templateList) {
                                if (template != null && template.hashTag != null) {
                                    tempTemplate = template;
                                    break;
                                }
                            }
                            if (tempTemplate == null || tempTemplate.hashTag == null) {
                                if (AppContext.isDebug()) {
                                    ToastUtils.showShort("模板为空");
                                }
                                return;
                            }
                            StatUtil.event(
                                    "home_page",
                                    "topic_use"
                            )
                                    .put("topic_id", tempTemplate.hashTag.id)
                                    .send();
                            startShowHashTagDetailAnimation(
                                    tempTemplate.hashTag.id,
                                    tempTemplate.templateId
                            );
                        }
                    }
                })
                .build();

        // Starts with an empty list; getItemCount reads this same "dataList" key.
        vm().bind("dataList", Collections.emptyList(), binding);

        final TemplateListFragment fragment = this;

        // 处理 VME_CLICK_HASH_TAG 事件
        vm().bindVmEventHandler(TemplateListViewModel.VME_CLICK_HASH_TAG, (VmEventHandler<TemplateData>) data -> {
            // Only Template items are handled; a template without a hash tag is logged and ignored
            // before any stat event is sent.
            if (data.data instanceof Template) {
                Template item = (Template) data.data;
                HashTag hashTag = item.hashTag;
                if (hashTag == null) {
                    AppLogger.d("Template hashTag is null");
                    return;
                }
                StatUtil.event(
                        "home_page",
                        "topic_click"
                )
                        .put("template_id", item.id())
                        .put("topic_id", item.hashTag != null ? item.hashTag.id : 0)
                        .send();
                fragment.startShowHashTagDetailAnimation(
                        item.hashTag.id,
                        item.templateId
                );
            }
        });

        // A raw VmEventHandler, so the event object is cast to TemplateData; templates with no
        // userInfo are ignored.
        vm().bindVmEventHandler(TemplateListViewModel.VME_CLICK_USER, new VmEventHandler() {
            @Override
            public void onEvent(Object event_) {
                handleUserClick((TemplateData) event_);
            }

            public void handleUserClick(TemplateData templateData) {
                if (templateData.data instanceof Template) {
                    Template template = (Template) templateData.data;
                    if (template.userInfo == null) {
                        return;
                    }
                    goToUserPage(template.userInfo);
                }
            }
        });
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void goToPosterEditPage(final Template poster) {
        // Checked before subscribing, so no permission request starts while the fragment is
        // detached; a toast reports the failure instead.
        if (getActivity() == null || !isAdded()) {
            ToastUtils.showShort("打开编辑界面出错");
            return;
        }

        // The editor opens only when the emitted permission result is true; a denial shows a
        // settings hint, and an error is only logged with its stack trace.
        PermissionHelper.requestStoragePermission(this)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handlePermission((Boolean) o);
                    }

                    public void handlePermission(Boolean granted) throws Exception {
                        if (granted) {
                            ActivityNavigator.startPosterEdit(
                                    getActivity(),
                                    poster,
                                    PosterStatManager.joinKey("home_page", "template_use"),
                                    PosterStatManager.generateStatId(poster)
                            );
                        } else {
                            ToastUtils.showShort("请在设置界面开启相关权限");
                        }
                    }
                },
                        new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                handleError((Throwable) o);
                            }

                            public void handleError(Throwable throwable) throws Exception {
                                AppLogger.d(Log.getStackTraceString(throwable));
                            }
                        });
    }

    private void goToUserPage(User user) {
        ActivityNavigator.startUserActivity(getContext(), user);
    }

    /**
     * Captures the content view through its drawing cache and scales it to 20dp wide at the
     * screen's aspect ratio; e.g. 20dp at density 3 is 60px, so a 1080x2340 screen gives 60x130.
     * If no cache bitmap is returned, mDrawingScaleBitmap keeps its previous value.
     */
    private void getDrawingScaleBitmap() {
        View decorView = getActivity().findViewById(android.R.id.content);
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        Bitmap originDrawingBitmap = decorView.getDrawingCache();
        if (originDrawingBitmap != null) {
            float newWidth = DensityUtil.dp2px(20f);
            float newHeight = newWidth * DensityUtil.getScreenHeight() / DensityUtil.getScreenWidth();
            mDrawingScaleBitmap = Bitmap.createScaledBitmap(originDrawingBitmap, (int) newWidth, (int) newHeight, false);
            decorView.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Recycles only a live bitmap, so later calls on the same bitmap do nothing.
     */
    private void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The screenshot is taken before the content view scales to 0.9, so the dialog receives the
     * unscaled image; starting the dismiss animation scales it back, the dismiss listener calls
     * onPageShow, and onPageHide is called right after the dialog is shown.
     */
    private void startShowHashTagDetailAnimation(int tagId, long templateId) {
        getDrawingScaleBitmap();
        mHashTagTemplateListDialogFragment = HashTagTemplateListDialogFragment.newInstance(
                tagId,
                templateId,
                mDrawingScaleBitmap
        );
        final TemplateListFragment fragment = this;
        mHashTagTemplateListDialogFragment
                .setOnDismissAnimStartListener(() -> fragment.startHideHashTagDetailAnimation());
        mHashTagTemplateListDialogFragment
                .setOnDismissListener(new WeltezoBaseDialogFragment.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogFragment dialogFragment) {
                        vm().onPageShow();
                    }
                });
        mHashTagTemplateListDialogFragment
                .showFragment(getChildFragmentManager());

        View decorView = getActivity().findViewById(android.R.id.content);
        // The pivot sits at the centre, so the 300 ms scale shrinks the page evenly toward its
        // middle.
        decorView.setPivotX(decorView.getWidth() / 2);
        decorView.setPivotY(decorView.getHeight() / 2);
        decorView.animate()
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(300)
                .setInterpolator(EaseInterpolators.SCALE_EASE)
                .start();
        vm().onPageHide();
    }

    /**
     * Reverses the 0.9 scale with the same pivot, duration and easing, then drops the dialog
     * reference.
     */
    private void startHideHashTagDetailAnimation() {
        View decorView = getActivity().findViewById(android.R.id.content);
        decorView.setPivotX(decorView.getWidth() / 2);
        decorView.setPivotY(decorView.getHeight() / 2);
        decorView.animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(300)
                .setInterpolator(EaseInterpolators.SCALE_EASE)
                .start();
        mHashTagTemplateListDialogFragment = null;
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        if (getArgumentsSafe().getInt(ARG_EMOTION_ID, -1) == -1
                && !AppContext.isInitialized()) {
            ToastUtils.showShort("");
        }
        // The initial load runs only when no items are bound yet, so a list that already holds
        // data is not refreshed here.
        if (vm().getItemCount() == 0) {
            initListData();
        }
    }

    /**
     * Protected hook for the first load; subclasses can replace it.
     */
    protected void initListData() {
        vm().refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last screenshot is recycled once the fragment is destroyed.
        releaseBitmap(mDrawingScaleBitmap);
        removeExposureViewContainer(mRecyclerView);
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);
        // Restyles the base error view with a bold message and themed button colours.
        TextView errorMsgText = StateViewFinder.findErrorTextView(errorView);
        errorMsgText.setText("网路信号貌似不太好");
        errorMsgText.setTypeface(Typeface.DEFAULT_BOLD);
        TextView errorBtn = StateViewFinder.findErrorButton(errorView);
        errorBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primarytheme1));
        errorBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text1));
    }

    @Override
    public void onErrorClick(View errorView) {
        super.onErrorClick(errorView);
        // Retry reloads the list from the start through refresh; the empty view below does the
        // same.
        vm().refresh();
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        TextView emptyText = StateViewFinder.findEmptyTextView(emptyView);
        emptyText.setText("暂无数据");
    }

    @Override
    public void onEmptyClick(View emptyView) {
        super.onEmptyClick(emptyView);
        vm().refresh();
    }

    @Override
    protected void onLoadingViewShown(View loadingView) {
        super.onLoadingViewShown(loadingView);
        // Hides the loading tip view so only the loading indicator stays visible.
        View hashTagView = StateViewFinder.findLoadingTipView(loadingView);
        hashTagView.setVisibility(View.GONE);
    }

    @Override
    protected String customPageName() {
        return "home_page";
    }

    @Override
    public void onTabClick() {
        // Tapping the active tab scrolls the list back to the top.
        ViewUtils.scrollToTop(mRecyclerView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHashTagTemplateListPageEvent(BooleanHolder holder) {
        if (holder == null) {
            return;
        }
        if (!isPageShow()) {
            return;
        }
        if (holder.enabled) {
            vm().onPageHide();
        } else {
            vm().onPageShow();
        }
    }

    /**
     * Inner class, so each footer is tied to the fragment instance that creates it in initViews.
     */
    public class Footer extends LinearLayout implements RefreshFooter {
        private LottieAnimationView lottieAnimationView;
        /**
         * Last applied no-more-data state; views are toggled only when it changes, and it also
         * blocks animation changes in onStateChanged.
         */
        private boolean mNoMoreData = false;
        private TextView mTvNoMoreData;

        public Footer(Context context) {
            this(context, null);
        }

        public Footer(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }


        public Footer(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            inflate(context, R.layout.view_template_list_footer, this);
            lottieAnimationView = findViewById(R.id.lottie_loading);
            // The "**" key path matches every layer, so the whole animation is tinted white;
            // SRC_ATOP keeps each layer's own alpha.
            lottieAnimationView.addValueCallback(
                    new KeyPath("**"),
                    LottieProperty.COLOR_FILTER,
                    new SimpleLottieValueCallback<ColorFilter>() {
                        @Override
                        public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                            return createFilter(frameInfo);
                        }

                        public ColorFilter createFilter(LottieFrameInfo<ColorFilter> frameInfo) {
                            return new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        }
                    }
            );
            mTvNoMoreData = findViewById(R.id.no_more_data_tip);
        }

        @Override
        public boolean setNoMoreData(boolean noMoreData) {
            // Returns true whether or not the state changed.
            if (mNoMoreData != noMoreData) {
                mNoMoreData = noMoreData;
                if (noMoreData) {
                    mTvNoMoreData.setVisibility(View.VISIBLE);
                    lottieAnimationView.setVisibility(View.GONE);
                } else {
                    mTvNoMoreData.setVisibility(View.GONE);
                    lottieAnimationView.setVisibility(View.VISIBLE);
                }
            }
            return true;
        }

        @Override
        @NonNull
        public View getView() {
            return this;
        }

        @Override
        @NonNull
        public SpinnerStyle getSpinnerStyle() {
            // Translate style moves the footer together with the content as it slides.
            return SpinnerStyle.Translate;
        }

        @Override
        public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {

        }

        @Override
        public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        }

        @Override
        public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

        }

        @Override
        public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
            // Playback starts when the layout begins its load animation.
            lottieAnimationView.playAnimation();
        }

        @Override
        public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
            // Stops the loader; 100 is the delay in milliseconds the layout waits before closing
            // the footer.
            lottieAnimationView.cancelAnimation();
            return 100;
        }

        @Override
        public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
            // While no more data is flagged, state changes leave the animation alone; otherwise
            // pulling up plays it and returning to None cancels it.
            if (!mNoMoreData) {
                if (newState == RefreshState.PullUpToLoad) {
                    lottieAnimationView.playAnimation();
                } else if (newState == RefreshState.None) {
                    lottieAnimationView.cancelAnimation();
                }
            }
        }

        @Override
        public void setPrimaryColors(int... colors) {

        }

        @Override
        public boolean isSupportHorizontalDrag() {
            return false;
        }

        @Override
        public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

        }

        @Override
        public boolean autoOpen(int duration, float dragRate, boolean animationOnly) {
            // The footer has no open animation of its own, so it leaves auto open to the layout.
            return false;
        }
    }
}
