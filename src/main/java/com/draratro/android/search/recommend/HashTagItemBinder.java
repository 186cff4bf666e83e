/*
 * Binds one hashtag record into a row of the hot-topic list. bindItemView sets up how the stats
 * text and the cover image are drawn from values. bindItemData then feeds the title, the whole
 * HashTagInfo for the stats, and the cover URL into those slots, and reports an exposure using the
 * source tag fixed at construction.
 */
package com.draratro.android.search.recommend;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.au.utils.check.Preconditions;
import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.stat.AdStatReporter;
import com.draratro.android.utils.LabelUtils;
import com.gallavik.pin.R;

public class HashTagItemBinder extends ItemBinder<HashTagInfo> {

    /**
     * Source tag sent with every hashtag exposure report; it must be non-empty.
     */
    private String source;

    public HashTagItemBinder(String source) {
        this.source = source;
        // Requires a non-empty source, checked after the field is assigned.
        Preconditions.checkTrue(!TextUtils.isEmpty(this.source));
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {

        // The stats slot takes the whole HashTagInfo rather than one field, because its text
        // combines the count, the label and the view count.
        itemViewBinding.bind(R.id.tv_nums,
                new ValueBinding<TextView, HashTagInfo>(itemViewBinding.getItemView().findViewById(R.id.tv_nums),
                        HashTagItemBinder::bindStatsText));
        // The cover slot takes only the URL string, which bindItemData supplies from coverUrl.
        itemViewBinding.bind(R.id.iv_cover,
                new ValueBinding<ImageView, String>(itemViewBinding.getItemView().findViewById(R.id.iv_cover),
                        HashTagItemBinder::loadCover));
    }

    private static void bindStatsText(TextView statsView, HashTagInfo hashTagInfo) {
        // Only the first biz type names the content; when bizTypes is empty the label falls back
        // to "瞬间". For example, empty bizTypes with contentCount 12 and viewCount 340 gives "12个瞬间
        // 340浏览".
        String label = CollectionUtil.isEmpty(hashTagInfo.bizTypes) ? "瞬间" : LabelUtils.getTypeName(CollectionUtil.getFirst(hashTagInfo.bizTypes));
        statsView.setText(String.format("%d个%s  %d浏览",
                hashTagInfo.contentCount,
                label,
                hashTagInfo.viewCount));
    }

    private static void loadCover(ImageView coverView, String coverUrl) {
        // Glide ties the request to the view, and IMMEDIATE priority ranks this cover above
        // default-priority loads.
        Glide.with(coverView)
                .load(coverUrl)
                .priority(Priority.IMMEDIATE)
                .into(coverView);
    }


    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, HashTagInfo hashTagInfo, int position) {

        itemDataBinding.setData(R.id.tv_title, hashTagInfo.name);
        // The value type here must match the ValueBinding registered for R.id.tv_nums, which
        // expects a HashTagInfo.
        itemDataBinding.setData(R.id.tv_nums, hashTagInfo);
        itemDataBinding.setData(R.id.iv_cover, hashTagInfo.coverUrl);

        // The exposure is reported on every data bind, so a row rebound to a new position reports
        // again with that position.
        AdStatReporter.trackHashTag(hashTagInfo, itemDataBinding.getItemView(), source, position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // Returns no type teller; the binder supplies only the single layout below.
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_search_hot_topic_item;
    }
}
