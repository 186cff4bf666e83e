/*
 * Shows a horizontal row of text color swatches and sends the tapped color to the poster editor.
 * onViewCreated finds the RecyclerView, and onActivityCreated then does three things in order: it
 * looks up the activity's PosterEditViewModel, asks this fragment's TextColorViewModel to publish
 * its palette, and binds the list to that palette's key. Each row is drawn by ColorAdapter. A
 * click hands the row's color int to PosterEditViewModel.updateTextColor, so this fragment never
 * stores the chosen color itself.
 */
package com.gallavik.pin.module.text;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.DrawableUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;

public class TextColorFragment extends WeltezoBaseFragment<TextColorViewModel> {
    private RecyclerView mRecyclerView;
    /**
     * Comes from the hosting activity's provider rather than from vm(), so the color choice lands
     * in the poster editor's state and not in this fragment's TextColorViewModel.
     */
    private PosterEditViewModel mViewModel;

    public TextColorFragment() {
    }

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
        // Must be assigned before doBinding, because the click handler built there dereferences
        // this field on every tap.
        mViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        // The palette is published before the binding is registered under the same key in
        // doBinding.
        vm().loadTextColors();
        doBinding();
    }

    private void doBinding() {
        // The list is horizontal and not reversed, so the first palette entry (black) sits at the
        // left edge.
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
            .setRecyclerView(mRecyclerView)
            .setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false))
            .addItemBinder(new ColorAdapter())
            .setClickHandler("", new ListItemViewEventHandler() {
                @Override
                public void onListItemViewEvent(String eventName, int position, @ColorInt Object data, Object view, Object adapter) {
                    // The cast holds because TextColorViewModel only publishes Integer color ints;
                    // any other item type would throw ClassCastException here.
                    onColorSelected(eventName, position, (Integer) data, view, adapter);
                }

                public void onColorSelected(String eventName, int position, @ColorInt Integer data, Object view, Object adapter) {
                    // The ARGB int is passed through unchanged; tapping the red swatch sends
                    // Color.RED (0xFFFF0000).
                    mViewModel.updateTextColor(data);
                }
            })
            .build();
        // This key must match the one loadTextColors writes, or the list stays empty.
        vm().bind(TextColorViewModel.KEY_TEXT_COLOR_LIST, binding);
    }

    /**
     * Has no per-view bindings; every visual change happens in bindItemData each time a row is
     * bound.
     */
    private class ColorAdapter extends cn.uc.android.lib.valuebinding.binding.ItemBinder<Integer> {
        @Override
        protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding viewBinding) {
        }

        @Override
        public int getLayoutResId() {
            return R.layout.item_text_color;
        }

        @Nullable
        @Override
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemBinding, Integer newData, int position) {
            ImageView ivTextColor = (ImageView) itemBinding.getView(R.id.iv_text_color);
            // The swatch is filled with the item's color int directly, before the ImageView goes
            // to DrawableUtils.roundCorners.
            ivTextColor.setBackgroundColor(newData);
            DrawableUtils.roundCorners(ivTextColor);
        }
    }
}
