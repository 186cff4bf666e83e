package cn.uc.android.lib.valuebinding.binding;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of one view type for {@link RecyclerViewBinding.Builder#addItemBinder}. Subclasses give
 * the layout (and a teller when the list has several types) and override one view hook and one
 * data hook; every hook is called, the ones not overridden do nothing.
 */
public abstract class ItemBinder<T> implements RecyclerViewBinding.ItemBinder<T> {

    @Override
    public RecyclerViewBinding.ItemViewBinder getViewBinder() {
        return (recyclerView, binding) -> {
            bindItemView(recyclerView, binding);
            onBindItemView(recyclerView, binding);
            onBindView(recyclerView, binding);
            bindView(recyclerView, binding);
            bindViews(recyclerView, binding);
        };
    }

    @Override
    public RecyclerViewBinding.ItemDataBinder<T> getDataBinder() {
        return (recyclerView, binding, data, position) -> {
            bindItemData(recyclerView, binding, data, position);
            onBindItemData(recyclerView, binding, data, position);
            onBindData(recyclerView, binding, data, position);
            bindData(recyclerView, binding, data, position);
            bindItem(recyclerView, binding, data, position);
        };
    }

    /**
     * Needed only when the list has more than one view type.
     */
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public RecyclerViewBinding.SingleValueUpdaterBinder getSingleValueUpdaterBinder() {
        return null;
    }

    // View hooks: run once for each created item view.

    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
    }

    protected void onBindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
    }

    protected void onBindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
    }

    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
    }

    protected void bindViews(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
    }

    // Data hooks: run each time an item is bound to a view.

    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, T data, int position) {
    }

    protected void onBindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, T data, int position) {
    }

    protected void onBindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, T data, int position) {
    }

    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, T data, int position) {
    }

    protected void bindItem(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, T data, int position) {
    }
}
