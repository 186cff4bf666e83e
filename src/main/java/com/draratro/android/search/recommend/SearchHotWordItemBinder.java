/*
 * Binds a hot search word into a tag-style row. bindItemView picks a random color from eight
 * palette colors and applies it to the row background as a solid color and a faint tint.
 * bindItemData sets the title and reports an exposure with the source tag given at construction.
 * The palette is read once, in the constructor, from the app resources.
 */
package com.draratro.android.search.recommend;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.au.utils.check.Preconditions;
import com.weltezo.android.util.DrawableUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.pojo.SearchHotWord;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;

import java.util.Random;

public class SearchHotWordItemBinder extends ItemBinder<SearchHotWord> {

    /**
     * One generator per binder, shared by all rows it binds.
     */
    private final Random random = new Random();
    /**
     * Holds eight colors; nextInt(length) keeps every pick within indexes 0 to 7.
     */
    private int[] tagColors;
    private String source;

    public SearchHotWordItemBinder(String source) {
        this.source = source;
        Preconditions.checkTrue(!TextUtils.isEmpty(this.source));
        // Must run before any bindItemView call, because that call indexes tagColors.
        initColors();
    }

    private void initColors() {
        Resources resources = AppContext.getContext().getResources();
        tagColors = new int[]{
                resources.getColor(R.color.search_hot_tag1),
                resources.getColor(R.color.search_hot_tag2),
                resources.getColor(R.color.search_hot_tag3),
                resources.getColor(R.color.search_hot_tag4),
                resources.getColor(R.color.search_hot_tag5),
                resources.getColor(R.color.search_hot_tag6),
                resources.getColor(R.color.search_hot_tag7),
                resources.getColor(R.color.search_hot_tag8),
        };
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // The color depends on a random draw, not on the word, so the same word can get different
        // colors across view bindings.
        int index = random.nextInt(tagColors.length);
        int primaryColor = tagColors[index];
        // Alpha 76 out of 255 is about 30 percent opacity with the same RGB; for example,
        // 0xFF3366CC becomes 0x4C3366CC.
        int transparentColor = Color.argb(76, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
        // Both the solid and the translucent color go to the background's state colors through
        // DrawableUtils.
        DrawableUtils.setStateColors(itemViewBinding.getItemView().getBackground(), primaryColor, transparentColor);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding,
                     SearchHotWord searchHotWord, int position) {

        itemDataBinding.setData(R.id.tv_title, searchHotWord.name);

        // An exposure is reported on every data bind, together with the row position.
        AdStatReporter.trackHotWord(searchHotWord, itemDataBinding.getItemView(), source, position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_search_item;
    }
}
