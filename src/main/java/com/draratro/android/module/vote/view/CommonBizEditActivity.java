package com.draratro.android.module.vote.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.edit.tags.ArticleTagDialogFragment;
import com.draratro.android.module.vote.adapter.HashTagAdapter;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

import java.util.List;

/**
 * Base of the editors that publish one kind of content (bizType): login-guarded publish, the tags
 * picked in the tag dialog (value "key_tag_list", shown in the add_tags_container row) and the
 * words limit notice ("vm_event_words_limit").
 */
public abstract class CommonBizEditActivity<T extends BaseViewModel> extends WeltezoBaseActivity<T> {

    public static final String KEY_TAG_LIST = "key_tag_list";

    private ArticleTagDialogFragment mTagDialogFragment;

    /**
     * 内容类型, 取值见 BizType
     */
    protected abstract int bizType();

    /**
     * A click that runs only with a user logged in (after the login page if need be).
     */
    protected ViewEventWrapper createLoginViewEvent() {
        return (event, view, handler) -> ((View) view).setOnClickListener(v ->
                setDelayAction(LoginHelper.runAfterLogin(this, loggedIn -> handler.onViewEvent(event, null, v))));
    }

    /**
     * The chosen tags are listed behind the "add tag" entry.
     */
    protected void doTagBinding() {
        ViewGroup container = findViewById(R.id.add_tags_container);
        if (container == null) {
            return;
        }
        RecyclerView tagList = new RecyclerView(this);
        tagList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        container.addView(tagList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(tagList)
                .addItemBinder(new HashTagAdapter())
                .build();
        vm().bind(KEY_TAG_LIST, binding);
    }

    protected void doHeaderWordsLimitBinding() {
        vm().bindVmEventHandler("vm_event_words_limit",
                (VmEventHandler<Integer>) limit -> ToastUtils.showShort("最多输入" + limit + "个字"));
    }

    /**
     * Opens the tag dialog on the current tags; its choice replaces them when it closes.
     */
    protected void handleAddTags() {
        if (mTagDialogFragment == null) {
            mTagDialogFragment = ArticleTagDialogFragment.newInstance(bizType());
        }
        List<HashTagInfo> tags = vm().getBindingValue(KEY_TAG_LIST);
        mTagDialogFragment.setSelectedTags(tags);
        mTagDialogFragment.setOnDismissListener(dialog ->
                vm().setBindingValue(KEY_TAG_LIST, mTagDialogFragment.getSelectTags()));
        mTagDialogFragment.showFragment(getSupportFragmentManager());
    }
}
