/*
 * Static helpers for the search pages. One restyles a state view into the search-specific empty
 * state; the other turns a fragment's arguments into request parameters.
 */
package com.draratro.android.search;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.StateViewFinder;
import com.gallavik.pin.R;

import java.util.HashMap;
import java.util.Map;

public class SearchViewHelper {

  public static void showEmptyState(View view) {
    // Only a RelativeLayout root has its content pinned to the top and pushed down by 105 dp; any
    // other view keeps its own gravity and margins. The layout params are cast to
    // MarginLayoutParams.
    if (view instanceof RelativeLayout) {
      RelativeLayout rlView = (RelativeLayout) view;
      rlView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      params.topMargin = DensityUtil.dp2px(105.0F);
      view.setLayoutParams(params);
    }
    TextView emptyInfoView = StateViewFinder.findEmptyInfoView(view);
    emptyInfoView.setText("打开方式不对，换个关键词～");

    // The info view carries the message, and the secondary text view is hidden.
    View emptyTextView = StateViewFinder.findEmptyTextView(view);
    emptyTextView.setVisibility(View.GONE);

    ImageView emptyImageView = StateViewFinder.findEmptyImageView(view);
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) emptyImageView.getLayoutParams();
    // The image is given a fixed size of 180 by 110 dp, converted to pixels through
    // DensityUtil.dp2px.
    params.width = DensityUtil.dp2px(180.0F);
    params.height = DensityUtil.dp2px(110.0F);
    emptyImageView.setLayoutParams(params);
    emptyImageView.setVisibility(View.VISIBLE);
    emptyImageView.setImageResource(R.drawable.ic_search_empty);
  }

  public static Map<String, String> buildSearchParams(Bundle arguments) {
    Map<String, String> params = new HashMap<>();
    // A missing "search_key" maps to a null value. A missing "search_type" reads as 0, which is
    // sent as "0", the INVALID code.
    params.put("keyword", arguments.getString("search_key"));
    params.put("search_type", String.valueOf(arguments.getInt("search_type")));
    return params;
  }
}
