/*
 * Shows the stickers of one package in a three-column grid and adds a tapped sticker to the
 * activity's shared PosterEditViewModel. The package travels in the fragment arguments from
 * newInstance to onActivityCreated. There it is handed to this fragment's own view model, which
 * loads the sticker list and publishes it under KEY_STICKER_LIST. The grid binding created in
 * doBinding is registered under that key and renders each Sticker through StickerItemAdapter.
 */
package com.gallavik.pin.module.edit.poster.sticker;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.bumptech.glide.Glide;
import com.weltezo.android.util.DensityUtil;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.edit.poster.pojo.Sticker;
import com.gallavik.pin.module.edit.poster.pojo.StickerPackage;

public class StickerFragment extends WeltezoBaseFragment<StickerViewModel> {
    private final static String EXTRA_STICKER_PACKAGE = "extra_sticker_package";


    private RecyclerView mRvSticker;
    /**
     * Activity-scoped view model shared with the poster editor; it receives the stickers the user
     * taps.
     */
    private PosterEditViewModel mViewModel;

    /**
     * A null package leaves the arguments empty. The fragment then shows an empty grid, because
     * onActivityCreated only loads when it finds a package.
     */
    public static StickerFragment newInstance(StickerPackage stickerPackage) {
        StickerFragment stickerFragment = new StickerFragment();
        Bundle bundle = new Bundle();
        if (null != stickerPackage) {
            bundle.putParcelable(EXTRA_STICKER_PACKAGE, stickerPackage);
        }
        stickerFragment.setArguments(bundle);
        return stickerFragment;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before onActivityCreated, because doBinding attaches the decoration and binding
        // to this view.
        mRvSticker = view.findViewById(R.id.rv_sticker);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a package no load is started; the binding below is still set up.
        StickerPackage stickerPackage = getArgumentsSafe().getParcelable(EXTRA_STICKER_PACKAGE);
        AppLogger.info("stickerPackage = " + stickerPackage);
        if (null != stickerPackage) {
            vm().setStickerPackage(stickerPackage);
            vm().loadStickerList();
        }

        // Obtained from the activity, not the fragment, so every sticker page and the editor share
        // one instance. It is assigned before doBinding sets up the click handler that uses it.
        mViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        doBinding();

    }

    public void doBinding() {
        // A constant 5 dp gap below each grid item, drawn in white, whatever the position.
        int spacing = DensityUtil.dp2px(5.0f);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(Color.WHITE, SpaceItemDecoration.SIDE_BOTTOM, new SpaceItemDecoration.ItemDecorationProvider() {
            @Override
            public int itemDecorationSize(int side, int position, int index) {
                return spacing;
            }
        });
        mRvSticker.addItemDecoration(itemDecoration);


        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvSticker)
                .setLayoutManager(new GridLayoutManager(getContext(), 3))
                .addItemBinder(new StickerItemAdapter())
                .setClickHandler("", new ListItemViewEventHandler<Sticker>() {
                    @Override
                    public void onListItemViewEvent(String event, int position, Sticker data, Object extra, Object view) {
                        mViewModel.addSticker(data);
                    }
                })
                .build();

        // Connects the grid to the list that StickerViewModel.loadStickerList sets under the same
        // key.
        vm().bind(StickerViewModel.KEY_STICKER_LIST, binding);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_sticker;
    }


    /**
     * Renders a Sticker into the iv_sticker view: bindItemData supplies the data, and the
     * ValueBinding from bindItemView turns it into a Glide image load.
     */
    static class StickerItemAdapter extends ItemBinder<Sticker> {

        @Override
        protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
            // Attached once per item view; the lambda runs each time bindItemData sets a new
            // Sticker for the view.
            binding.bind(R.id.iv_sticker, new ValueBinding<ImageView, Sticker>(binding.getView(R.id.iv_sticker), (imageView, sticker) -> {
                loadStickerImage(imageView, sticker);
            }));
        }

        private static void loadStickerImage(ImageView imageView, Sticker sticker) {
            Glide.with(imageView).load(sticker.getStickerUrl()).into(imageView);
        }

        @Override
        protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, Sticker data, int position) {
            binding.setData(R.id.iv_sticker, data);
        }

        @Nullable
        @Override
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.item_sticker;
        }
    }
}
