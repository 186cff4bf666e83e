/*
 * Pins down how CollectionUtil treats null, order and in-place changes. The first test expects a
 * null collection to behave as empty in every helper it calls, each giving its empty-case result.
 * The second runs one mutable list through duplicate removal, removeIf and filter, then checks
 * find, getFirst on a set, and the copying form of filter.
 */
package com.au.utils.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** The branches the callers rely on: null as empty, first match, in-place filtering. */
public class CollectionUtilTest {

    @Test
    public void nullCountsAsEmpty() {
        assertTrue(CollectionUtil.isEmpty((List<?>) null));
        assertEquals(0, CollectionUtil.size(null));
        assertNull(CollectionUtil.getFirst(null));
        assertNull(CollectionUtil.find(null, s -> true));
        assertFalse(CollectionUtil.removeIf(null, s -> true));
        assertEquals(-1, CollectionUtil.indexOf(null, "a"));
    }

    @Test
    public void findAndFilterWorkInPlaceInOrder() {
        List<String> list = new ArrayList<>(Arrays.asList("a", "b", "a", null, "c", "b"));
        CollectionUtil.removeDuplicates(list);
        // Later duplicates are dropped with the first occurrence kept in place, and null is kept
        // once like any other value.
        assertEquals(Arrays.asList("a", "b", null, "c"), list);
        assertTrue(CollectionUtil.removeIf(list, s -> s == null));
        // The in-place filter removes the elements that match, here b, leaving [a, c].
        CollectionUtil.filter(list, s -> s.equals("b"));
        assertEquals(Arrays.asList("a", "c"), list);
        assertEquals("c", CollectionUtil.find(list, s -> !s.equals("a")));
        assertEquals("x", CollectionUtil.getFirst(new LinkedHashSet<>(Arrays.asList("x", "y"))));

        List<String> dst = new ArrayList<>(Arrays.asList("z"));
        // The three-argument form appends matches from list to dst after its existing elements and
        // returns how many it added, here 1.
        assertEquals(1, CollectionUtil.filter(dst, list, s -> s.equals("c")));
        assertEquals(Arrays.asList("z", "c"), dst);
    }
}
