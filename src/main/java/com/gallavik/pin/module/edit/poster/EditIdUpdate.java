/*
 * Carries an edit id into a RecyclerView item through the "key_update_edit_id" binding key and
 * reports it back as an exposure callback. createEditIdUpdate builds the update that sets the
 * value. bindExposure replaces that key's binding in an item with one that calls the listener
 * whenever the value arrives.
 */
package com.gallavik.pin.module.edit.poster;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

public class EditIdUpdate {
    public static <T> UpdateSingle<T> createEditIdUpdate(int id, final T value) {
        return UpdateSingle.of(id, "key_update_edit_id", new UpdateSingle.SingleValueUpdater<T>() {

            @Override
            public Object onUpdate(T oldValue) {
                // The old value is ignored, and the update always replaces it with the value
                // captured at creation.
                return value;
            }
        });
    }

    /**
     * 绑定曝光事件
     */
    public static <T> void bindExposure(RecyclerViewBinding.ItemViewBinding binding, OnExposureListener<T> onExposureListener) {
        //bind一个新的监听，把原来的EditIdUpdate覆盖掉
        binding.bind("key_update_edit_id", new ValueBinding<Void, T>(null, (t, editId) -> notifyExposure(binding, onExposureListener, t, editId)));
    }

    private static <T> void notifyExposure(RecyclerViewBinding.ItemViewBinding binding, OnExposureListener onExposureListener, Void t, T editId) {
        // When the binding is not a ViewHolder, the reported position is 0.
        int position = binding instanceof RecyclerView.ViewHolder ? ((RecyclerView.ViewHolder) binding).getAdapterPosition() : 0;
        if (onExposureListener != null) {
            onExposureListener.exposure(editId, binding.getItemView(), position);
        }
    }

    public interface OnExposureListener<T> {
        void exposure(T t, View view, int position);
    }
}
