/*
 * Lists the report reasons from a string array resource. Tapping one dismisses the dialog and
 * passes the position and that reason's text to the BaseDialog listener.
 */
package com.draratro.android.popup;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallavik.pin.R;

public class ReportDialog extends BaseDialog {

  public ReportDialog(Context context) {
    super(context);
    initView();
  }

  private void initView() {
    View view = inflater.inflate(R.layout.dialog_report, null);
    builder.setView(view);

    ListView mLvMenu = view.findViewById(R.id.lv_content);
    String[] reportReason = context.getResources().getStringArray(R.array.report_reason);
    mLvMenu.setAdapter(
        new ArrayAdapter(context, R.layout.list_report_dialog_item, reportReason));

    mLvMenu.setOnItemClickListener(
        (parent, itemView, position, id) -> onReportItemClick(reportReason, parent, itemView, position,
            id));
  }

  /**
   * position indexes the same array the adapter was built from, so dataRes[position] is the tapped
   * reason. parent, view and id go unused.
   */
  private void onReportItemClick(String[] dataRes, AdapterView parent, View view, int position,
      long id) {
    if (dialog != null) {
      dialog.dismiss();
    }
    if (listener != null) {
      listener.onClickItem(position, dataRes[position]);
    }
  }
}
