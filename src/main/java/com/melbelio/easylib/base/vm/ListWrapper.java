package com.melbelio.easylib.base.vm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list value of a view model (BaseViewModel.getValue). Reads go to the list; writes are
 * published to the model under the value's name, so the bound views follow.
 */
public class ListWrapper<Item> extends AbstractList<Item> {

    private final BaseViewModel vm;
    private final String name;
    final List<Item> list;

    public ListWrapper(BaseViewModel vm, String name, List<Item> list) {
        this.vm = vm;
        this.name = name;
        this.list = list;
    }

    @Override
    public Item get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    /**
     * The list itself is changed by the published update, not here.
     */
    @Override
    public Item set(int index, Item element) {
        Item old = list.get(index);
        vm.doUpdateList(name, this, ListUpdate.set(index, element));
        return old;
    }

    @Override
    public void add(int index, Item element) {
        List<Item> items = new ArrayList<>(1);
        items.add(element);
        vm.doUpdateList(name, this, ListUpdate.insert(index, items));
    }

    @Override
    public boolean addAll(int index, Collection<? extends Item> c) {
        if (c.isEmpty()) {
            return false;
        }
        vm.doUpdateList(name, this, ListUpdate.insert(index, new ArrayList<Item>(c)));
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Item> c) {
        return addAll(size(), c);
    }

    /**
     * Removal has no incremental form, so the whole list is published again.
     */
    @Override
    public Item remove(int index) {
        Item removed = list.remove(index);
        vm.doUpdateList(name, this, ListUpdate.<Item>all());
        return removed;
    }
}
