/*
 * Shows a horizontal list of fonts, each with an icon and a download marker, and applies the
 * tapped font to the poster editor. onActivityCreated first looks up the activity's
 * PosterEditViewModel, then asks TextFontViewModel to fetch the font list, then binds. A tap
 * applies the font at once when b.a().b(font) is true; otherwise it asks the view model to
 * download the font. A later download-success event applies that font and refreshes its row. Each
 * row's icon and marker are recomputed from the TextFont given to that row.
 */
package com.gallavik.pin.module.text;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.bumptech.glide.e;
import com.weltezo.android.util.DensityUtil;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.edit.poster.a.b;
import com.gallavik.pin.module.text.pojo.TextFont;

public class TextFontFragment extends WeltezoBaseFragment<TextFontViewModel> {

    private RecyclerView mRecyclerView;
    /**
     * The activity-scoped poster editor view model; both the click handler and the
     * download-success handler call updateTextFont on it.
     */
    private PosterEditViewModel mViewModel;

    public TextFontFragment() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.recycler_view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        vm().getFontList();
        doBinding();
    }

    private void doBinding() {
        int space = DensityUtil.dp2px(10.0f);
        // The lambda ignores side, position and index and returns the same value, so every gap
        // gets this one spacing.
        SpaceItemDecoration decoration = new SpaceItemDecoration(-1, 4, (side, position, index) -> space);
        mRecyclerView.addItemDecoration(decoration);
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
            .setRecyclerView(mRecyclerView)
            .setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false))
            .addItemBinder(new FontAdapter())
            .setClickHandler("", new ListItemViewEventHandler() {
                @Override
                public void onListItemViewEvent(String eventName, int position, Object data, Object view, Object adapter) {
                    // Items bound under KEY_FONT_LIST are TextFont objects, which makes this cast
                    // valid for every row.
                    onFontSelected(eventName, position, (TextFont) data, view, adapter);
                }

                public void onFontSelected(String eventName, int position, TextFont data, Object view, Object adapter) {
                    // This is the same test updateDownloadVisibility uses, so a row whose download
                    // marker is hidden is applied immediately when tapped.
                    if (b.a().b(data)) {
                        mViewModel.updateTextFont(data);
                    } else {
                        // The font is not applied here; it is applied once the success event below
                        // arrives.
                        vm().downloadFont(data);
                    }
                }
            })
            .build();
        vm().bind(TextFontViewModel.KEY_FONT_LIST, binding);
        // The event payload is the TextFont that was downloaded; it is cast back and passed to
        // PosterEditViewModel.updateTextFont.
        vm().bindVmEventHandler(TextFontViewModel.VM_EVENT_DOWNLOAD_FONT_SUCCESS, new VmEventHandler() {
            @Override
            public void onEvent(Object event) {
                onFontDownloaded((TextFont) event);
            }

            public void onFontDownloaded(TextFont font) {
                mViewModel.updateTextFont(font);
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_text_font;
    }

    /**
     * bindItemView attaches a ValueBinding to the icon view and to the download marker once per
     * item view. bindItemData then hands the same TextFont to both, so each callback recomputes
     * its view from the current font.
     */
    private class FontAdapter extends cn.uc.android.lib.valuebinding.binding.ItemBinder<TextFont> {

        @Override
        protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding viewBinding) {
            viewBinding.bind(R.id.iv_text_font, new ValueBinding(viewBinding.getView(R.id.iv_text_font), (view, data) -> loadIcon((ImageView) view, (TextFont) data)));
            viewBinding.bind(R.id.iv_download, new ValueBinding(viewBinding.getView(R.id.iv_download), (view, data) -> updateDownloadVisibility((ImageView) view, (TextFont) data)));
        }

        @Override
        public int getLayoutResId() {
            return R.layout.item_text_font;
        }

        @Nullable
        @Override
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemBinding, TextFont newData, int position) {
            itemBinding.setData(R.id.iv_text_font, newData);
            itemBinding.setData(R.id.iv_download, newData);
        }

        private static void loadIcon(ImageView imageView, TextFont data) {
            e.a(imageView).a(data.icon).a(imageView);
        }

        private static void updateDownloadVisibility(ImageView ivDownload, TextFont font) {
            // GONE removes the marker from the layout entirely, instead of leaving an empty gap as
            // INVISIBLE would.
            if (b.a().b(font)) {
                ivDownload.setVisibility(View.GONE);
            } else {
                ivDownload.setVisibility(View.VISIBLE);
            }
        }
    }
}
