/*
 * Checks that a list bound through RecyclerViewBinding to a BaseViewModel key shows each
 * incremental change pushed with setBindingValue. The binding has one item type, built on the
 * platform's simple_list_item_1 row. A three-element list is bound first, then insert, remove,
 * single update, prepend and a named row update are applied in turn. After each step the helper
 * shown forces a layout and reads back the row texts.
 */
package cn.uc.android.lib.valuebinding.binding;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListInsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.gallavik.pin.AppTestRunner;
import com.melbelio.easylib.base.vm.BaseViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list bound with RecyclerViewBinding to a view model shows the incremental updates the view
 * models push (insert, remove, update single, prepend) without a full reload.
 */
@RunWith(AppTestRunner.class)
public class RecyclerViewBindingTest {

    @Test
    public void incrementalUpdatesReachTheShownRows() {
        RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        // The item type binds the name "title" to the row's text1 view and sets each item's String
        // on that view; the named update further down relies on this name.
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(recyclerView)
                .addItemTypeSimple(android.R.layout.simple_list_item_1,
                        (rv, itemView) -> itemView.bind("title", android.R.id.text1),
                        (RecyclerViewBinding.ItemDataBinder<String>) (rv, item, data, position) ->
                                item.setData(android.R.id.text1, data))
                .build();
        BaseViewModel vm = new BaseViewModel(RuntimeEnvironment.getApplication());
        // Binding the list under "dataList" with the binding is what later setBindingValue calls
        // on the same key act on.
        vm.bind("dataList", Arrays.asList("a", "b", "c"), binding);
        assertEquals("[a, b, c]", shown(recyclerView));

        // Index 1 inserts between a and b, giving [a, x, b, c]; ListRemoveUpdate.of(2) then
        // removes b, which sits at index 2 after the insert.
        vm.setBindingValue("dataList", ListInsertSingle.of(1, "x"));
        assertEquals("[a, x, b, c]", shown(recyclerView));
        vm.setBindingValue("dataList", ListRemoveUpdate.of(2));
        assertEquals("[a, x, c]", shown(recyclerView));
        // Index 2 now holds c, so the single update replaces it with C.
        vm.setBindingValue("dataList", UpdateSingle.of(2, "C"));
        assertEquals("[a, x, C]", shown(recyclerView));
        // Prepending shifts a, x and C to positions 1 to 3, so the named update below at index 1
        // targets a.
        vm.setBindingValue("dataList", ListPrependSingle.of("p"));
        assertEquals("[p, a, x, C]", shown(recyclerView));
        // A named update changes only that row's view; the item stays as it is.
        vm.setBindingValue("dataList", UpdateSingle.of(1, "title", (String s) -> s + "!"));
        assertEquals("[p, a!, x, C]", shown(recyclerView));
        // The view model reads back what the list holds.
        assertEquals(Arrays.asList("p", "a", "x", "C"), vm.getBindingValue("dataList"));
    }

    /** Lays the list out and returns the texts of its rows in adapter order. */
    private static String shown(RecyclerView recyclerView) {
        // Exact measure specs of 480 by 2000 px give every row of these short lists room to be
        // laid out, so each position has a view holder; a position without one would be listed as
        // null.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        // Loops over the adapter's item count, so the result follows adapter positions rather than
        // only the attached children.
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            rows.add(holder == null ? null : ((TextView) holder.itemView.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows.toString();
    }
}
