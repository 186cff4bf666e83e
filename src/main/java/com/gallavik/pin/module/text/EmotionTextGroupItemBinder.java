/*
 * Renders one EmotionTextGroup as a list row: a FlexboxLayout holding one inflated child view per
 * emotion text. The main binding rebuilds every child on each bind. For each child it sets the
 * styled text, a rounded background colour and the selection overlay, attaches a throttled tap
 * handler and reports a show event. A second binding keyed "key_emotion_text_selected" refreshes
 * only the selection overlays on the children already present. Optional listeners are told when
 * children are bound and when they are about to be removed, and which text was tapped together
 * with the row's adapter position.
 */
package com.gallavik.pin.module.text;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.google.android.flexbox.FlexboxLayout;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;
import com.gallavik.pin.module.text.emotion.EmotionTextGroup;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class EmotionTextGroupItemBinder extends ItemBinder<EmotionTextGroup> {

  /**
   * Receives taps on single emotion texts. When it is null, taps are ignored.
   */
  private OnEmotionTextSelectListener selectListener;
  /**
   * Optional hook, read each time a bind runs, so a later setBindingListener call takes effect on
   * the next bind.
   */
  private ViewBindingListener bindingListener;

  /**
   * Sent as "emotiontext_source" with every show event.
   */
  @EmotionText.Page
  private int pageType;

  public EmotionTextGroupItemBinder(@EmotionText.Page int pageType,
      OnEmotionTextSelectListener selectListener,
      ViewBindingListener bindingListener) {
    this.selectListener = selectListener;
    this.pageType = pageType;
    setBindingListener(bindingListener);
  }

  public void setBindingListener(ViewBindingListener bindingListener) {
    this.bindingListener = bindingListener;
  }

  private void bindText(TextView textView, EmotionText emotionText) {
    CharSequence ssb =
        EmotionTextManager.getInstance().buildEmotionSpannable(emotionText, true);
    textView.setText(ssb);
  }

  /**
   * Never reuses children. The old children are handed to the listener in one list (skipped when
   * there are none), then removed, and exactly expectedCount fresh views are inflated. Each child
   * is cast to ViewGroup, so the root of the child layout must be a ViewGroup.
   */
  private void fillChildViews(FlexboxLayout flexboxLayout,
      int expectedCount,
      @LayoutRes int layoutResId) {
    if (bindingListener != null) {
      List<ViewGroup> viewToDetachList = new ArrayList<>();
      for (int i = 0; i < flexboxLayout.getChildCount(); i++) {
        viewToDetachList.add((ViewGroup) flexboxLayout.getChildAt(i));
      }
      if (!viewToDetachList.isEmpty()) {
        bindingListener.onDetachViews(viewToDetachList);
      }
    }
    flexboxLayout.removeAllViews();
    // For example, expectedCount 4 inflates four children; 0 leaves the box empty.
    while (flexboxLayout.getChildCount() < expectedCount) {
      flexboxLayout.addView(LayoutInflater.from(flexboxLayout.getContext())
          .inflate(layoutResId, flexboxLayout, false));
    }
  }

  @Override
  protected void bindItemView(
      RecyclerView parent,
      RecyclerViewBinding.ItemViewBinding itemViewBinding) {
    itemViewBinding.bind(
        R.id.emotion_text_flex_box,
        new ValueBinding<FlexboxLayout, EmotionTextGroup>(
            itemViewBinding.getView(R.id.emotion_text_flex_box),
            (flexboxLayout, emotionGroup) -> {
              // The group's emotionTexts list is used as is; size() is called on it, so it must
              // not be null.
              final List<EmotionText> emotionTextList = emotionGroup.emotionTexts;
              fillChildViews(flexboxLayout,
                  emotionTextList.size(),
                      R.layout.item_text_emotion_image);
              // Right after fillChildViews the child count equals the list size, so this normally
              // evaluates to the list size.
              final int emotionViewCount = Math.min(flexboxLayout.getChildCount(),
                  emotionTextList.size());
              for (int i = 0; i < emotionViewCount; i++) {
                final View itemView = flexboxLayout.getChildAt(i);
                if (bindingListener != null) {
                  bindingListener.onBindView((ViewGroup) itemView);
                }
                final EmotionText emotionText = emotionTextList.get(i);
                TextView row = itemView.findViewById(R.id.tv_emotion_text);
                bindText(row, emotionText);
                // White is kept when bgColor is empty or when Color.parseColor throws; a parse
                // failure is logged with its stack trace.
                int bgColor = Color.WHITE;
                if (!TextUtils.isEmpty(emotionText.bgColor)) {
                  try {
                    bgColor = Color.parseColor(emotionText.bgColor);
                  } catch (Exception e) {
                    AppLogger.error(
                        "Parse bg color error: "
                            + emotionText.bgColor + "." + Log
                            .getStackTraceString(e));
                  }
                }
                // Solid fill with a 16dp corner radius.
                row.setBackground(DrawableUtils
                    .createSolidDrawable(bgColor, DensityUtil.dp2px(16.0F)));
                ViewUtils.setThrottledClickListener(row, v -> {
                  // The adapter position is available only when the binding is a ViewHolder,
                  // otherwise the tap is dropped. The position is read at tap time, so it reflects
                  // where the row is when it is tapped, not where it was bound.
                  if (itemViewBinding instanceof RecyclerView.ViewHolder) {
                    final RecyclerView.ViewHolder viewHolder =
                        (RecyclerView.ViewHolder) itemViewBinding;
                    if (selectListener != null) {
                      selectListener.onSelectEmotionText(emotionGroup,
                          viewHolder.getAdapterPosition(), emotionText);
                    }
                  }});
                // The overlay view shows bg_select_emotion_text when the text is selected;
                // resource 0 clears it.
                if (emotionText.selected) {
                  itemView.findViewById(R.id.view_selected)
                      .setBackgroundResource(R.drawable.bg_select_emotion_text);
                } else {
                  itemView
                      .findViewById(R.id.view_selected)
                      .setBackgroundResource(0);
                }

                final HashMap<String, String> params = new HashMap<>();
                params.put("emotiontext_id", String.valueOf(emotionText.id));
                params.put("emotiontext_source", String.valueOf(pageType));
                    final int pos;
                    // The position is taken from the ViewHolder at bind time, falling back to 0
                    // when the binding is not a ViewHolder.
                    if (itemViewBinding instanceof RecyclerView.ViewHolder) {
                      pos = ((RecyclerView.ViewHolder) itemViewBinding).getAdapterPosition();
                    } else {
                      pos = 0;
                    }
                AdStatReporter.reportShow(emotionText, row,
                    "edit_page", pos, "emotiontext_show",
                    params);
              }
            }));

    // Selection-only refresh: it toggles the overlays without re-inflating children, re-setting
    // text or re-attaching click handlers. It relies on the children the first binding inflated,
    // and min keeps the index within both the children and the list.
    itemViewBinding.bind(
        "key_emotion_text_selected",
        new ValueBinding<FlexboxLayout, EmotionTextGroup>(
            itemViewBinding.getView(R.id.emotion_text_flex_box),
            (flexboxLayout, emotionTextGroup) -> {
              final List<EmotionText> emotionTextList = emotionTextGroup.emotionTexts;
              final int emotionViewCount = Math.min(flexboxLayout.getChildCount(),
                  emotionTextList.size());
              for (int i = 0; i < emotionViewCount; i++) {
                final View itemView = flexboxLayout.getChildAt(i);
                final EmotionText emotionText = emotionTextList.get(i);
                if (emotionText.selected) {
                  itemView.findViewById(R.id.view_selected)
                      .setBackgroundResource(R.drawable.bg_select_emotion_text);
                } else {
                  itemView
                      .findViewById(R.id.view_selected)
                      .setBackgroundResource(0);
                }
              }
            }));
  }

  @Override
  protected void bindItemData(
      RecyclerView parent,
      RecyclerViewBinding.ItemDataBinding itemDataBinding,
      EmotionTextGroup dataItem,
      int adapterPosition) {
    // The group becomes the value for the flex box id, which triggers the first ValueBinding.
    itemDataBinding.setData(R.id.emotion_text_flex_box, dataItem);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.item_text_emotion_text_group;
  }

  @Nullable
  @Override
  public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
    return new RecyclerViewBinding.ItemDataTypeTeller() {
      @Override
      public boolean isDataForCurrentItem(Object item) {
        // Any item except the EmotionTextGroup.TAG marker is treated as data for this binder.
        return !EmotionTextGroup.TAG.equals(item);
      }
    };
  }

  /**
   * The group, the row's adapter position at tap time, and the tapped text.
   */
  public interface OnEmotionTextSelectListener {
    void onSelectEmotionText(
        EmotionTextGroup emotionGroup, int adapterPosition, EmotionText emotionText);
  }

  /**
   * onBindView is called for each child just before it is filled; onDetachViews is called with all
   * old children just before they are removed.
   */
  public interface ViewBindingListener {
    void onBindView(ViewGroup itemView);
    void onDetachViews(List<ViewGroup> viewsToDetach);
  }
}
