/*
 * Shows the emoji page as an eight-column grid. initContent finds the list, attaches spacing and a
 * click handler through a RecyclerViewBinding, and hands that binding to an EmojiListViewModel,
 * which starts with an empty list under the key "emoji_list". A tapped EmojiEntry goes to the
 * listener held by the base class.
 */
package com.draratro.android.comment.emotion;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.DensityUtil;
import com.draratro.android.app.AppContext;
import com.draratro.android.edit.binding.EmojiItemBinding;
import com.draratro.android.utils.EmojiUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;

import java.util.Collections;

public class EmojiListDelegate extends BaseEmotionPageDelegate{

    private RecyclerView emojiList;

    public EmojiListDelegate(View view) {
        super(view);
    }

    @Override
    protected BaseViewModel createViewModel() {
        return createEmojiListViewModel();
    }

    /**
     * Called from the base constructor through createViewModel, so an override must not depend on
     * fields of its own class; initContent casts the result to EmojiListViewModel.
     */
    protected EmojiListViewModel createEmojiListViewModel() {
        return new EmojiListViewModel(AppContext.getApplication());
    }

    @Override
    protected void initContent() {
        //设置背景色
        getRootView().findViewById(R.id.refresh_layout).setBackgroundColor(0);
        emojiList = getRootView().findViewById(R.id.emoji_list);
        // Both spacings are 8dp converted to pixels once, and the lambda below captures them.
        final int height = DensityUtil.dp2px(8.0f);
        final int width = height;
        // The decoration asks computeItemOffset for the size of each side of each item.
        final SpaceItemDecoration itemDecoration = new SpaceItemDecoration(0, 12, (side, position, index) -> {
            return computeItemOffset(height, width, side, position, index);
        });
        final RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(emojiList)
                .setLayoutManager(new GridLayoutManager(getContext(), 8))
                .setItemDecoration(itemDecoration)
                .setClickHandler("", (ListItemViewEventHandler<EmojiUtils.EmojiEntry>)
                        (eventType, position, data, extra, eventView) -> {
                            onEmojiClick(eventType, position, data, extra, eventView);
                        }, false)
                .addItemBinder(new EmojiItemBinding())
                .build();

        ((EmojiListViewModel) getViewModel()).bind("emoji_list", Collections.emptyList(), binding);
    }

    /**
     * Only the entry is forwarded; position and event details are ignored, and with no listener
     * set the tap is dropped.
     */
    private void onEmojiClick(String eventType, int position, EmojiUtils.EmojiEntry data, Object extra, Object eventView) {
        if(emotionClickListener != null){
            emotionClickListener.onClick(data);
        }
    }

    /**
     * The right space of an item in the first two columns is height, every bottom space is width,
     * and everything else gets 0. Both are 8dp here.
     */
    private static int computeItemOffset(
            final int height, final int width, int side, int position, int index) {
        // For example, an item with index 1 gets 8dp on its right while index 2 gets none there;
        // the bottom side of any item takes the second branch.
        if (index < 2 && side == SpaceItemDecoration.SIDE_RIGHT) {
            return height;
        } else if (side == SpaceItemDecoration.SIDE_BOTTOM) {
            return width;
        }
        return 0;
    }
}
