/*
 * Binds a list value to a RecyclerView. The Builder records item types (layout, view binder, data
 * binder, optional type teller) and wires them into a private list adapter. It wraps that adapter
 * with header and footer views when any are given, and returns a ValueBinding whose provider reads
 * the adapter's list and whose consumer passes new values to the adapter. A full List replaces the
 * contents, while IncrementalUpdate objects insert, move, remove or update rows and send the
 * matching notify call, shifted by the wrapper's header count. Each row is a ViewBindingHolder
 * that keeps id-keyed and named child bindings plus pending values, and the adapter keeps a
 * data-to-holder map so targeted updates can reach a row on screen.
 */
package cn.uc.android.lib.valuebinding.binding;

import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.uc.android.lib.log.Logger;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.IncrementalUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListAppendSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListInsertList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListInsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListMoveSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;
import cn.uc.android.lib.valuebinding.ui.RecyclerViewAdapterWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 一个{@link ValueBinding}，基于name/viewType机制实现了RecyclerView adapter数据绑定的自动化，同时支持
 * 增量数据更新。
 *
 * 可以使用{@link Builder}来构造RecyclerView的绑定。Builder提供了一些轻量级语法糖简化对RecyclerView基本
 * 单viewType绑定的构造，如{@link Builder#addItemTypeSimple(int, ItemViewBinder, ItemDataBinder)}，
 * {@link Builder#addItemBinder(ItemBinder)}。
 *
 */
public class RecyclerViewBinding
        extends ValueBinding<RecyclerView, Object> {

    /**
     * Private so instances come only from Builder.build, which supplies a provider and a consumer
     * that both delegate to the list adapter.
     */
    private RecyclerViewBinding(@NonNull RecyclerView observer, @NonNull Collection collection, ValueProvider provider, ValueConsumer consumer) {
        super(observer, collection, provider, consumer);
    }

    /**
     * Set by build only when a load-more listener is present, and added to the RecyclerView's
     * scroll listeners there.
     */
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Set by build when header or footer views caused the adapter to be wrapped; it stays null
     * otherwise.
     */
    private RecyclerViewAdapterWrapper adapterWrapper;

    /**
     * Called from build; the stored wrapper is the same object that receives the notify calls.
     */
    public void setAdapterWrapper(RecyclerViewAdapterWrapper adapterWrapper) {
        this.adapterWrapper = adapterWrapper;
    }

    /**
     * 构造一个RecyclerView的绑定，基于name/viewType机制实现了RecyclerView adapter数据绑定的自动化，同时支持增量数据
     * 更新，请参考{@link IncrementalUpdate}的实现。
     */
    public static class Builder {

        private RecyclerView recyclerView;
        private RecyclerView.LayoutManager layoutManager;

        /**
         * Initial value handed to the binding at construction; an empty list unless the builder
         * changes it.
         */
        private Collection data = Collections.emptyList();

        /**
         * Header and footer views are handed to the wrapper in the order they were added.
         */
        private List<View> headerViews = new ArrayList<>();
        private List<View> footerViews = new ArrayList<>();
        //记录viewType
        private List<Integer> viewTypes = new ArrayList<>();
        //记录每一个viewType对应的layoutResId
        private SparseArray<Integer> layoutResIds = new SparseArray<>();
        //记录每一个viewType对应的ItemViewBinder，用于建立ViewHolder后的ValueBinding建立回调
        private SparseArray<ItemViewBinder> viewBinders = new SparseArray<>();
        //记录每一个viewType对应的isDataForCurrentItem()，用于判断data是哪一个viewType
        private SparseArray<ItemDataTypeTeller> dataTypeTellers = new SparseArray<>();
        //记录每一个viewType对应的data设置回调，用于设置data
        private SparseArray<ItemDataBinder> dataBinders = new SparseArray<>();
        //记录所有的SingleValueUpdaterBinder
        private List<SingleValueUpdaterBinder> updaterBinders = new ArrayList<>();
        /**
         * When null, build attaches no endless-scroll listener.
         */
        private OnLoadMoreListener loadMoreListener;
        private RecyclerView.ItemDecoration itemDecoration;

        /**
         * Both wrappers are copied into the adapter by build; a null wrapper means no listener is
         * installed on item views.
         */
        private ClickHandlerWrapper clickHandler;
        private ClickHandlerWrapper longClickHandler;

        public Builder setRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return this;
        }

        /**
         * Null views are ignored; a view added with visible false is set to GONE before it is
         * handed to the wrapper.
         */
        public Builder addHeaderView(View headerView, boolean visible) {
            if (headerView != null) {
                headerViews.add(headerView);
                headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            return this;
        }

        /**
         * Same rules as addHeaderView: null is skipped and visibility is applied at once.
         */
        public Builder addFooterView(View footerView, boolean visible) {
            if (footerView != null) {
                footerViews.add(footerView);
                footerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            return this;
        }

        /**
         * A manager set here replaces whatever the RecyclerView already has when build runs.
         */
        public Builder setLayoutManager(RecyclerView.LayoutManager layoutManager) {
            this.layoutManager = layoutManager;
            return this;
        }

        /**
         * Added to the RecyclerView in build only when non-null.
         */
        public Builder setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
            this.itemDecoration = itemDecoration;
            return this;
        }

        /**
         * 添加一种viewType，{@link ItemViewBinder}在{@link RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)}时生效，
         * {@link ItemDataBinder}在{@link RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)}时生效。
         * 如果有多种viewType，则必须也提供{@link ItemDataTypeTeller}，以区分data类型所属viewType。
         *
         * viewType的取值：
         * <ul>
         *     <li>使用{@link ItemDataTypeTeller}的情况下，viewType将是{@link ItemDataTypeTeller#hashCode()}作为viewType；</li>
         *     <li>否则直接使用layoutResId作为viewType。</li>
         * </ul>
         *
         * @param layoutResId       layout id
         * @param viewBinder        onCreateViewHolder()时被回调的{@link ItemViewBinder}
         * @param dataBinder        onBindViewHolder()时被回调的{@link ItemDataBinder}
         * @param dataTypeTeller
         *                          如果有多种viewType，必须提供dataTypeTeller，以区分data类型所属viewType。
         * @param updaterBinder     单个数据更新回调
         *
         * @see RecyclerViewAdapterWrapper
         * @see ItemDataTypeTeller
         * @see SingleValueUpdaterBinder
         */
        public <T> Builder addItemType(@LayoutRes int layoutResId,
                                       @Nullable ItemViewBinder viewBinder,
                                       @Nullable ItemDataBinder<T> dataBinder,
                                       @Nullable ItemDataTypeTeller dataTypeTeller,
                                       @Nullable SingleValueUpdaterBinder updaterBinder) {

            // The type key is the teller's hashCode when a teller is given, else the layout id.
            // For example, two simple types with layouts A and B get keys A and B, while adding
            // layout A twice without a teller throws below.
            int viewType = (dataTypeTeller != null) ? dataTypeTeller.hashCode() : layoutResId;
            // Duplicates are rejected because every SparseArray below is keyed by view type, and a
            // second put would silently overwrite the first type's entries.
            if (viewTypes.contains(viewType)) {
                throw new IllegalArgumentException("Cannot bind with same view type");
            }
            viewTypes.add(viewType);
            layoutResIds.put(viewType, layoutResId);

            // Entries are stored even when a binder is null, so viewBinders and dataBinders always
            // hold one entry per type; build's count check relies on this.
            viewBinders.put(viewType, viewBinder);
            dataBinders.put(viewType, dataBinder);
            // Updater binders are kept in a plain list rather than by type; build calls each one
            // once.
            if(updaterBinder != null) {
                updaterBinders.add(updaterBinder);
            }
            // Tellers are stored only when present, so their count can fall below the type count,
            // which build checks when there are several types.
            if (dataTypeTeller != null) {
                dataTypeTellers.put(viewType, dataTypeTeller);
            }
            return this;
        }

        /**
         * 不提供updaterBinder的情况下，使用{@link this#addItemType(int, ItemViewBinder, ItemDataBinder, ItemDataTypeTeller, SingleValueUpdaterBinder)}
         */
        public <T> Builder addItemTypeWithTeller(@LayoutRes int layoutResId,
                                       @Nullable ItemViewBinder viewBinder,
                                       @Nullable ItemDataBinder<T> dataBinder,
                                       @Nullable ItemDataTypeTeller dataTypeTeller) {
            // Passes a null updater binder, so no updater callback is registered for this type.
            return addItemType(layoutResId, viewBinder, dataBinder, dataTypeTeller, null);
        }

        /**
         * 语法糖，不提供dataTypeTeller和updaterBinder，基于单种viewType构造RecyclerView。
         * 注意，调用这个接口，不能同时调用{@link this#addItemTypeWithTeller(int, ItemViewBinder, ItemDataBinder, ItemDataTypeTeller)}。
         * 因为本接口直接使用@LayoutRes做为viewType ID。
         */
        public <T> Builder addItemTypeSimple(@LayoutRes int layoutResId,
                                             ItemViewBinder viewBinder,
                                             ItemDataBinder<T> dataBinder) {
            // With no teller the layout id is the type key, and with a single type getItemViewType
            // accepts every item without a check.
            return addItemType(layoutResId, viewBinder, dataBinder, null, null);
        }

        /**
         * Unpacks the ItemBinder's five getters into addItemType, so the same duplicate-key and
         * teller rules apply.
         */
        public <T> Builder addItemBinder(@NonNull ItemBinder<T> itemBinder) {
            return addItemType(
                    itemBinder.getLayoutResId(),
                    itemBinder.getViewBinder(),
                    itemBinder.getDataBinder(),
                    itemBinder.getDataTypeTeller(),
                    itemBinder.getSingleValueUpdaterBinder()
            );
        }

        public Builder setClickHandler(String eventName, ListItemViewEventHandler handler) {
            // The two-argument form turns throttling on.
            return setClickHandler(eventName, handler, true);
        }

        public Builder setClickHandler(String eventName, ListItemViewEventHandler handler, boolean throttled) {
            // Only one click handler is kept; a later call replaces the earlier wrapper.
            this.clickHandler = new ClickHandlerWrapper(eventName, handler, throttled);
            return this;
        }

        public Builder setLongClickHandler(String eventName, ListItemViewEventHandler handler) {
            // Replaces any earlier long-click handler.
            this.longClickHandler = new ClickHandlerWrapper(eventName, handler, true);
            return this;
        }

        /**
         * Build the {@link RecyclerViewBinding}.
         */
        public RecyclerViewBinding build() {

            // Fails fast, since every later step configures this RecyclerView.
            if (recyclerView == null) {
                throw new IllegalStateException("RecyclerView cannot be null.");
            }

            // Turning change animations off makes notifyItemChanged, used by single updates and
            // moves, rebind the existing holder in place instead of cross-fading two views.
            if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }


            /*
             * 多种viewType的情况下，ItemViewBinder、ItemDataBinder和ItemDataTypeTeller的数量判定。
             */
            if (dataBinders.size() > 1 &&
                    (viewBinders.size() != dataBinders.size() || viewBinders.size() != dataTypeTellers.size())) {
                // Because addItemType puts a view binder and a data binder entry for every type,
                // this check in practice demands a teller for each type once two or more types
                // exist; a single type may go without one.
                throw new IllegalStateException(
                        "Must provide same number of ItemViewBinders/ItemDataBinders/ItemDataTypeTellers if there're more than one viewType"
                );
            }

            /*
             * 未指定LayoutManager时默认使用LinearLayoutManager。
             */
            if (layoutManager != null) {
                // An explicit manager wins; otherwise an existing manager is kept, and only if
                // there is none is a LinearLayoutManager created.
                recyclerView.setLayoutManager(layoutManager);
            } else if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
            }

            /*
             * 构建Adapter。
             */
            RecyclerViewListAdapter adapter = new RecyclerViewListAdapter();
            // The adapter keeps the manager so ListMoveSingle can save and restore its state
            // around the move notifications.
            adapter.mLayoutManager = recyclerView.getLayoutManager();
            // The adapter receives the builder's own collections, not copies, so it sees exactly
            // the types registered on this builder.
            adapter.mItemViewTypeList = viewTypes;
            adapter.mItemLayoutArray = layoutResIds;

            adapter.mItemViewBinderArray = viewBinders;
            adapter.mItemDataTypeTellerArray = dataTypeTellers;
            adapter.mItemDataBinderArray = dataBinders;

            adapter.mOnItemClickViewEventHandlerWrapper = clickHandler;
            adapter.mOnItemLongClickViewEventHandlerWrapper = longClickHandler;

            for (SingleValueUpdaterBinder updaterBinder: updaterBinders) {
                // Each updater binder gets its own UpdaterHandle, but all handles wrap the same
                // adapter instance.
                updaterBinder.onBindSingleValueUpdater(new UpdaterHandle(adapter));
            }

            /*
             * 有header或footer时构建带Wrapper的对象，绑定到RecyclerView
             */
            RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapterForNotify;
            // With no headers or footers the inner adapter is used directly; otherwise the wrapper
            // is set on the RecyclerView and also becomes the target of every notify call, so
            // positions must include the header offset.
            if (headerViews.isEmpty() && footerViews.isEmpty()) {
                adapterForNotify = adapter;
            } else {
                adapterForNotify = RecyclerViewAdapterWrapper.wrap(adapter)
                        .addHeaderViews(headerViews)
                        .addFooterViews(footerViews);
            }
            // Must run before the binding is built, because the consumer lambda captures
            // adapterForNotify.
            recyclerView.setAdapter(adapterForNotify);

            /*
             * 构建binding，之后再把userData的获取回调交给adapter。
             */
            RecyclerViewBinding binding = new RecyclerViewBinding(
                    recyclerView,
                    data,
                    observer -> getAdapterData(adapter, observer),
                    (observer, newValue) -> setAdapterData(adapter, adapterForNotify, observer, newValue)
            );
            if (adapterForNotify instanceof RecyclerViewAdapterWrapper) {
                binding.setAdapterWrapper((RecyclerViewAdapterWrapper) adapterForNotify);
            }
            // The getter can only point at the binding once the binding exists; each holder copies
            // this field when it is created.
            adapter.mUserDataGetter = binding::getUserData;

            if (loadMoreListener != null) {
                // Page requests detected while scrolling are forwarded unchanged to the builder's
                // listener.
                binding.scrollListener = new EndlessRecyclerViewScrollListener(recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        loadMoreListener.onLoadMore(page);
                    }
                };
                recyclerView.addOnScrollListener(binding.scrollListener);
            }

            // The decoration is added, not set, so decorations already on the RecyclerView stay.
            if (itemDecoration != null) {
                recyclerView.addItemDecoration(itemDecoration);
            }

            return binding;
        }

        private static Object getAdapterData(RecyclerViewListAdapter adapter, Object observer) {
            // Returns the adapter's own list, not a copy, so a value read here reflects later
            // incremental changes.
            return adapter.getData();
        }

        /**
         * The observer is ignored. The adapter decides how to apply the new value by its type.
         */
        private static void setAdapterData(RecyclerViewListAdapter adapter, RecyclerView.Adapter adapterForNotify, Object observer, Object newValue) {
            // adapterForNotify is the wrapper when one exists, which is why setData sends
            // notifications to it rather than to the inner adapter.
            adapter.setData(adapterForNotify, newValue);
        }

    }

    /**
     * Callback for {@link ItemBinding#getUserData()}。
     */
    private interface UserDataGetter {
        <UserData> UserData getUserData();
    }

    /**
     * RecyclerView ViewHolder绑定接口
     *
     * 用于ViewHolder创建时的回调。
     * 可以根据viewType构造不同绑定参数的{@link ItemViewBinding}。
     * 多种viewType同时存在时，当viewType匹配时，回调该接口。
     *
     * @see RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)
     */
    public interface ItemViewBinder {
        /**
         * 每创建一个该viewType的ViewHolder时回调。
         * 1. 使用{@link ItemDataTypeTeller}的情况下，viewType是{@link ItemDataTypeTeller}的hashCode。
         * 2. 否则viewType直接使用layoutResId。
         */
        void onBindView(RecyclerView recyclerView, ItemViewBinding binding);
    }

    /**
     * RecyclerView ViewHolder绑定接口
     *
     * 用于bindViewHolder触发时，作为数据binding。
     * 单viewType时，数据的类型直接通过泛型T抽象进来，而不必考虑对应的viewType，简化使用。
     * 多viewType时，会在运行时通过{@link ItemDataTypeTeller}判定数据所属的viewType。
     *
     * @see RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    public interface ItemDataBinder<T> {
        /**
         * 将数据设置到ViewHolder中。
         *
         * @param dataProvider   数据对象本身
         * @param positionOfList dataProvider在data list中的index，去除header
         */
        void onBindData(RecyclerView recyclerView, ItemDataBinding binding, T dataProvider, int positionOfList);
    }

    /**
     * 构造RecyclerView包含单个viewType有关的所有绑定入口。
     */
    public interface ItemBinder<T> {

        /**
         * 返回该viewType对应的LayoutId。
         */
        @LayoutRes
        int getLayoutResId();

        /**
         * 返回该viewType对应的onViewBind回调。在该回调中，用户通过{@link ItemViewBinding}建立对象数据绑定。
         */
        @NonNull
        ItemViewBinder getViewBinder();

        /**
         * 返回该viewType对应的onDataBind回调。在该回调中，用户通过{@link ItemDataBinding}建立对象数据绑定。
         */
        @NonNull
        ItemDataBinder<T> getDataBinder();

        /**
         * 多viewType情况下，根据data判断所属viewType。
         */
        @Nullable
        ItemDataTypeTeller getDataTypeTeller();

        /**
         * 返回该viewType对应的{@link SingleValueUpdaterBinder}。
         */
        @Nullable
        SingleValueUpdaterBinder getSingleValueUpdaterBinder();

    }

    /**
     * 分页加载更多的事件触发入口。
     */
    public interface OnLoadMoreListener {

        /**
         * Receives the page number computed by the endless-scroll listener.
         */
        void onLoadMore(int page);

    }

    /**
     * RecyclerView点击事件分发
     */
    private static class ClickHandlerWrapper<T> {
        /**
         * Passed back as the first argument of the handler, so one handler can tell several events
         * apart.
         */
        String eventName;
        ListItemViewEventHandler<T> handler;
        /**
         * When true, a click within 500 ms of the last accepted click is dropped.
         */
        boolean throttled;
        public ClickHandlerWrapper(String eventName, ListItemViewEventHandler<T> handler, boolean throttled) {
            this.eventName = eventName;
            this.handler = handler;
            this.throttled = throttled;
        }
    }


    /**
     * RecyclerView中单个列表项的ViewHolder的构造器。
     * 通过构造器，对ViewHolder进行包装，提供外界对RecyclerView单个item数据绑定的可能。
     */
    private static class ViewBindingHolder
            extends RecyclerView.ViewHolder
            implements ItemDataBinding, ItemViewBinding {

        /**
         * The type this holder was created for; onBindViewHolder uses it to pick the data binder.
         */
        private final int mViewType;
        private final RecyclerView mRecyclerView;
        /**
         * Copied from the adapter at construction; getUserData calls through it.
         */
        private UserDataGetter mUserDataGetter;

        /**
         * Bindings keyed by view id, filled by bind with an id and by bindDefault when no name is
         * given.
         */
        private SparseArray<ValueBinding> mViewBindings = new SparseArray<>();
        /**
         * Bindings keyed by name; UpdateSingle.name and UpdatableItem field names are looked up
         * here.
         */
        private Map<String, ValueBinding> mNamedViewBindings = new ArrayMap<>();
        /**
         * Converters keyed by view id; later lookups go through the bound view's getId.
         */
        private Map<Integer, ValueConverter> mValueConverters = new ArrayMap<>();

        /** 记录待设置到binding的数据。 */
        private Map<String, DataWrapper> mNameDataWrapperBindings = new ArrayMap<>();
        /**
         * Last value and hide flag per name or per view id, kept so that a binding registered
         * after setData still receives the value.
         */
        private Map<Integer, DataWrapper> mViewDataWrapperBindings = new ArrayMap<>();

        /** 当前绑定的数据。 */
        public Object boundData;
        /**
         * Mutable pair reused by keepData for repeated sets under the same key.
         */
        class DataWrapper<DataType> {
            DataType value;
            boolean hideIfNull;
            public DataWrapper(DataType value, boolean hideIfNull) {
                this.value = value;
                this.hideIfNull = hideIfNull;
            }
        }

        /**
         * Holders are built only by onCreateViewHolder, which passes the RecyclerView as parent.
         */
        private ViewBindingHolder(RecyclerView recyclerView, View itemView, int viewType, UserDataGetter userDataGetter) {
            super(itemView);
            mRecyclerView = recyclerView;
            mViewType = viewType;
            mUserDataGetter = userDataGetter;
        }

        @Override
        public int getItemPosition() {
            // Turns the adapter position into a list index by removing headers. Example: adapter
            // position 5 with 2 headers gives 3; NO_POSITION (-1) gives -3, which the click
            // listeners reject as negative.
            int position = getAdapterPosition();
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            return adapter instanceof RecyclerViewAdapterWrapper
                    ? position - ((RecyclerViewAdapterWrapper) adapter).getHeaderCount()
                    : position;
        }

        public RecyclerView getRecyclerView() {
            return mRecyclerView;
        }

        @Override
        public <UserData> UserData getUserData() {
            // Delegates to the getter captured at creation, so it reads the binding's current user
            // data.
            return mUserDataGetter.getUserData();
        }

        @Override
        public ValueBinding forBinding(@IdRes int resourceId) {
            // Looks up or creates the id-keyed binding, with no name involved.
            return bindDefault(null, resourceId);
        }

        @Override
        public ValueBinding forBinding(String name) {
            // Passes -1 as the view id; an existing named binding is returned, otherwise one is
            // created from findViewById(-1).
            return bindDefault(name, -1);
        }

        @Override
        public ValueBinding forBinding(String name, @IdRes int resourceId) {
            // Keys the binding by name while creating it from the given view id.
            return bindDefault(name, resourceId);
        }

        @Override
        public <Binding extends ValueBinding> void bind(String name, Binding binding) {
            // A custom binding is stored under the name and immediately receives any value already
            // kept for that name.
            if (name == null || binding == null) {
                throw new NullPointerException("name or binding cannot be null");
            }

            mNamedViewBindings.put(name, binding);
            setDataToObserver(name, -1);
        }

        /**
         * 一个简便方法，用于建立一个ValueBinding到resourceId指向的view中。
         */
        @Override
        public <Binding extends ValueBinding> void bind(@IdRes int resourceId, Binding binding) {
            // Replaces any binding for that id and applies a kept value if one exists.
            mViewBindings.put(resourceId, binding);
            setDataToObserver(null, resourceId);
        }

        @Override
        public void bind(String name, @IdRes int resourceId) {
            // Delegates with no converter, so only the named binding is created.
            bind(name, resourceId, null);

            setDataToObserver(name, resourceId);
        }

        @Override
        public void bind(@IdRes int resourceId) {
            bindDefault(null, resourceId);
        }

        /**
         * The converter is stored by view id, not by name; setDataToObserver and the update paths
         * find it through the bound view's id.
         */
        @Override
        public <From, To> void bind(String name, int resourceId, ValueConverter<From, To> converter) {

            if (name == null) {
                throw new NullPointerException("name cannot be null");
            }

            bindDefault(name, resourceId);
            if (converter != null) {
                mValueConverters.put(resourceId, converter);
            }
        }

        @Override
        public <From, To> void bind(int resourceId, ValueConverter<From, To> converter) {

            // Creates or reuses the id-keyed binding before storing the converter, so the
            // converter applies from the next value onward.
            bindDefault(null, resourceId);
            if (converter != null) {
                mValueConverters.put(resourceId, converter);
            }
        }

        /**
         * Position and boundData are read when the event fires, not when it is bound, so a
         * recycled holder reports the row it shows at that moment.
         */
        @Override
        public void bindViewEvent(@IdRes int resourceId, String eventName, ViewEventWrapper viewEventWrapper, ListItemViewEventHandler handler) {
            viewEventWrapper.bindEvent(eventName, itemView.findViewById(resourceId), (name, extra, view) -> {
                int position = getItemPosition();
                handler.onListItemViewEvent(name, position, boundData, extra, view);
            });
        }

        @Override
        public <DataType> void setData(@IdRes int viewId, DataType data) {
            // The value is set on the binding now, then recorded so a later bind on the same id
            // can apply it again.
            ValueConverter<DataType, ?> converter = mValueConverters.get(viewId);
            ValueBinding binding = bindDefault(null, viewId);
            if (binding != null) {
                binding.setValue(converter != null ? converter.convert(data) : data);
            }
            keepData(null, viewId, data, false);
            setDataToObserver(null, viewId);
        }

        @Override
        public <DataType> void setData(@IdRes int viewId, DataType data, boolean hideIfNull) {
            // Null with hideIfNull sets the view to GONE and skips setValue, leaving the old value
            // in place; any other value makes the view VISIBLE first. Example: setData(id, null,
            // true) hides it, and a later setData(id, "x", true) shows it with "x".
            ValueBinding binding = bindDefault(null, viewId);
            if (data == null && hideIfNull) {
                if (binding != null) {
                    ((View)binding.getObserver()).setVisibility(View.GONE);
                }
            } else {
                if (binding != null) {
                    ((View)binding.getObserver()).setVisibility(View.VISIBLE);
                    ValueConverter<DataType, ?> converter = mValueConverters.get(viewId);
                    binding.setValue(converter != null ? converter.convert(data) : data);
                }
            }
            keepData(null, viewId, data, hideIfNull);
            setDataToObserver(null, viewId);
        }

        @Override
        public <DataType> void setData(String name, DataType data) {
            // Delegates to the four-argument form with hideIfNull false, which records the value
            // and pushes it to a named binding.
            setData(name, data, false);

            keepData(name, -1, data, false);
            setDataToObserver(name, -1);
        }

        @Override
        public <DataType> void setData(String name, DataType data, boolean hideIfNull) {

            // Named data only records the value and pushes it to a named binding if one exists; a
            // name with no binding yet keeps its value for a later bind.
            if (name == null) {
                throw new NullPointerException("name cannot be null");
            }

            keepData(name, -1, data, hideIfNull);
            setDataToObserver(name, -1);
        }

        private <DataType> void keepData(String name, @IdRes int viewId, DataType data, boolean hideIfNull) {

            // The name takes precedence as the key; the id map is used only when the name is null.
            DataWrapper wrapper = name != null ? mNameDataWrapperBindings.get(name) : mViewDataWrapperBindings.get(viewId);
            if (wrapper == null) {
                wrapper = new DataWrapper(data, hideIfNull);
            } else {
                wrapper.value = data;
                wrapper.hideIfNull = hideIfNull;
            }

            if (name != null) {
                mNameDataWrapperBindings.put(name, wrapper);
            } else {
                mViewDataWrapperBindings.put(viewId, wrapper);
            }
        }

        private void setDataToObserver(String name, int viewId) {

            ValueBinding binding;
            DataWrapper wrapper;
            if (name != null) {
                binding = mNamedViewBindings.get(name);
                wrapper = mNameDataWrapperBindings.get(name);
            } else {
                binding = mViewBindings.get(viewId);
                wrapper = mViewDataWrapperBindings.get(viewId);
            }

            if (binding == null || wrapper == null) {
                return;
            }

            // Hiding and the converter lookup happen only when the observer is a View; other
            // observers just receive the value.
            if (wrapper.value == null && wrapper.hideIfNull) {
                if (binding.getObserver() instanceof View) {
                    ((View)binding.getObserver()).setVisibility(View.GONE);
                }
            } else {
                ValueConverter converter = null;
                if (binding.getObserver() instanceof View) {
                    View view = ((View) binding.getObserver());
                    view.setVisibility(View.VISIBLE);
                    converter = mValueConverters.get(view.getId());
                }
                binding.setValue(converter != null ? converter.convert(wrapper.value) : wrapper.value);
            }
        }


        @Override
        public <V extends View> V getView(@IdRes int resourceId) {
            // Lookup order: a bound binding's observer, then the view cached in the tag, then
            // findViewById, whose result is cached in the item view's tag under the same resource
            // id so later lookups skip the tree search.
            ValueBinding binding = mViewBindings.get(resourceId);
            if (binding != null) {
                // A binding whose observer is not a View cannot serve getView, so this case
                // throws.
                if (!(binding.getObserver() instanceof View)) {
                    throw new IllegalStateException("ValueBinding is not bound to a View for resource id: " + resourceId);
                }
                return (V) binding.getObserver();
            }

            Object object = itemView.getTag(resourceId);
            if (object != null && object instanceof View) {
                return (V) object;
            }

            View view = itemView.findViewById(resourceId);
            if (view != null) {
                itemView.setTag(resourceId, view);
            }
            return (V) view;
        }

        @Override
        public View getItemView() {
            return itemView;
        }

        private ValueBinding<View, Object> bindDefault(String name, @IdRes int resId) {
            // Returns the existing binding for the name, or for the id when no name is given;
            // otherwise creates one from the view at resId and stores it under that key, then
            // applies any value kept under the id.
            ValueBinding binding;
            if (name != null) {
                binding = mNamedViewBindings.get(name);
                if (binding == null) {
                    binding = ValueBindingFactory.create(itemView.findViewById(resId));

                    mNamedViewBindings.put(name, binding);
                }
            } else {
                binding = mViewBindings.get(resId);
                if (binding == null) {
                    binding = ValueBindingFactory.create(itemView.findViewById(resId));

                    mViewBindings.put(resId, binding);
                }
            }

            setDataToObserver(null, resId);
            return binding;
        }

    }

    /**
     * {@link RecyclerView.Adapter}的数据源封装，通过getData()和setData()处理内部数据。
     */
    private static class RecyclerViewListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private RecyclerView.LayoutManager mLayoutManager;
        /**
         * The adapter's only data store; getData hands out this instance, so it is final and only
         * ever mutated.
         */
        private final List mDataList = new ArrayList();

        private List<Integer> mItemViewTypeList = new ArrayList<>();
        private SparseArray<Integer> mItemLayoutArray = new SparseArray<>();
        /**
         * Maps each data item to the holder currently showing it; ArrayMap compares keys with
         * equals and hashCode. Updates, deletes and UpdatableItem listeners use it to reach rows
         * on screen.
         */
        private Map<Object, ViewBindingHolder> mViewHolderMap = new ArrayMap<>();


        //UserDataGetter获取
        private UserDataGetter mUserDataGetter;
        /**
         * Filled by build from the builder's maps; each is read by view type key.
         */
        private SparseArray<RecyclerViewBinding.ItemDataBinder> mItemDataBinderArray;
        private SparseArray<ItemViewBinder> mItemViewBinderArray;
        private SparseArray<ItemDataTypeTeller> mItemDataTypeTellerArray;

        //RecyclerView点击事件分发
        private RecyclerViewBinding.ClickHandlerWrapper mOnItemClickViewEventHandlerWrapper;
        private RecyclerViewBinding.ClickHandlerWrapper mOnItemLongClickViewEventHandlerWrapper;


        //构建RecyclerView的ViewHolder。
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Data that no type recognises gets an empty Space view so the list still has a row
            // for it.
            if (viewType == DummyViewHolder.VIEW_TYPE) {
                //无法识别的数据类型，返回一个dummy
                return new DummyViewHolder(new Space(parent.getContext()));
            }

            // attachToRoot is false because RecyclerView attaches item views itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(mItemLayoutArray.get(viewType), parent, false);

            // Each holder captures the current user-data getter at this point.
            ViewBindingHolder holder = new ViewBindingHolder((RecyclerView) parent, itemView, viewType, mUserDataGetter);

            //回调ItemViewBinder
            ItemViewBinder itemViewBinder = mItemViewBinderArray.get(viewType);
            // The view binder runs once per holder, not per bind, so child bindings set up here
            // persist while the holder is recycled.
            if (itemViewBinder != null) {
                itemViewBinder.onBindView((RecyclerView) parent, holder);
            }
            //点击事件分发
            if (mOnItemClickViewEventHandlerWrapper != null) {
                itemView.setOnClickListener(new View.OnClickListener() {

                    private long lastClickTime;

                    @Override
                    public void onClick(View v) {
                        long time = System.currentTimeMillis();
                        // Example: accepted click at 1000 ms, next at 1400 ms is dropped (400 ≤
                        // 500), and since lastClickTime is not updated on a drop, a click at 1501
                        // ms passes.
                        if (mOnItemClickViewEventHandlerWrapper.throttled && (time - lastClickTime) <= 500) {
                            return;
                        }
                        lastClickTime = time;
                        // Rejects negative positions, such as NO_POSITION after a removal, and
                        // indexes past the end of the list.
                        int position = holder.getItemPosition();
                        if(position < 0 || position > mDataList.size() - 1){
                            return;
                        }
                        mOnItemClickViewEventHandlerWrapper.handler.onListItemViewEvent(mOnItemClickViewEventHandlerWrapper.eventName, position, mDataList.get(position), null, v);
                    }
                });
            }
            if (mOnItemLongClickViewEventHandlerWrapper != null) {
                // Returning true consumes the long press; an invalid position returns false and
                // leaves it unhandled.
                itemView.setOnLongClickListener(v -> {
                    int position = holder.getItemPosition();
                    if (position < 0 || position > mDataList.size() - 1) {
                        return false;
                    }
                    mOnItemLongClickViewEventHandlerWrapper.handler.onListItemViewEvent(mOnItemLongClickViewEventHandlerWrapper.eventName, position, mDataList.get(position), null, v);
                    return true;
                });
            }
            return holder;
        }



        //绑定数据
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            // Dummy rows have no bindings, so nothing is bound.
            if (viewHolder instanceof DummyViewHolder) {
                return;
            }
            Object dataItem = mDataList.get(position);
            ViewBindingHolder binderHolder = (ViewBindingHolder) viewHolder;
            // The old item's entry is removed only if it still points to this holder; another
            // holder may since be showing that item, and its entry must survive.
            if (binderHolder.boundData != null && mViewHolderMap.get(binderHolder.boundData) == binderHolder) {
                mViewHolderMap.remove(binderHolder.boundData);
            }
            binderHolder.boundData = dataItem;
            // Register the new pairing before the data binder runs, so updates fired from inside
            // onBindData can already find this holder.
            mViewHolderMap.put(dataItem, binderHolder);

            //回调ItemDataBinder
            ItemDataBinder itemDataBinder = mItemDataBinderArray.get(binderHolder.mViewType);
            if (itemDataBinder != null) {
                // position is the inner list index, passed unchanged as positionOfList.
                itemDataBinder.onBindData(binderHolder.getRecyclerView(), binderHolder, dataItem, position);
            }
        }

        /**
         * 根据{@link #mItemDataTypeTellerArray}获取{@link #mDataList}中指定position的数据的viewType。
         */
        @Override
        public int getItemViewType(int position) {
            //单类型的情况
            if (mItemViewBinderArray.size() == 1) {
                // With a single type a teller, if present, still checks each item; a rejected item
                // falls through to the dummy type.
                ItemDataTypeTeller dataTypeTeller = mItemDataTypeTellerArray.size() > 0
                        ? mItemDataTypeTellerArray.get(mItemDataTypeTellerArray.keyAt(0))
                        : null;
                if (dataTypeTeller == null || dataTypeTeller.isDataForCurrentItem(mDataList.get(position))) {
                    return mItemViewBinderArray.keyAt(0);
                }
            } else {
                //多类型的情况下，必须通过DataTypeTeller返回viewType
                for(Integer viewType : mItemViewTypeList) {
                    // Types are tried in registration order and the first accepting teller wins,
                    // so overlapping tellers resolve to the earlier type.
                    ItemDataTypeTeller dataTypeTeller = mItemDataTypeTellerArray.get(viewType);
                    if (dataTypeTeller == null) {
                        throw new IllegalStateException("ItemDataTypeTeller is required for multi-viewType RecyclerView, but not found for item data at position: " + position);
                    }

                    if (dataTypeTeller.isDataForCurrentItem(mDataList.get(position))) {
                        return viewType;
                    }
                }
            }

            //所有的{@link ItemDataTypeTeller}都无法识别当前数据类型。
            //一般为数据错误，此时不进行数据绑定，咽下这个dirty data
            Log.w("RecyclerViewBinding", "Unsupported data type found at position: " + position + ", will be digested by a dummy view.");
            // Unrecognised data is routed to the dummy type instead of throwing.
            return DummyViewHolder.VIEW_TYPE;
        }

        //绑定在mDataList中的数据总数
        @Override
        public int getItemCount() {
            // Counts list items only; the wrapper adds headers and footers on top.
            return mDataList.size();
        }


        //getValue的实现，返回内部数据。
        private List getData() {
            return mDataList;
        }

        /**
         * 对内部维持的数据进行更新的策略
         * 1. List或null：全量更新；
         * 2. {@link UpdateSingle}/{@link ListRemoveUpdate}：单个数据的更新或删除；
         * 3. 其他{@link IncrementalUpdate}：增量插入或移位。
         */
        private void setData(RecyclerView.Adapter adapter, Object data) {
            // A null value or a List means full replacement; everything else must be an
            // IncrementalUpdate.
            List dataList = mDataList;
            if (data == null || data instanceof List) {
                // Skipping the clear when the value is this same list keeps it from being emptied
                // before it would be copied into itself; the notify still runs.
                if (data != dataList) {
                    dataList.clear();
                    if (data != null) {
                        dataList.addAll((List) data);
                        for (Object itemData : dataList) {
                            // Every new item that is an UpdatableItem gets a listener so it can
                            // push its own changes.
                            setOnUpdateListenerForUpdatableItem(itemData);
                        }
                    }
                }
                // Full updates always use notifyDataSetChanged, so no per-item animation runs.
                adapter.notifyDataSetChanged();
                return;
            } else if (!(data instanceof IncrementalUpdate)) {
                throw new IllegalArgumentException("unsupported data type: " + data);
            }

            if (data instanceof UpdateSingle) {
                //单个数据替换或更新
                handleItemUpdate(adapter, (UpdateSingle) data);
            } else if (data instanceof ListRemoveUpdate) {
                handleItemDelete(adapter, (ListRemoveUpdate) data);
            } else if (data instanceof ListPrependSingle) {
                //前置插入
                Object item = ((ListPrependSingle) data).item;
                // Prepends land right after the headers, so the notify position is the header
                // count.
                dataList.add(0, item);

                setOnUpdateListenerForUpdatableItem(item);
                adapter.notifyItemInserted(getHeaderCount(adapter));
            } else if (data instanceof ListPrependList) {
                //前置列表插入
                List itemList = ((ListPrependList) data).items;
                // Items keep their order in front of the old first item; the range starts at the
                // header count.
                dataList.addAll(0, itemList);

                for (Object itemData : itemList) {
                    setOnUpdateListenerForUpdatableItem(itemData);
                }
                adapter.notifyItemRangeInserted(getHeaderCount(adapter), itemList.size());
            } else if (data instanceof ListAppendSingle) {
                //后置单独插入
                Object item = ((ListAppendSingle) data).item;
                dataList.add(item);
                setOnUpdateListenerForUpdatableItem(item);

                // Example: 2 headers and 5 items; after the add the size is 6, so the notify goes
                // to 2 + 6 - 1 = 7.
                adapter.notifyItemInserted(getHeaderCount(adapter) + dataList.size() - 1);
            } else if (data instanceof ListUpdate) {
                //后置列表插入
                List itemList = ((ListUpdate) data).items;
                // The offset is taken before addAll. Example: 1 header, 4 items, adding 3 notifies
                // a range from 5 with count 3.
                int offset = getHeaderCount(adapter) + dataList.size();
                dataList.addAll(itemList);
                for (Object itemData : itemList) {
                    setOnUpdateListenerForUpdatableItem(itemData);
                }
                adapter.notifyItemRangeInserted(offset, itemList.size());
            } else if (data instanceof ListInsertSingle) {
                //指定单个数据值的插入
                int index = ((ListInsertSingle) data).index;
                Object item = ((ListInsertSingle) data).item;
                // An index equal to the size is allowed and appends at the end.
                if (index < 0 || index > dataList.size()) {
                    throw new IllegalArgumentException("Invalid index " + index + " for InsertSingle binding data, internal data list size=" + dataList.size());
                }

                dataList.add(index, item);
                setOnUpdateListenerForUpdatableItem(item);
                adapter.notifyItemInserted(getHeaderCount(adapter) + index);
            } else if (data instanceof ListInsertList) {
                //指定列表数据值的插入
                int index = ((ListInsertList) data).index;
                List elements = ((ListInsertList) data).items;
                // Same bounds as the single insert; the notify count is the inserted list's size.
                if (index < 0 || index > dataList.size()) {
                    throw new IllegalArgumentException("Invalid index " + index + " for InsertList binding data, internal data list size=" + dataList.size());
                }

                dataList.addAll(index, elements);
                for (Object itemData : elements) {
                    setOnUpdateListenerForUpdatableItem(itemData);
                }
                adapter.notifyItemRangeInserted(getHeaderCount(adapter) + index, ((ListInsertList) data).items.size());
            } else if (data instanceof ListMoveSingle) {
                //移位
                int from = ((ListMoveSingle) data).from;
                int to = ((ListMoveSingle) data).to;
                // Out-of-range or equal indexes are logged and ignored, unlike inserts, which
                // throw.
                if (from < 0 || from >= dataList.size() || to < 0 || to >= dataList.size() || from == to) {
                    Logger.warn("invalid index for MoveSingle: from=%d, to=%d", from, to);
                    return;
                }

                // Remove then insert. Example: [a,b,c,d] with from 1 to 3 gives [a,c,d] then
                // [a,c,d,b].
                dataList.add(to, dataList.remove(from));

                // The manager state is saved and restored around the notifications so the scroll
                // position is kept across the move.
                Parcelable listState = mLayoutManager.onSaveInstanceState();
                int headerCount = getHeaderCount(adapter);
                int fromPosition = from + headerCount;
                int toPosition = to + headerCount;
                adapter.notifyItemMoved(fromPosition, toPosition);
                // Both ends are also marked changed so their holders rebind and receive their new
                // positionOfList.
                adapter.notifyItemChanged(fromPosition);
                adapter.notifyItemChanged(toPosition);
                mLayoutManager.onRestoreInstanceState(listState);
            }

        }

        /**
         * 替换或者更新单个数据：
         * 1. 指定了name时，只通过该name对应的binding更新view；
         * 2. 否则用data替换列表中index处的数据，并通知该item变化。
         * 未指定data时通过list.get(index)获取数据，未指定index时通过list.indexOf(data)获取位置。
         */
        private void handleItemUpdate(RecyclerView.Adapter adapter, UpdateSingle updateData) {
            // Missing data is taken from the list at the given index; if both data and index are
            // missing, the update throws.
            Object newData = updateData.data;
            if (updateData.data == null) {
                if (updateData.index != -1) {
                    newData = mDataList.get(updateData.index);
                } else {
                    throw new IllegalArgumentException("data or index cannot be null for UpdateSingle");
                }
            }

            if (newData == null) {
                Logger.warn("data is null");
                return;
            }

            // With no index the item is found by indexOf, so the data must be an element of the
            // list.
            int index = updateData.index != -1 ? updateData.index : mDataList.indexOf(newData);
            if (index == -1) {
                throw new IllegalArgumentException("index of data not found. without specifying UpdateSingle.index, data must be a reference of an item of the data list");
            }

            //获取当前绑定到holder的数据
            Object dataToBind = updateData.index != -1 ? mDataList.get(updateData.index) : newData;

            // The holder is looked up by the item currently in the list when an index is given,
            // otherwise by newData itself.
            ViewBindingHolder bindingWrapper = mViewHolderMap.get(dataToBind);
            Object nextData = mDataList.get(index);
            // A named update passes the list item through the updater and sends the result only to
            // that named binding; the list entry itself is not replaced, and rows off screen or
            // without an adapter position are skipped.
            if (updateData.name != null) {
                //更新特定field
                nextData = updateData.updater.onUpdate(nextData);
                if (bindingWrapper == null) {
                    return;
                }
                ValueBinding valueBinding = bindingWrapper.mNamedViewBindings.get(updateData.name);
                if (valueBinding == null) {
                    throw new IllegalArgumentException("Cannot update single view without binding view with name: " + updateData.name);
                }
                // A holder that has left the adapter has no position, so its views are not
                // touched.
                if (bindingWrapper.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (valueBinding.getObserver() instanceof View) {
                    ValueConverter converter = bindingWrapper.mValueConverters.get(((View) valueBinding.getObserver()).getId());
                    if (converter != null) {
                        nextData = converter.convert(nextData);
                    }
                }
                valueBinding.setValue(nextData);
            } else {
                //替换整个数据
                mDataList.set(index, newData);
                // When no holder shows the item no notify is sent; the list already holds newData
                // for the next bind.
                if (bindingWrapper != null) {
                    //数据对象变化时，更新holder与数据的对应关系
                    if (dataToBind != newData) {
                        bindingWrapper.boundData = newData;
                        mViewHolderMap.remove(dataToBind);
                        mViewHolderMap.put(newData, bindingWrapper);
                    }
                    adapter.notifyItemChanged(getHeaderCount(adapter) + index);
                }
            }
        }

        /**
         * 删除单个数据：
         * 1. 指定了{index}时，按照list.remove(index)删除；
         * 2. 否则按照data查引用删除list.remove(list.indexOf(data))
         */
        private void handleItemDelete(RecyclerView.Adapter adapter, ListRemoveUpdate removeUpdate) {
            // Same lookup rules as handleItemUpdate: data from the index when absent, index from
            // indexOf when not given.
            Object data = removeUpdate.data;
            if (data == null) {
                //按照index删除
                if (removeUpdate.index != -1) {
                    data = mDataList.get(removeUpdate.index);
                } else {
                    throw new IllegalArgumentException("data or index cannot be null for DeleteSingle");
                }
            }

            if (data == null) {
                Logger.warn("data is null");
                return;
            }

            int index = removeUpdate.index != -1 ? removeUpdate.index : mDataList.indexOf(data);
            if (index == -1) {
                throw new IllegalArgumentException("index of data not found. without specifying DeleteSingle.index, data must be a reference of an item of the data list");
            }

            data = removeUpdate.index != -1 ? mDataList.get(removeUpdate.index) : data;
            // The holder mapping is dropped so later updates cannot reach a row that no longer
            // exists.
            ViewBindingHolder bindingWrapper = mViewHolderMap.get(data);
            if (bindingWrapper != null) {
                mViewHolderMap.remove(data);
            }
            mDataList.remove(index);
            // Notify is shifted by the header count because it goes to the wrapper when one
            // exists.
            adapter.notifyItemRemoved(getHeaderCount(adapter) + index);
        }


        private int getHeaderCount(RecyclerView.Adapter adapter) {
            // Nonzero only when the notify target is the wrapper.
            return (adapter instanceof RecyclerViewAdapterWrapper)
                    ? ((RecyclerViewAdapterWrapper) adapter).getHeaderCount()
                    : 0;
        }

        private void setOnUpdateListenerForUpdatableItem(Object data) {
            //UpdatableItem类型的数据注册更新回调，以实现增量更新。
            if (!(data instanceof UpdatableItem)) {
                return;
            }

            // The listener captures the item itself, so indexOf finds its current position at
            // update time even after other inserts or moves.
            final Object finalItemData = data;
            ((UpdatableItem) data).setOnUpdateListener((fieldName, updateAction) -> {

                // A null field name or action means the whole row is refreshed through
                // handleItemUpdate at the item's current index; an item no longer in the list is
                // ignored.
                if (fieldName == null || updateAction == null) {
                    //按照data数据更新整个item
                    int index = mDataList.indexOf(finalItemData);
                    if (index != -1) {
                        handleItemUpdate(this, UpdateSingle.of(index, finalItemData));
                    }
                    return;
                }

                // The action result is sent to the named binding of the holder showing the item
                // and is not written into the list; items off screen are skipped.
                Object nextData = updateAction.onUpdate(finalItemData);
                ViewBindingHolder bindingWrapper = mViewHolderMap.get(finalItemData);
                if (bindingWrapper == null) {
                    return;
                }

                ValueBinding binding = bindingWrapper.mNamedViewBindings.get(fieldName);
                if (binding != null) {
                    if (binding.getObserver() instanceof View) {
                        ValueConverter converter = bindingWrapper.mValueConverters.get(((View) binding.getObserver()).getId());
                        if (converter != null) {
                            nextData = converter.convert(nextData);
                        }
                    }

                    binding.setValue(nextData);
                } else {
                    //找不到
                    Logger.warn("name [%s] not found for binding", fieldName);
                }
            });
        }

        private static class DummyViewHolder extends RecyclerView.ViewHolder {

            /**
             * Reserved type key returned by getItemViewType for unrecognised data and mapped to an
             * empty Space in onCreateViewHolder.
             */
            static final int VIEW_TYPE = -9999999;

            DummyViewHolder(View itemView) {
                super(itemView);

            }
        }
    }

    /**
     * Called per item by getItemViewType; its hashCode is also the type key, so two tellers with
     * equal hash codes cannot both be registered.
     */
    public interface ItemDataTypeTeller {

        boolean isDataForCurrentItem(Object data);

    }

    /**
     * Called once per registered binder during build, with a handle around the list adapter.
     */
    public interface SingleValueUpdaterBinder {

        void onBindSingleValueUpdater(UpdaterHandle updater);

    }

    /**
     * Created only by build; every handle built there wraps the same adapter.
     */
    public static final class UpdaterHandle {
        private RecyclerViewListAdapter adapter;
        private UpdaterHandle(RecyclerViewListAdapter adapter) {
            this.adapter = adapter;
        }
    }

    public interface ItemDataBinding extends ItemBinding {

        /**
         * Returns the list index with headers removed, and a negative value when the holder has no
         * adapter position.
         */
        int getItemPosition();

        <DataType> void setData(@IdRes int resourceId, DataType data);

        <DataType> void setData(@IdRes int resourceId, DataType data, boolean hideIfNull);

        <DataType> void setData(String name, DataType data);

        <DataType> void setData(String name, DataType data, boolean hideIfNull);


    }

    /**
     * Converters are applied wherever a value reaches a view-bound binding by its view id.
     */
    public interface ValueConverter<From, To> {

        To convert(From from);

    }

    public interface ItemViewBinding extends ItemBinding {

        /**
         * Creates a default binding for the view id, with no name.
         */
        void bind(@IdRes int resourceId);

        <From, To> void bind(@IdRes int resourceId, ValueConverter<From, To> converter);

        <Binding extends ValueBinding> void bind(@IdRes int resourceId, Binding binding);

        /**
         * Creates a binding under the name for the view at this id, so values set by name reach
         * that view.
         */
        void bind(String name, @IdRes int resourceId);

        <From, To> void bind(String name, @IdRes int resourceId, ValueConverter<From, To> converter);

        <Binding extends ValueBinding> void bind(String name, Binding binding);

        /**
         * The handler receives the current list position and bound item each time the event fires.
         */
        void bindViewEvent(@IdRes int resourceId, String viewEvent, ViewEventWrapper viewEventWrapper, ListItemViewEventHandler viewEventHandler);

    }

    public interface ItemBinding {

        /**
         * Returns the existing binding for the id, creating a default one on first use.
         */
        ValueBinding forBinding(@IdRes int resourceId);

        ValueBinding forBinding(String name);

        ValueBinding forBinding(String name, @IdRes int resourceId);

        /**
         * The inflated root view of the row.
         */
        View getItemView();

        <V extends View> V getView(@IdRes int resourceId);

        <UserData> UserData getUserData();

    }

}
