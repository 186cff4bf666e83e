/*
 * Binds one cell of the editor's picture grid. Each item is either an image url or the "add_pic"
 * marker for the add slot. onBindView makes the cell a square sized from the list width, sends
 * delete clicks to the view model as "view_event_click_delete_pic" events, and binds the picture.
 * Each value that onBindData pushes then loads an image and shows or hides the delete button.
 */
package com.draratro.android.edit.binding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.bumptech.glide.Glide;
import com.draratro.android.edit.viewmodel.MomentEditViewModel;
import com.gallavik.pin.R;

public class PictureBinding extends RecyclerItemBinder<String> {

    protected MomentEditViewModel viewModel;
    /**
     * Number of columns in the grid; it divides the width, so it must be at least 1.
     */
    private int spanCount;
    /**
     * Gap between neighbouring columns, in the same units as the RecyclerView's measured width.
     */
    private int spacing;

    public PictureBinding(MomentEditViewModel viewModel, int spanCount, int spacing) {
        this.viewModel = viewModel;
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_moment_edit_picture;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    protected void onBindView(RecyclerView recycler, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // Square items: the list width minus the gaps, split evenly across the columns.
        int itemSize = (recycler.getMeasuredWidth() - (spanCount - 1) * spacing) / spanCount;
        // For example, a width of 1080 with 3 columns and spacing 12 gives (1080 - 2 * 12) / 3 =
        // 352. This depends on the RecyclerView already being measured when the cell is bound.
        ViewGroup.LayoutParams layoutParams = itemViewBinding.getItemView().getLayoutParams();
        if (layoutParams.width != itemSize) {
            layoutParams.width = itemSize;
        }
        if (layoutParams.height != itemSize) {
            layoutParams.height = itemSize;
        }

        // Captured so the picture binding can show or hide the delete button each time the picture
        // value changes.
        View deleteContainer = itemViewBinding.getView(R.id.delete_container);
        itemViewBinding.bindViewEvent(R.id.delete_container, "view_event_click_delete_pic",
                ViewEvents.CLICK, viewModel);
        itemViewBinding.bind(R.id.picture,
                new ValueBinding<>(
                        itemViewBinding.getView(R.id.picture),
                        (view, value) -> loadPicture(deleteContainer, (ImageView) view, (String) value)));
    }

    @Override
    protected void onBindData(RecyclerView recycler, RecyclerViewBinding.ItemDataBinding itemDataBinding,
                              String data, int position) {
        itemDataBinding.setData(R.id.picture, data);
    }

    // "add_pic" marks the add-picture slot, which has no delete button.
    private static void loadPicture(View deleteContainer, ImageView picture, String url) {
        if ("add_pic".equals(url)) {
            // Clearing first cancels any Glide load still pending from when this reused cell
            // showed a photo, so that load cannot overwrite the add-slot drawable.
            Glide.with(picture).clear(picture);
            picture.setImageResource(R.drawable.ic_moment_add_pic_container);
            deleteContainer.setVisibility(View.GONE);

        } else {
            Glide
                    .with(picture)
                    .load(url)
                    .into(picture);
            // Every real picture shows its delete button again, which undoes the hiding left on a
            // cell that was last used as the add slot.
            deleteContainer.setVisibility(View.VISIBLE);
        }
    }
}
