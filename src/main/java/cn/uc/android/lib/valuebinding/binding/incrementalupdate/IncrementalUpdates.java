package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

import java.util.List;

/**
 * Makes the common updates, and applies an {@link IncrementalUpdate} to a plain list the same way a
 * RecyclerViewBinding applies it to its items, so a list kept outside the adapter stays equal to
 * what the adapter shows.
 */
public final class IncrementalUpdates {

    private IncrementalUpdates() {
    }

    /**
     * Puts item at the top of the list.
     */
    public static IncrementalUpdate insertFirst(Object item) {
        return ListPrependSingle.of(item);
    }

    /**
     * Named single updates change only a view, not the list, and are skipped; so are updates
     * whose index or item is not in the list.
     */
    @SuppressWarnings("unchecked")
    public static void apply(List list, IncrementalUpdate update) {
        if (update instanceof UpdateSingle) {
            UpdateSingle single = (UpdateSingle) update;
            if (single.name != null || single.data == null) {
                return;
            }
            int index = single.index != -1 ? single.index : list.indexOf(single.data);
            if (index >= 0 && index < list.size()) {
                list.set(index, single.data);
            }
        } else if (update instanceof ListRemoveUpdate) {
            ListRemoveUpdate remove = (ListRemoveUpdate) update;
            int index = remove.index != -1 ? remove.index : list.indexOf(remove.data);
            if (index >= 0 && index < list.size()) {
                list.remove(index);
            }
        } else if (update instanceof ListPrependSingle) {
            list.add(0, ((ListPrependSingle) update).item);
        } else if (update instanceof ListPrependList) {
            list.addAll(0, ((ListPrependList) update).items);
        } else if (update instanceof ListAppendSingle) {
            list.add(((ListAppendSingle) update).item);
        } else if (update instanceof ListUpdate) {
            list.addAll(((ListUpdate) update).items);
        } else if (update instanceof ListInsertSingle) {
            ListInsertSingle insert = (ListInsertSingle) update;
            if (insert.index >= 0 && insert.index <= list.size()) {
                list.add(insert.index, insert.item);
            }
        } else if (update instanceof ListInsertList) {
            ListInsertList insert = (ListInsertList) update;
            if (insert.index >= 0 && insert.index <= list.size()) {
                list.addAll(insert.index, insert.items);
            }
        } else if (update instanceof ListMoveSingle) {
            ListMoveSingle move = (ListMoveSingle) update;
            if (move.from >= 0 && move.from < list.size() && move.to >= 0 && move.to < list.size() && move.from != move.to) {
                list.add(move.to, list.remove(move.from));
            }
        }
    }
}
