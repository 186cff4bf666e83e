/*
 * Binds one editable vote option row. The delete icon, text changes and focus changes are
 * forwarded to the VoteEditViewModel as named view events, and the option text is filled from
 * VoteOption.content. Its type teller claims only VoteOption items with type 2, so this binder
 * draws no other items in the list.
 */
package com.draratro.android.module.vote.adapter;

import android.text.InputFilter;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.weltezo.android.valuebinding.FocusChangeViewEvent;
import com.weltezo.android.widget.EmojiInputFilter;
import com.draratro.android.module.vote.pojo.VoteOption;
import com.draratro.android.module.vote.vm.VoteEditViewModel;
import com.gallavik.pin.R;

public class VoteOptionEditAdapter extends BaseItemBinder<VoteOption> {

    private VoteEditViewModel viewModel;

    public VoteOptionEditAdapter(VoteEditViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void onBindView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding viewBinding) {
        // The event name strings are how the view model tells the three events apart, so they must
        // match the names it handles.
        viewBinding.bindViewEvent(R.id.iv_vote_option,
                "view_event_delete_option",
                ViewEvents.CLICK,
                viewModel);

        viewBinding.bindViewEvent(R.id.et_vote_option,
                "view_event_option_content_changed",
                ViewEvents.TEXT_CHANGED,
                viewModel);

        viewBinding.bindViewEvent(R.id.et_vote_option,
                "view_event_option_focus_changed",
                new FocusChangeViewEvent(),
                viewModel);
        EditText editText = viewBinding.getView(R.id.et_vote_option);
        // setFilters replaces any filters already on the field; input is stripped of emoji and
        // capped at 15 characters.
        editText.setFilters(new InputFilter[]{new EmojiInputFilter(), new InputFilter.LengthFilter(15)});
    }

    @Override
    protected void onBindData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding dataBinding, VoteOption data, int position) {
        dataBinding.setData(R.id.et_vote_option, data.content);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_edit_vode_option;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return new RecyclerViewBinding.ItemDataTypeTeller() {
            @Override
            public boolean isDataForCurrentItem(Object data) {
                if (data instanceof VoteOption) {
                    return ((VoteOption) data).type == 2;
                }

                // Anything that is not a VoteOption, null included, is not drawn by this binder.
                return false;
            }
        };
    }
}
