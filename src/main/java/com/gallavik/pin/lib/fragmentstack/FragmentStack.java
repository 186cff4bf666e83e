/*
 * Keeps a stack of fragments in one container and tags each with a rising index, so the top
 * fragment can be found again through the FragmentManager. push adds the fragment, puts it on the
 * back stack under the same tag and appends the index. pop removes the top fragment and its index.
 * With one entry or none, pop finishes the activity instead. All transactions use
 * commitAllowingStateLoss.
 */
package com.gallavik.pin.lib.fragmentstack;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.draratro.android.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class FragmentStack {

    @IdRes
    private int containerId;
    private FragmentManager fragmentManager;
    private List<Integer> indices = new ArrayList<>();
    private AppCompatActivity activity;

    public FragmentStack(AppCompatActivity activity, @IdRes int containerId) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.containerId = containerId;
    }

    public void push(Fragment fragment) {
        int index = nextIndex();
        String tag = tagFor(index);
        fragmentManager.beginTransaction()
                .add(containerId, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        indices.add(index);
    }

    public void pop() {
        int stackSize = indices.size();
        AppLogger.log("popFragments:  stack=%d", stackSize);
        // With one entry or none, the activity is finished instead of leaving the container empty,
        // and indices is left unchanged.
        if(stackSize <= 1) {
            finishActivity();
            return;
        }
        Fragment top = peek();
        // If no fragment carries the top tag, both the fragment and the index stay in place.
        if(top == null) return;
        fragmentManager.beginTransaction()
                .remove(top)
                .commitAllowingStateLoss();
        indices.remove(indices.size() - 1);
    }

    /**
     * Unlike pop, an empty stack returns early here instead of finishing the activity.
     */
    public void popSafely() {
        Fragment top = peek();
        if(top == null) return;
        pop();
    }

    private void finishActivity() {
        activity.finish();
    }

    public Fragment peek() {
        if(indices.isEmpty()) return null;
        return findFragment(tagFor(topIndex()));
    }

    private int topIndex() {
        return indices.get(indices.size() - 1);
    }

    private Fragment findFragment(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    private String tagFor(int index) {
        return "_fragment_stack_" + index;
    }

    /**
     * The next index grows from the top index, not from the count. For example, after pushing 0, 1
     * and 2 and popping 2, indices is [0,1], so the next push uses 1+1 = 2 and reuses the freed
     * tag.
     */
    private int nextIndex() {
        if(indices.size() == 0) return 0;
        return indices.get(indices.size() - 1) + 1;
    }
}
