package cn.uc.android.lib.valuebinding.binding;

/**
 * Another name of {@link ItemBinder}, kept for the binders written against it.
 */
public abstract class BaseItemBinder<T> extends ItemBinder<T> {
}
