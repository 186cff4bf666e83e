/*
 * Binds a category tag row in search results. The row shows the name as HTML, capped content and
 * view counts, and an add button that is hidden for selected tags. onBindView connects views to
 * ValueBindings once, under the keys R.id.name and "is_selected". onBindData then pushes each
 * item's values under those same keys, which calls the bound setters.
 */
package com.draratro.android.edit.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.util.ViewUtils;
import com.draratro.android.edit.pojo.CategoryTagInfo;
import com.draratro.android.edit.viewmodel.MomentTagSearchResultViewModel;
import com.gallavik.pin.R;

public class CategorySearchResultBinding extends RecyclerItemBinder<CategoryTagInfo> {

    private MomentTagSearchResultViewModel viewModel;

    public CategorySearchResultBinding(MomentTagSearchResultViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_moment_category_tag_list;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    protected void onBindView(RecyclerView recycler, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // The name goes through ViewUtils.setHtmlText instead of plain text, so any markup in the
        // name is rendered.
        itemViewBinding.bind(R.id.name,
                new ValueBinding<>(itemViewBinding.getView(R.id.name),
                        (view, value) -> setNameText((TextView) view, (String) value)));

        TextView addView = itemViewBinding.getView(R.id.add);
        // The selection is bound under a string key instead of a view id, because it sets
        // addView's visibility, not any text.
        itemViewBinding.bind(
                "is_selected",
                new ValueBinding<>(
                        addView,
                        (view, value) -> applySelectedState(view, (Boolean) value)));
    }

    @Override
    protected void onBindData(RecyclerView recycler, RecyclerViewBinding.ItemDataBinding itemDataBinding,
                              CategoryTagInfo data, int position) {
        itemDataBinding.setData(R.id.name, data.name);
        // Counts above 99999 show a fixed capped label. For example, 100000 shows "99999+" with
        // its suffix, while 99999 shows its own number with the same suffix.
        itemDataBinding.setData(R.id.moment_count, data.contentCount > 99999 ?
                "99999+\u4e2a\u77ac\u95f4" : data.contentCount + "\u4e2a\u77ac\u95f4");
        itemDataBinding.setData(R.id.view_count, data.viewCount > 99999 ?
                "99999+\u6d4f\u89c8" : data.viewCount + "\u6d4f\u89c8");
        // This pushes the flag to the "is_selected" binding; a null flag leaves the add button
        // visible.
        itemDataBinding.setData("is_selected", data.isSelected);
    }

    private static void setNameText(TextView nameTv, String text) {
        ViewUtils.setHtmlText(nameTv, text);
    }

    // The add button is hidden once the tag is selected.
    private static void applySelectedState(TextView addView, Boolean selected) {
        if (selected != null && selected) {
            addView.setVisibility(View.GONE);
        } else {
            addView.setVisibility(View.VISIBLE);
        }
    }
}
