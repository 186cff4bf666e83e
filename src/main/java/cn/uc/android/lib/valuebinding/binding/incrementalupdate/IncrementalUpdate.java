package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * A change to a bound list, set as a binding value instead of the whole list. A
 * RecyclerViewBinding applies it to its items and notifies only the changed positions.
 */
public interface IncrementalUpdate {
}
