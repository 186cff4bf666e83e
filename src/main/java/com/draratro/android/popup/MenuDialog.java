/*
 * Builds a list dialog of icon-and-label rows on top of BaseDialog's inflater, builder, context,
 * dialog and listener. The constructor inflates the layout and hands the adapter the dialog's own
 * items list. addItems appends to that same list and returns this for chaining. A row click
 * dismisses the dialog and reports the row position and label to the listener.
 */
package com.draratro.android.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.widget.BaseRecyclerAdapter;
import com.draratro.android.app.AppContext;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuDialog extends BaseDialog {

  /**
   * Shared static instances, so the same MenuItem object can be added to any number of dialogs.
   */
  public static final MenuItem shieldItem = new MenuItem("屏蔽", R.drawable.svg_ban);
  public static final MenuItem reportItem = new MenuItem("举报", R.drawable.svg_report);
  public static final MenuItem copyItem = new MenuItem("复制", R.drawable.ic_copy);
  public static final MenuItem deleteItem = new MenuItem("删除", R.drawable.ic_delete_content);

  private MenuAdapter adapter;
  private List<MenuItem> items = new ArrayList<>();

  public MenuDialog(Context context) {
    super(context);
    initViews();
  }

  public MenuDialog addItems(MenuItem... items) {
    this.items.addAll(Arrays.asList(items));
    return this;
  }

  /**
   * Runs from the constructor, so the adapter receives the items list while it is still empty.
   */
  private void initViews() {
    View view = inflater.inflate(R.layout.dialog_menu, null);
    builder.setView(view);

    RecyclerView listView = view.findViewById(R.id.recycler_view);
    listView.setLayoutManager(new LinearLayoutManager(context));
    int color = androidx.core.content.ContextCompat.getColor(AppContext.getContext(), R.color.default_line1);
    // Each row gets a half-dp bottom divider, inset 12 dp on the left and right. The lambda
    // returns that same thickness for every side and position.
    int width = DensityUtil.dp2px(0.5f);
    SpaceItemDecoration itemDecoration =
        new SpaceItemDecoration(color, SpaceItemDecoration.SIDE_BOTTOM, (side, position, index) -> width);
    itemDecoration.setPadding(DensityUtil.dp2px(12f), 0, DensityUtil.dp2px(12f), 0);
    listView.addItemDecoration(itemDecoration);

    adapter = new MenuAdapter(context);
    adapter.setOnItemClickListener((v, position, data) -> handleItemClick(v, position, data));
    adapter.setDatas(items);
    listView.setAdapter(adapter);
  }

  /**
   * Dismisses first, then reports the item's label rather than the item itself. A null dialog or
   * listener is simply skipped.
   */
  private void handleItemClick(View v, int position, MenuItem item) {
    if (dialog != null) {
      dialog.dismiss();
    }
    if (listener != null) {
      listener.onClickItem(position, item.label);
    }
  }

  /**
   * One row's text and the drawable resource id of its icon.
   */
  public static class MenuItem {

    String label;
    @DrawableRes
    int iconRes;

    public MenuItem(String label, int iconRes) {
      this.label = label;
      this.iconRes = iconRes;
    }
  }

  private static class MenuAdapter extends BaseRecyclerAdapter<MenuItem> {

    public MenuAdapter(Context context) {
      super(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_dialog_menu, parent, false);
      return new MenuHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      if (holder instanceof MenuHolder) {
        ((MenuHolder) holder).bindData(position, getPosData(position));
      }
    }

    private class MenuHolder extends RecyclerView.ViewHolder {

      private TextView mTvLabel;
      private ImageView mIvLabel;

      public MenuHolder(@NonNull View itemView) {
        super(itemView);
        mTvLabel = itemView.findViewById(R.id.tv_label);
        mIvLabel = itemView.findViewById(R.id.iv_label);
      }

      /**
       * The click listener is set again on each bind and captures the position and item at bind
       * time. The adapter's listener is read at click time, so a listener set after binding still
       * receives the click.
       */
      public void bindData(int position, MenuItem data) {
        mTvLabel.setText(data.label);
        mIvLabel.setImageResource(data.iconRes);
        itemView.setOnClickListener(v -> {
          if (MenuAdapter.this.mDataOnItemClickListener != null) {
            MenuAdapter.this.mDataOnItemClickListener.onItemClickListener(itemView, position, data);
          }
        });
      }
    }
  }
}
