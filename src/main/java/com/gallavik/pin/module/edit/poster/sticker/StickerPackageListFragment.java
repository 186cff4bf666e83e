/*
 * Lays out a vertical list of sticker packages next to a ViewPager2 that holds one StickerFragment
 * per package, and keeps them in step by index. The view model fetches the package list once and
 * publishes the same list under two keys. One key feeds the RecyclerView binding and the other
 * feeds the pager adapter. Because both use the same list, tapping list row i moves the pager to
 * page i.
 */
package com.gallavik.pin.module.edit.poster.sticker;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.bumptech.glide.Glide;
import com.weltezo.android.util.DensityUtil;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.pojo.StickerPackage;

import java.util.List;

public class StickerPackageListFragment extends WeltezoBaseFragment<StickerPackageListViewModel> {
    private RecyclerView mRvStickerSeries;
    private ViewPager2 mViewPager2;
    private StickerPagerAdapter mPagerAdapter;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both views are looked up here, so they exist by the time onActivityCreated sets up
        // bindings.
        mRvStickerSeries = view.findViewById(R.id.rv_sticker_series);
        mViewPager2 = view.findViewById(R.id.view_pager);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViewPager2();

        // Bindings are registered before the load is started, so the fetched list has bindings to
        // go to.
        doBinding();

        vm().loadStickerPackageList();

    }

    private void doBinding() {
        int spacing = DensityUtil.dp2px(5.0f);
        // Adds a white 5 dp gap below every package row.
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(Color.WHITE, SpaceItemDecoration.SIDE_BOTTOM, new SpaceItemDecoration.ItemDecorationProvider() {
            @Override
            public int itemDecorationSize(int side, int position, int index) {
                return spacing;
            }
        });
        mRvStickerSeries.addItemDecoration(itemDecoration);

        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvStickerSeries)
                .setLayoutManager(new LinearLayoutManager(getContext()))
                .addItemBinder(new PackageItemAdapter())
                .setClickHandler("", new ListItemViewEventHandler<StickerPackage>() {
                    @Override
                    public void onListItemViewEvent(String event, int position, StickerPackage data, Object extra, Object view) {
                        // Works by index only; it relies on the list and the pager holding the
                        // same list in the same order.
                        mViewPager2.setCurrentItem(position);
                    }
                })
                .build();
        // Feeds the package rows from the list that loadStickerPackageList sets under this key.
        vm().bind(StickerPackageListViewModel.KEY_STICK_PACKAGE_LIST, binding);

        // The adapter starts with no data and reports 0 pages until the KEY_VIEW_PAGER binding
        // hands it the list.
        mPagerAdapter = new StickerPagerAdapter(this);
        mViewPager2.setAdapter(mPagerAdapter);
        // Each new value replaces the adapter's list wholesale and rebuilds the pages through
        // notifyDataSetChanged.
        vm().bind(StickerPackageListViewModel.KEY_VIEW_PAGER, new ValueBinding<ViewPager2,List<StickerPackage>>(mViewPager2,(viewPager2, stickerPackages) -> {
            mPagerAdapter.setStickerPackageList(stickerPackages);
        }));
    }

    private void initViewPager2() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_sticker_package;
    }

    /**
     * Binds a package's icon image and name. The icon goes through a ValueBinding that loads
     * stickerPackage.icon with Glide; the name is set directly on tv_sticker_name.
     */
    private static class PackageItemAdapter extends ItemBinder<StickerPackage> {

        @Override
        protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
            binding.bind(R.id.iv_sticker_package, new ValueBinding<ImageView, StickerPackage>(binding.getView(R.id.iv_sticker_package), (icon, stickerPackage) -> {
                loadPackageIcon(icon, stickerPackage);
            }));
        }

        private static void loadPackageIcon(ImageView imageView, StickerPackage stickerPackage) {
            Glide.with(imageView).load(stickerPackage.icon).into(imageView);
        }

        @Override
        protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, StickerPackage data, int position) {
            binding.setData(R.id.iv_sticker_package, data);
            binding.setData(R.id.tv_sticker_name, data.name);
        }

        @Nullable
        @Override
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.item_sticker_package;
        }
    }

    /**
     * Inner, not static, class that pages one StickerFragment per StickerPackage. It keeps its own
     * reference to the list it was last given.
     */
    private class StickerPagerAdapter extends FragmentStateAdapter {
        private List<StickerPackage> mStickerPackageList;

        public StickerPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        public void setStickerPackageList(List<StickerPackage> stickerPackageList) {
            mStickerPackageList = stickerPackageList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Each page gets the package at the same index; it is only called for positions below
            // getItemCount, which is 0 while the list is null.
            return StickerFragment.newInstance(mStickerPackageList.get(position));
        }

        @Override
        public int getItemCount() {
            return null == mStickerPackageList ? 0 : mStickerPackageList.size();
        }
    }
}
