/*
 * Shows poster templates grouped by emotion as tabs over a pager, with one list page per emotion,
 * once the view model's "emotion_list" binding delivers data. Template clicks and download
 * progress from every page go through two shared listeners into PosterEditViewModel, which
 * receives the chosen template. The fragment also posts a guide overlay event for the typesetting
 * button once three conditions all hold: the content view has been shown, the fragment is resumed,
 * and a template has finished downloading. Whichever of these happens last triggers the post.
 */
package com.gallavik.pin.module.edit.poster.template;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.au.utils.collection.CollectionUtil;
import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.guide.GuideOverlayHolder;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.StateViewBinder;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.edit.poster.pojo.Emotion;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.utils.PosterStatManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TemplateCategoryFragment extends WeltezoBaseFragment<TemplateCategoryViewModel> {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewGroup mTemplateContainer;
    private List<TemplateCategoryListFragment> mFragments = new ArrayList<>();
    private PosterEditViewModel mPosterEditViewModel;
    /**
     * Set when the content view was shown before the guide event could be posted, and cleared when
     * the event is finally sent, so a deferred post goes out once.
     */
    private boolean isDelaySendEvent;
    /**
     * Set true by the template-downloaded event and not reset in this class.
     */
    private boolean isTemplateDownloaded;

    /**
     * Shared by all page fragments. It remembers which page last made a choice so that only that
     * page's highlight is cleared when another page is used.
     */
    private OnTemplateItemClickListener mOnTemplateItemClickListener
            = new OnTemplateItemClickListener() {
        @Override
        public void onItemClick(Template template) {
            // The source page is taken to be the one the pager currently shows.
            TemplateCategoryListFragment nextFragment = mFragments.get(mViewPager.getCurrentItem());
            if (mPreSelectedFragment != null && nextFragment != mPreSelectedFragment) {
                mPreSelectedFragment.clearSelectedItem();
            }
            mPosterEditViewModel.updateTemplate(template);
            mPreSelectedFragment = nextFragment;
            StatUtil.newEvent("edit_page", "template_use")
                    .addParams(PosterStatManager.createStatParams(
                            mPosterEditViewModel.getPosterDraftInfo(),
                            mPosterEditViewModel.getPoster()))
                    .send();
        }
    };

    /**
     * Forwards download progress from any page straight to the poster edit view model.
     */
    private OnTemplateDownloadListener mOnTemplateDownloadListener
            = new OnTemplateDownloadListener() {
        @Override
        public void onStart() {
            mPosterEditViewModel.downloadTemplateStart();
        }

        @Override
        public void onSuccess() {
            mPosterEditViewModel.downloadTemplateSuccess();
        }

        @Override
        public void onFailure() {
            mPosterEditViewModel.downloadTemplateFailure();
        }
    };
    /**
     * The page that made the most recent template choice; null until the first click.
     */
    private TemplateCategoryListFragment mPreSelectedFragment;
    /**
     * True between onResume and onPause; it gates posting of the guide event.
     */
    private boolean isShowing;
    private View mViewTypeSetting;
    private static final int VIEW_TYPE_SETTING_ORIGINAL_SIZE
            = DensityUtil.dp2px(92.0F);
    private int mTouchSlop;
    private ImageView mIvTypeSetting;
    private TextView mTvTypeSetting;



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is obtained with the activity as owner, so template choices go to the
        // editor-level view model rather than one scoped to this fragment.
        mPosterEditViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        initView(view);
        doBinding();
    }


    private void initView(View view) {
        // Forces the panel to a fixed height of 150dp regardless of the layout file.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = DensityUtil.dp2px(150.0F);
        view.setLayoutParams(params);
        mTabLayout = view.findViewById(R.id.tab_layout);
        mTemplateContainer = view.findViewById(R.id.template_container);
        mViewPager = view.findViewById(R.id.viewpager);
        mViewTypeSetting = view.findViewById(R.id.typesetting_view);
        // Tapping the typesetting button asks the view model for a recommended template and logs a
        // change_click event.
        ViewUtils.setThrottledClickListener(mViewTypeSetting, v -> {
            mPosterEditViewModel.getRecommendTemplate();
            StatUtil.newEvent("edit_page", "change_click")
                    .addParams(PosterStatManager.createStatParams(
                            mPosterEditViewModel.getPosterDraftInfo(),
                            mPosterEditViewModel.getPoster()))
                    .send();
        });
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mIvTypeSetting = view.findViewById(R.id.iv_typesetting);
        mTvTypeSetting = view.findViewById(R.id.tv_typesetting);
        setStateViewClickListener(new StateViewBinder(getViewDelegate(), vm()));
    }

    private void doBinding() {
        // Tabs are built only when the "emotion_list" binding delivers a list, and each delivery
        // rebuilds them.
        vm().bind("emotion_list", new ValueBinding<>(mTabLayout,
                new ValueBinding.ValueConsumer<TabLayout, List<Emotion>>() {
                    @Override
                    public void consume(TabLayout widget, List<Emotion> data) {
                        onEmotionsBound(widget, data);
                    }

                    void onEmotionsBound(TabLayout widget, List<Emotion> emotions) {
                        initTabLayout(emotions);
                    }
                }));
        //注册模板下载成功回调
        mPosterEditViewModel.bindVmEventHandler("vm_event_template_downloaded", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                isTemplateDownloaded = true;
                if (isShowing && isDelaySendEvent) {
                    isDelaySendEvent = false;
                    sendEvent();
                }
            }
        });
    }

    private void initTabLayout(List<Emotion> emotions) {
        // An empty or null list shows the empty state and keeps any pages built earlier.
        if (CollectionUtil.isEmpty(emotions)) {
            getViewDelegate().showEmpty();
            return;
        }
        // Each rebuild drops the old page fragments so that indices in mFragments line up with
        // pager positions and tab indices.
        mFragments.clear();
        List<String> emotionNames = new ArrayList<>();
        TemplateCategoryListFragment fragment;
        for (Emotion emotion : emotions) {
            fragment = TemplateCategoryListFragment.newInstance(emotion);
            fragment.setOnTemplateItemClickListener(mOnTemplateItemClickListener);
            fragment.setOnTemplateDownloadListener(mOnTemplateDownloadListener);
            mFragments.add(fragment);
            emotionNames.add(emotion.name);
        }
        TemplateCategoryListPageAdapter adapter = newFragmentPagerAdapter(TemplateCategoryListPageAdapter.class);
        adapter.setData(mFragments, emotionNames);
        mViewPager.setAdapter(adapter);
        // Setting the offscreen limit to the page count keeps every category page's fragment
        // loaded while swiping between them.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                TemplateCategoryListFragment fragment = mFragments.get(mViewPager.getCurrentItem());
                if (fragment != null) {
                    // Lets the newly shown page react to becoming visible.
                    fragment.onSelected();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // setupWithViewPager creates the tabs from the adapter's pages, and the loop below relies
        // on that count matching emotionNames.
        mTabLayout.setupWithViewPager(mViewPager);
        int tabCount = mTabLayout.getTabCount();
        View view;
        for (int i = 0; i < tabCount; i++) {
            view = getLayoutInflater().inflate(R.layout.tab_template_category, mTabLayout, false);
            TextView tvTabTitle = view.findViewById(R.id.text1);
            tvTabTitle.setText(emotionNames.get(i));
            // Custom views replace the default tab content so the selected and unselected styles
            // can be applied to R.id.text1.
            mTabLayout.getTabAt(i).setCustomView(view);
        }
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeTabSelectedStyle(tab.getCustomView());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                changeTabUnselectedStyle(tab.getCustomView());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Selecting a tab that is already selected is reported as a reselect. Routing it
                // here means the initial select() below still applies the bold style when that tab
                // is already current.
                onTabSelected(tab);
            }
        });
        int selectedIndex = 0;
        // With one or two recently used templates, the second tab opens instead of the first. For
        // example, a count of 2 gives index 1, while a count of 0 or 3 gives index 0.
        if (vm().getRecentUsedTemplateListCount() > 0 && vm().getRecentUsedTemplateListCount() < 3) {
            selectedIndex = 1;
        }
        TabLayout.Tab tabAt = mTabLayout.getTabAt(selectedIndex);
        if (tabAt != null) {
            tabAt.select();
        }
    }

    private void changeTabSelectedStyle(View customView) {
        if (customView != null) {
            TextView textView = customView.findViewById(R.id.text1);
            textView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.default_text1));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    private void changeTabUnselectedStyle(View customView) {
        if (customView != null) {
            TextView textView = customView.findViewById(R.id.text1);
            textView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.default_text3));
            textView.setTypeface(Typeface.DEFAULT);
        }

    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // Starts loading through the view model once the page is initialised.
        vm().loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops any guide post until the next resume.
        isShowing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isShowing = true;
        // Posts a guide event that was deferred when the content was shown, provided a template
        // has downloaded by now.
        if (isDelaySendEvent && isTemplateDownloaded) {
            isDelaySendEvent = false;
            sendEvent();
        }
    }

    //首次进入，视图创建成功后才发送消息
    @Override
    protected void onContentViewShown(View contentView) {
        // If the fragment is resumed and a template has already downloaded, the guide is posted
        // now. Otherwise the post is deferred to onResume or the download event.
        super.onContentViewShown(contentView);
        if (isShowing && isTemplateDownloaded) {
            isDelaySendEvent = false;
            sendEvent();
        } else {
            isDelaySendEvent = true;
        }

    }

    private void sendEvent() {
        // Posts a GuideOverlayHolder wrapping the typesetting view on the default EventBus, for
        // whichever subscriber shows the guide.
        EventBus.getDefault().post(new GuideOverlayHolder(mViewTypeSetting));
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_template_category;
    }

    @Override
    protected int getLoadingLayoutId() {
        return R.layout.layout_simple_loading;
    }

    @Override
    protected int getEmptyLayoutId() {
        return R.layout.layout_simple_empty;
    }

    @Override
    protected int getErrorLayoutId() {
        return R.layout.layout_simple_error;
    }

}
