/*
 * Lists the available fonts vertically and either applies a tapped font or downloads it first. The
 * fragment's own TextFontViewModel fetches the list, publishes it under KEY_FONT_LIST and runs
 * downloads. The activity's PosterEditViewModel receives the chosen font through updateTextFont. A
 * tap on a font that FontManager already has cached applies it at once. Otherwise a download
 * starts, and the VM_EVENT_DOWNLOAD_FONT_SUCCESS event later applies the downloaded font, while
 * the view model re-sends that row so its download marker can hide.
 */
package com.gallavik.pin.module.text.fonts;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.bumptech.glide.Glide;
import com.weltezo.android.util.DensityUtil;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.edit.poster.manager.FontManager;
import com.gallavik.pin.module.text.pojo.TextFont;

public class TextFontFragment extends WeltezoBaseFragment<TextFontViewModel> {

    private RecyclerView mRecyclerView;
    // 宿主 Activity 的编辑 ViewModel，用于应用选中的字体
    private PosterEditViewModel mViewModel;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_text_font;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.recycler_view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This view model is activity-scoped, unlike vm(), which returns this fragment's own
        // TextFontViewModel.
        mViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);

        // Starts the request. The list arrives asynchronously and is pushed under KEY_FONT_LIST,
        // which doBinding ties to the RecyclerView.
        vm().getFontList();


        doBinding();
    }

    private void doBinding() {
        int itemDecorationHeight = DensityUtil.dp2px(10.0F);
        // The spacing callback ignores side, position and index, so every item gets the same 10 dp
        // value, computed once above.
        RecyclerView.ItemDecoration itemDecoration = new SpaceItemDecoration(-1,
                SpaceItemDecoration.SIDE_BOTTOM,
                (side, position, index) -> itemDecorationHeight);
        mRecyclerView.addItemDecoration(itemDecoration);

        RecyclerViewBinding itemBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false))
                .addItemBinder(new FontItemBinder())
                .setClickHandler("", new ListItemViewEventHandler() {

                    @Override
                    public void onListItemViewEvent(String event, int listPos, Object modelData,
                                                    Object extra, Object view) {
                        // The cast to TextFont holds because FontItemBinder is the only item
                        // binder registered on this list.
                        handleItemClick(event, listPos, (TextFont) modelData, extra, view);
                    }

                    public void handleItemClick(String event, int listPos, TextFont modelData,
                                                Object extra, Object view) {
                        // A cached font is applied immediately. An uncached one only starts a
                        // download, and the success handler below applies it later, so a tap ends
                        // with the font applied once its file is available. The view model fires
                        // no event on failure, so a failed download applies nothing.
                        if (FontManager.getInstance().isFontCached(modelData)) {
                            mViewModel.updateTextFont(modelData);
                        } else {
                            vm().downloadFont(modelData);
                        }
                    }

                })
                .build();

        vm().bind(TextFontViewModel.KEY_FONT_LIST, itemBinding);

        // TextFontViewModel fires this event with the font that was passed to downloadFont, so the
        // cast to TextFont holds.
        vm().bindVmEventHandler(TextFontViewModel.VM_EVENT_DOWNLOAD_FONT_SUCCESS, new VmEventHandler() {

            @Override
            public void onEvent(Object eventData) {
                handleFontDownloaded((TextFont) eventData);
            }

            public void handleFontDownloaded(TextFont textFont) {
                mViewModel.updateTextFont(textFont);
            }

        });
    }

    private class FontItemBinder extends ItemBinder<TextFont> {

        @Override
        public int getLayoutResId() {
            return R.layout.item_text_font;
        }

        @Override
        @Nullable
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        protected void onBindItemView(RecyclerView recyclerView,
                                RecyclerViewBinding.ItemViewBinding viewBinding) {
            // Both views are bound to the whole TextFont, and onBindItemData sets the same item
            // under both ids.
            viewBinding.bind(R.id.iv_text_font, new ValueBinding<>(viewBinding.getView(R.id.iv_text_font),
                    FontItemBinder::loadIcon));
            viewBinding.bind(R.id.iv_download, new ValueBinding<>(viewBinding.getView(R.id.iv_download),
                    FontItemBinder::updateDownloadVisibility));
        }

        private static void loadIcon(ImageView ivTextFont, TextFont textFont) {
            Glide.with(ivTextFont).load(textFont.icon)
                    .into(ivTextFont);
        }

        private static void updateDownloadVisibility(ImageView ivDownload, TextFont textFont) {
            // The download marker shows only while the font is not cached. After a successful
            // download the view model re-sends that item with UpdateSingle, so the row can be
            // bound again and the marker hidden.
            if (FontManager.getInstance().isFontCached(textFont)) {
                ivDownload.setVisibility(View.GONE);
            } else {
                ivDownload.setVisibility(View.VISIBLE);
            }
        }


        @Override
        protected void onBindItemData(RecyclerView recyclerView,
                                       RecyclerViewBinding.ItemDataBinding dataBinding, TextFont item,
                                       int position) {
            dataBinding.setData(R.id.iv_text_font, item);
            dataBinding.setData(R.id.iv_download, item);
        }

    }

}
