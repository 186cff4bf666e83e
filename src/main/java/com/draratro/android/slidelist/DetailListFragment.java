/*
 * Hosts a vertical pager of detail pages, one per content item, backed by a DetailListVM whose
 * model comes either from a "vote" URI or from ListModelCache under the argument key. init runs in
 * onCreate and onHandleNewIntent and must run before onViewCreated builds the FragmentAdapter,
 * which creates each page by reflection from the stored fragment class name. Page changes go
 * through onPageSelected(int), which hands the shared header and footer views to the selected page
 * and takes them from the previous one. A page that does not exist yet is selected later through a
 * one-shot lifecycle callback.
 */
package com.draratro.android.slidelist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.au.pattern.collection.ListObserver;
import com.au.utils.collection.CollectionUtil;
import com.au.utils.reflect.ReflectUtils;
import com.au.vm.Binding;
import com.au.vm.view.BaseViewProperty;
import com.weltezo.android.shuoshuo.SlideGuideManager;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.NetworkUtil;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.view.VoteDetailFragment;
import com.draratro.android.pojo.ContentItem;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The view model type is the raw DetailListVM, so item access is typed as ContentItem.
 */
public class DetailListFragment extends WeltezoBaseFragment<DetailListVM> {

    public static final String KEY_FRAGMENT_CLASS = "fragment_class";
    public static final String KEY_MODEL = "model";
    public static final String KEY_POSITION = "position";
    public static final String KEY_IS_OWNER = "is_owner";
    public static final String KEY_EXTRA_LIST = "extra_list";

    private View mErrorView;
    private ViewPager mViewPager;
    private View mHeaderView;
    private View mFooterView;
    private Uri mUriData;
    /**
     * Position whose page receives this fragment's own arguments and URI; getItem resets it to -1
     * after the first use.
     */
    private int mJumpPosition = -1;
    /**
     * Initial page from the URI (0) or the arguments; -1 means none, so no selection is forced in
     * onViewCreated.
     */
    private int mSpecifiedPosition = -1;
    private FragmentAdapter mAdapter;
    /**
     * Last position handled by onPageSelected; -1 until the first selection, so the first page
     * always counts as a forward move.
     */
    private int mLastIndex = -1;
    private String mFragmentClass;
    private ListObserver<ContentItem> mListObserver;

    /**
     * Delegates to the current page; false when no page exists at the current index.
     */
    public boolean canScrollVertically(int direction) {
        BaseDetailFragment fragment = getCurrentSubFragment();
        return (null != fragment) ? fragment.canScrollVertically(direction) : false;
    }

    /**
     * Only takes effect if called before onCreate, which passes mUriData to init.
     */
    public void setUriData(Uri data) {
        mUriData = data;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_detail_list;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArgumentsSafe();
        // The saved pager position overrides the argument position on a copy of the arguments, so
        // the stored arguments keep their original value.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_POSITION)) {
            arguments = new Bundle(arguments);
            arguments.putInt(KEY_POSITION, savedInstanceState.getInt(KEY_POSITION));
        }
        init(arguments, mUriData);
    }

    @Override
    public void onHandleNewIntent(Intent intent) {
        super.onHandleNewIntent(intent);
        init(getArgumentsSafe(), intent.getData());
    }

    /**
     * Any failure here, such as a missing or non-numeric "id" query parameter, an unknown host or
     * no cached model for the key, is caught below and finishes the host activity.
     */
    private void init(final Bundle arguments, Uri data) {
        try {
            boolean isOwner = false;
            List<Integer> extraIntegerList = null;
            ListPageModel model;
            String key;
            if (null != data) {
                String host = data.getHost();
                // For URI input the host string serves as the model key, which only has to be
                // non-empty for the view model to be initialised.
                key = host;
                long id = Long.valueOf(data.getQueryParameter("id"));
                switch (host) {
                    case "vote": {
                        mFragmentClass = VoteDetailFragment.class.getName();
                        model = new SingleListPageModel<>(VoteContentItem.construct(id));
                        isOwner = true;
                        mSpecifiedPosition = 0;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid host of Uri data:" + host);
                }
            } else {
                mSpecifiedPosition = arguments.getInt(KEY_POSITION, -1);

                mFragmentClass = arguments.getString(KEY_FRAGMENT_CLASS, "");
                key = arguments.getString(KEY_MODEL, "");
                isOwner = arguments.getBoolean(KEY_IS_OWNER, false);
                extraIntegerList = arguments.getIntegerArrayList(KEY_EXTRA_LIST);
                model = ListModelCache.getInstance().get(key);
            }
            mJumpPosition = mSpecifiedPosition;
            // Skips setup when the view model already has a model, so repeated calls such as a new
            // intent do not re-register the observer or reset the position.
            if (!TextUtils.isEmpty(key) && !vm().isInited()) {
                if (model.getList() != null) {
                    vm().mList = model.getList();
                }

                if (vm().mList != null) {
                    final DetailListFragment fragment = this;
                    // The observer refreshes the adapter on every list change and hides the error
                    // view once the list holds a single ContentItem.
                    vm().mList.register(mListObserver = (observed, change) -> {
                        fragment.mAdapter.notifyDataSetChanged();
                        if (null == vm().mList) {
                            return;
                        }
                        if (vm().mList.size() == 1 && vm().mList.get(0) instanceof ContentItem) {
                            if (mErrorView != null && mErrorView.getVisibility() == View.VISIBLE) {
                                mErrorView.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                // The observer is registered before init because init may start a refresh, whose
                // results arrive through the list.
                vm().init(model, buildExtraContentItemList(extraIntegerList), mSpecifiedPosition, isOwner);
            }
        } catch (Throwable e) {
            // getContext is cast to Activity, so the host context must be an Activity.
            e.printStackTrace();
            ((Activity)getContext()).finish();
        }
    }

    private BaseDetailFragment getCurrentSubFragment() {
        return mAdapter.getFragment(mViewPager.getCurrentItem());
    }

    /**
     * Returns a new empty list whatever the input, so getItemInfo maps pager positions straight to
     * model positions.
     */
    private List<ContentItem> buildExtraContentItemList(List<Integer> extraIntegerList) {
        List<ContentItem> extraContentItemList = new ArrayList<>();
        return extraContentItemList;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reopen the same page after recreation.
        outState.putInt(KEY_POSITION, mViewPager.getCurrentItem());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeaderView = view.findViewById(R.id.layout_header);
        mFooterView = view.findViewById(R.id.layout_footer);
        View prepareView = mFooterView.findViewById(R.id.tv_prepare_answer);
        prepareView.setBackground(DrawableUtils.createSolidDrawable(getResources().getColor(R.color.default_background1),
                (float) DensityUtil.dpToPx(16.0F)));
        mViewPager = view.findViewById(R.id.vp_list);
        // Keeps one page on each side alive, so neighbours usually already exist when selected.
        mViewPager.setOffscreenPageLimit(1);
        mErrorView = getView().findViewById(R.id.fl_error);
        DrawableUtils.roundCorners(view.findViewById(R.id.tv_home_refresh));

        mAdapter = new FragmentAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setPageTransformer(true, new SlidePageTransformer());
        // Dragging hides and deactivates the slide guide; it becomes active again when scrolling
        // settles.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        SlideGuideManager.getInstance().setActive(true);
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        SlideGuideManager.getInstance().dismissGuide();
                        SlideGuideManager.getInstance().setActive(false);
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
                AppLogger.d("-------- selected position: " + position);
                DetailListFragment.this.onPageSelected(position);
            }
        });

        doBinding();

        // Forces the initial selection; if the pager later reports the same position, the
        // mLastIndex check drops it.
        if (vm().getItemCount() > 0 && mSpecifiedPosition >= 0) {
            AppLogger.d("-------mSpecifiedPosition: " + mSpecifiedPosition);
            onPageSelected(mSpecifiedPosition);
        }
    }

    private void onPageSelected(final int position) {
        if (mLastIndex == position) {
            return;
        }

        // Only forward moves post PageSelectEvent and may trigger load-more, e.g. 0 to 3 posts,
        // but 3 back to 2 does not.
        if (position > mLastIndex) {
            String key = getArgumentsSafe().getString(KEY_MODEL, "");
            EventBus.getDefault().post(new PageSelectEvent(key, position));
            vm().onPageSelected(position);
        }

        // The previous page loses the shared header and footer before the new page takes them, so
        // only one page holds them.
        if (mLastIndex >= 0) {
            BaseDetailFragment fragment = mAdapter.getFragment(mLastIndex);
            if (fragment != null) {
                onPageUnSelected(fragment);
            }
        }

        mLastIndex = position;

        // The item is read now and captured, so a delayed selection still uses the item of this
        // selection.
        final ContentItem contentItem = vm().getItemInfo(position);
        BaseDetailFragment fragment = mAdapter.getFragment(position);
        if (fragment != null) {
            // The live fragment gets the selection directly, whether or not it already shows this
            // item, so no lifecycle callback is needed.
            onPageSelected(fragment, contentItem);
            return;
        }

        // The fragment is not ready yet: wait until its activity is created.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
                Fragment fragment = mAdapter.getFragment(position);
                // Callbacks for other pages are ignored, and the callback stays registered until
                // the page for this position appears.
                if (fragment != f) {
                    return;
                }

                // Unregistering first keeps this a one-shot callback.
                fm.unregisterFragmentLifecycleCallbacks(this);
                onPageSelected((BaseDetailFragment) f, contentItem);
            }
        }, false);
    }

    private void onPageSelected(BaseDetailFragment<BaseDetailViewModel> fragment, ContentItem contentItem) {
        fragment.setHeaderView(mHeaderView);
        fragment.setFooterView(mFooterView);
        fragment.setUserVisibleHint(true);
        // Single mode is passed along so the page can tell a lone item from a list.
        fragment.onPageSelected(contentItem, vm().isSingleMode());
    }

    private void onPageUnSelected(BaseDetailFragment<BaseDetailViewModel> fragment) {
        fragment.setHeaderView(null);
        fragment.setFooterView(null);
        fragment.setUserVisibleHint(false);
        fragment.onPageUnselected();
    }

    private void doBinding() {
        // Binds the pager index property to the ViewPager and the refresh button to
        // onRefreshClick.
        new Binding(this)
                .bindViewProperties(mViewPager, new BaseViewProperty[]{vm().mPagerIndex})
                .bindClick(R.id.tv_home_refresh, this::onRefreshClick);

        vm().bind(
                "dataLoadingState",
                new ValueObserver<ListPageViewModel.State>() {
                    @Override
                    protected void onValueChanged(ListPageViewModel.State state) {
                        switch (state) {
                            // A fresh initial load hides any earlier error.
                            case STATE_INIT_REFRESHING:
                                getView().findViewById(R.id.fl_error).setVisibility(View.GONE);
                                break;
                            case STATE_ERROR:
                                mErrorView.setVisibility(View.VISIBLE);
                                TextView errorMsg = getView().findViewById(R.id.tv_loading_error);
                                String msg = vm().getErrorMsg();
                                // Falls back to a fixed message when the view model gives none.
                                errorMsg.setText(TextUtils.isEmpty(msg) ? "网络信号貌似不太好" : msg);
                                break;
                        }
                    }
                }
        );
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        vm().onPageShow();
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        vm().onPageHide();
    }

    /**
     * Haptic feedback happens even when there is no network, in which case nothing is loaded.
     */
    void onRefreshClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            return;
        }
        // refresh asserts unless the view model loads by itself, which init decides.
        vm().refresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view exists, mAdapter and mViewPager may not be set, so nothing is forwarded.
        if (!isAdded() || getView() == null) {
            return;
        }
        Fragment fragment = mAdapter.getFragment(mViewPager.getCurrentItem());
        // Forwards the hint only to the current, added page and only when its hint differs.
        if (fragment == null || !fragment.isAdded() || fragment.getUserVisibleHint() == isVisibleToUser) {
            return;
        }
        fragment.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters so the observable list, which can outlive this fragment through the cache,
        // no longer calls back here.
        if (mListObserver != null) {
            vm().mList.unregister(mListObserver);
            mListObserver = null;
        }

        // Only the owner removes the cached model, under the model key from the arguments.
        if (vm().isOwner()) {
            ListModelCache.getInstance().remove(getArgumentsSafe().getString(KEY_MODEL, ""));
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the current page is resumed; the others stay
     * started.
     */
    public class FragmentAdapter extends FragmentStatePagerAdapter {
        public FragmentAdapter(@NonNull FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return vm().getItemCount();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            try {
                ContentItem item = vm().getItemInfo(position);
                // mFragmentClass must name a BaseDetailFragment subclass that ReflectUtils can
                // instantiate; otherwise getItem throws IllegalStateException.
                BaseDetailFragment slideFragment = (BaseDetailFragment) ReflectUtils.newInstance(Class.forName(mFragmentClass));

                // Only the first page created at the jump position receives this fragment's
                // arguments and URI; a later recreation at that position does not.
                if (position == mJumpPosition) {
                    mJumpPosition = -1;
                    slideFragment.setArguments(getArgumentsSafe());
                    slideFragment.setUriData(mUriData);
                }

                slideFragment.setArgumentFromItemData(item, position, vm().isSingleMode());
                // Pages do not show their own header and footer because onPageSelected lends them
                // the shared ones.
                slideFragment.getArgumentsSafe().putBoolean("extra_show_custom_header", false);
                slideFragment.getArgumentsSafe().putBoolean("extra_show_custom_footer", false);
                return slideFragment;
            } catch (Throwable e) {
                e.printStackTrace();
                throw new IllegalStateException("Cannot create page fragment: " + mFragmentClass, e);
            }
        }

        // Reads the adapter's internal fragment list by reflection.
        @Nullable
        public BaseDetailFragment getFragment(int position) {
            // A null result means the position is out of range or that list holds no fragment
            // there yet, and callers then wait or skip.
            ArrayList list = (ArrayList) ReflectUtils.getFieldValue(this, new String[]{"mFragments"});
            if (CollectionUtil.isEmpty((Collection) list)) {
                return null;
            }
            if (position >= 0 && position < list.size()) {
                return (BaseDetailFragment) list.get(position);
            }
            return null;
        }
    }
}
