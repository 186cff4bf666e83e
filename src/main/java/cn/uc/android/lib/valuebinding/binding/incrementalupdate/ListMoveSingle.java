/*
 * Carries two positions; IncrementalUpdates.apply skips it unless both are valid indexes and
 * differ.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * Moves the item at from to to.
 */
public class ListMoveSingle implements IncrementalUpdate {

    /**
     * The item is removed first: on [a,b,c,d], 0 to 2 gives [b,c,a,d].
     */
    public int from;
    public int to;

    public static ListMoveSingle of(int from, int to) {
        ListMoveSingle update = new ListMoveSingle();
        update.from = from;
        update.to = to;
        return update;
    }
}
