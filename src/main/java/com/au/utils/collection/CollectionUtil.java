package com.au.utils.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 集合工具：所有方法都接受 null，null 按空集合处理。
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * One-method test used by find/filter/removeIf, so callers can pass a lambda.
     */
    public interface Predicate<T> {
        boolean test(T t);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 0 for null.
     */
    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * First element that passes the test, or null when none does.
     */
    public static <T> T find(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null) {
            return null;
        }
        for (T t : collection) {
            if (predicate.test(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * First element, or null for a null or empty collection.
     */
    public static <T> T getFirst(Collection<T> collection) {
        if (isEmpty(collection)) {
            return null;
        }
        if (collection instanceof List) {
            return ((List<T>) collection).get(0);
        }
        return collection.iterator().next();
    }

    /**
     * Same as {@link #getFirst(Collection)}.
     */
    public static <T> T first(Collection<T> collection) {
        return getFirst(collection);
    }

    /**
     * Last element, or null for a null or empty list.
     */
    public static <T> T getLast(List<T> list) {
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    public static <T> Set<T> newSet() {
        return new HashSet<>();
    }

    /**
     * 去重：保留每个元素（按 equals）第一次出现的位置，其余删掉，顺序不变。
     */
    public static <T> void removeDuplicates(List<T> list) {
        if (list == null || list.size() < 2) {
            return;
        }
        Set<T> seen = new LinkedHashSet<>(list);
        if (seen.size() == list.size()) {
            return;
        }
        list.clear();
        list.addAll(seen);
    }

    /**
     * Removes in place every element that passes the test.
     *
     * @return true if anything was removed
     */
    public static <T> boolean removeIf(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null) {
            return false;
        }
        boolean removed = false;
        Iterator<T> it = collection.iterator();
        while (it.hasNext()) {
            if (predicate.test(it.next())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public static void reverse(List<?> list) {
        if (list != null) {
            Collections.reverse(list);
        }
    }

    /**
     * 把 src 中满足条件的元素依次加到 dst 末尾。
     *
     * @return number of elements added
     */
    public static <T> int filter(Collection<T> dst, Collection<T> src, Predicate<T> predicate) {
        if (dst == null || src == null) {
            return 0;
        }
        int count = 0;
        for (T t : src) {
            if (predicate.test(t)) {
                dst.add(t);
                count++;
            }
        }
        return count;
    }

    /**
     * 过滤：原地删掉满足条件的元素（同 removeIf）。
     */
    public static <T> void filter(Collection<T> collection, Predicate<T> predicate) {
        removeIf(collection, predicate);
    }

    /**
     * Index of item (by equals), or -1 when the list is null or lacks it.
     */
    public static <T> int indexOf(List<T> list, T item) {
        return list == null ? -1 : list.indexOf(item);
    }
}
