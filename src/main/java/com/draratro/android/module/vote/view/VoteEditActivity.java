/*
 * Screen for writing a new vote. onCreate finds the title, publish and cancel views, then
 * doBinding ties the title, option list, tags, focus and word limit to VoteEditViewModel through
 * named bindings. The view model answers with events. "vm_event_toast" shows a message.
 * "vm_event_publish_success" opens the detail of the new vote and closes this screen.
 */
package com.draratro.android.module.vote.view;

import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.TextBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.widget.EmojiInputFilter;
import com.weltezo.android.widget.WeltezoHeaderView;
import com.draratro.android.module.vote.adapter.VoteOptionEditAdapter;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.module.vote.vm.VoteEditViewModel;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.R;
import com.gallavik.pin.component.LoadingDialogBinder;

@PageName("vote_edit")
public class VoteEditActivity extends CommonBizEditActivity<VoteEditViewModel> {
    private TextView mTvPublish;
    private EditText mEtVoteTitle;

    @Override
    protected WeltezoHeaderView getHeaderView() {
        return findViewById(R.id.fl_title_bar);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getViewDelegate().setOnClickListener(R.id.tv_cancel, v -> {
            StatUtil.clickEvent("vote_edit", "cancel_click").send();
            finish();
        });

        // 发表按钮
        mTvPublish = findViewById(R.id.tv_publish);
        // 标题
        mEtVoteTitle = findViewById(R.id.et_vote_title);
        // setFilters replaces any filters set in the layout, so the emoji filter is the title's
        // only InputFilter.
        mEtVoteTitle.setFilters(new InputFilter[]{new EmojiInputFilter()});

        // 标题: 发起投票
        getViewDelegate().setText(R.id.title, "发起投票");

        getViewDelegate().setOnClickListener(R.id.add_tags_container, v -> handleAddTags());

        doBinding();
    }

    /**
     * Depends on mTvPublish and mEtVoteTitle already being found in onCreate. bindDefaultData runs
     * after the title and option-list bindings are registered.
     */
    protected void doBinding() {
        new LoadingDialogBinder(vm(), this).bindEvents();

        // 点击发表（需登录）
        vm().bindViewEvent("view_event_publish", mTvPublish, createLoginViewEvent());

        vm().bindViewEvent("view_event_title_content_changed", mEtVoteTitle, ViewEvents.TEXT_CHANGED);
        vm().bind("key_vote_title", TextBindings.of(mEtVoteTitle));

        RecyclerView recyclerView = findViewById(R.id.rv_vote_list);
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
            .setRecyclerView(recyclerView)
            .setLayoutManager(new LinearLayoutManager(this))
            .addItemBinder(new VoteOptionEditAdapter(vm()))
            .build();
        vm().bind("key_vote_option_list", binding);

        vm().bindDefaultData();

        doTagBinding();

        vm().bindViewEvent("view_event_title_focus_changed", mEtVoteTitle, new com.weltezo.android.valuebinding.FocusChangeViewEvent());

        doHeaderWordsLimitBinding();

        // 提示显示
        vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) ToastUtils::showShort);

        // 发布成功，跳转到投票详情界面
        vm().bindVmEventHandler("vm_event_publish_success", (VmEventHandler<VoteInfo>) voteInfo -> {
            ToastUtils.showShort("发布成功");
            ActivityNavigator.startVoteDetail(VoteEditActivity.this, voteInfo, true);
            // The editor closes after it opens the new vote's detail.
            finish();
        });
    }

    @Override
    protected int bizType() {
        // 11 is the same vote type that VoteDetailFragment uses for comments and stats.
        return 11;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_vote_edit;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        // The layout's own title bar, returned by getHeaderView, is used instead of the default
        // header.
        return false;
    }
}
