/*
 * Shows the text colour choices as a horizontal list that reads its items from, and reports taps
 * to, a TextEditViewModel taken from the parent fragment. The list view is looked up in
 * onViewCreated. Binding waits until onActivityCreated, when both the view and the shared view
 * model exist. Each row is built by ColorItemBinder, which fills a swatch with the colour and
 * draws a selection background when the item is marked selected. Item clicks go to the view model
 * under the "vme_select_text_color" handler key.
 */
package com.gallavik.pin.module.text.colors;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.text.TextEditViewModel;
import com.gallavik.pin.module.text.pojo.TextColor;

/**
 * 颜色选择
 */
public class TextColorFragment extends WeltezoBaseFragment {

    /**
     * Found in onViewCreated. doBinding reads it, and that works because onViewCreated runs before
     * onActivityCreated.
     */
    private RecyclerView mRecyclerView;
    /**
     * Set in onActivityCreated. The spacing callback reads the colour count from it, and it is
     * both the click target and the source of the bound list.
     */
    private TextEditViewModel mTextEditViewModel;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_text_color;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.recycler_view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getParentFragment() returns null when this fragment is not nested, so this fragment is
        // expected to sit inside a parent fragment that holds the editing view model.
        mTextEditViewModel = VmProviders.of(getParentFragment()).get(TextEditViewModel.class);

        doBinding();
    }

    private void doBinding() {
        // 首项一侧与末项另一侧不留间距
        RecyclerView.ItemDecoration itemDecoration = new SpaceItemDecoration(0,
                6,
                (side, position, index) -> {
                    // Example: with 8 colours, the left side of index 0 and the right side of
                    // position 7 get 0, and every other side gets 24 dp. The count is read on each
                    // call, so the last-item check follows the current list size.
                    if (side == SpaceItemDecoration.SIDE_LEFT && index == 0
                            || side == SpaceItemDecoration.SIDE_RIGHT && position == mTextEditViewModel.getColorCount() - 1) {
                        return 0;
                    }
                    return DensityUtil.dp2px(24.0F);
                });
        mRecyclerView.addItemDecoration(itemDecoration);

        RecyclerViewBinding itemBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false))
                .addItemBinder(new ColorItemBinder())
                .setClickHandler("vme_select_text_color", mTextEditViewModel)
                .build();

        // The key must match the one under which TextEditViewModel publishes its TextColor list,
        // since ColorItemBinder renders those items.
        mTextEditViewModel.bind("key_text_colors", itemBinding);
    }

    private static class ColorItemBinder extends ItemBinder<TextColor> {

        @Override
        public int getLayoutResId() {
            return R.layout.item_text_input_color;
        }

        @Override
        protected void onBindItemView(RecyclerView recyclerView,
                                RecyclerViewBinding.ItemViewBinding viewBinding) {
            // The view id R.id.view_color also serves as the binding key. onBindItemData sets data
            // under the same key, so the two must stay in step.
            viewBinding.bind(R.id.view_color, new ValueBinding<>(viewBinding.getView(R.id.view_color),
                    ColorItemBinder::applyTextColor));

            viewBinding.bind("update_color_select_state", new ValueBinding<>(viewBinding.getView(R.id.layout_container),
                    ColorItemBinder::applySelectState));
        }

        private static void applyTextColor(View viewColor, TextColor textColor) {
            viewColor.setBackgroundColor(textColor.textColor);

            DrawableUtils.roundCorners(viewColor);
        }

        private static void applySelectState(View view, Boolean selected) {
            if(selected) {
                view.setBackgroundResource(R.drawable.bg_select_text_color);
            } else {
                // Resource id 0 removes the background, so unselected rows show no highlight.
                view.setBackgroundResource(0);
            }
        }

        @Override
        @Nullable
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        protected void onBindItemData(RecyclerView recyclerView,
                                       RecyclerViewBinding.ItemDataBinding dataBinding,
                                       TextColor item, int position) {
            // The swatch gets the whole TextColor and the container gets only the selected flag,
            // which matches the value types that applyTextColor and applySelectState expect.
            dataBinding.setData(R.id.view_color, item);
            dataBinding.setData("update_color_select_state", item.selected);
        }

    }

}
