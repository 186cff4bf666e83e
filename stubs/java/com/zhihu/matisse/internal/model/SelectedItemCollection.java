// Stand-in for the Matisse gallery picker: the pictures selected so far, in selection order, kept
// across re-creation. c/d/e/f are the shrunk names the app's picker files call.
package com.zhihu.matisse.internal.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zhihu.matisse.R;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.a.c;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.ArrayList;
import java.util.List;

public class SelectedItemCollection {

    private static final String STATE_SELECTION = "state_selection";

    private final Context mContext;
    private ArrayList<Item> mItems = new ArrayList<>();

    public SelectedItemCollection(Context context) {
        mContext = context;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<Item> saved = savedInstanceState.getParcelableArrayList(STATE_SELECTION);
            if (saved != null) {
                mItems = saved;
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(STATE_SELECTION, mItems);
    }

    public boolean add(Item item) {
        return !mItems.contains(item) && mItems.add(item);
    }

    public boolean remove(Item item) {
        return mItems.remove(item);
    }

    /** Replaces the selection with this one item. */
    public void overwrite(Item item) {
        mItems.clear();
        mItems.add(item);
    }

    public int count() {
        return mItems.size();
    }

    public ArrayList<Uri> asListOfUri() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Item item : mItems) {
            uris.add(item.uri);
        }
        return uris;
    }

    /**
     * File paths of the selection; a sample picture gives its remote url.
     */
    public ArrayList<String> asListOfString() {
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : mItems) {
            if (item.isSample) {
                paths.add(item.uri == null ? "" : item.uri.toString());
            } else if (!TextUtils.isEmpty(item.data)) {
                paths.add(item.data);
            } else {
                paths.add(c.a(mContext, item.uri));
            }
        }
        return paths;
    }

    /** isSelected */
    public boolean c(Item item) {
        return mItems.contains(item);
    }

    /**
     * isAcceptable: the reason the item cannot be added (limit reached, or a filter), or null.
     */
    public IncapableCause d(Item item) {
        if (e()) {
            int max = SelectionSpec.a().maxSelectable;
            return new IncapableCause(mContext.getResources().getString(R.string.matisse_error_over_count, max));
        }
        return filterCause(item);
    }

    /**
     * The first filter that rejects the item, or null. Sample pictures come from the server and
     * skip the filters.
     */
    public IncapableCause filterCause(Item item) {
        List<Filter> filters = SelectionSpec.a().filters;
        if (filters != null && !item.isSample) {
            for (Filter filter : filters) {
                IncapableCause cause = filter.filter(mContext, item);
                if (cause != null) {
                    return cause;
                }
            }
        }
        return null;
    }

    /** maxSelectableReached */
    public boolean e() {
        return mItems.size() >= SelectionSpec.a().maxSelectable;
    }

    /** checkedNumOf: 1-based position in the selection, or Integer.MIN_VALUE when not selected. */
    public int f(Item item) {
        int index = mItems.indexOf(item);
        return index == -1 ? Integer.MIN_VALUE : index + 1;
    }
}
