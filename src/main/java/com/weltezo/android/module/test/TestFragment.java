/*
 * Shows a fragment whose text view displays a string passed in through its arguments. newInstance
 * stores the string under EXTRA_KEY, and onActivityCreated reads it back and writes "This is
 * fragment " followed by it.
 */
package com.weltezo.android.module.test;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

public class TestFragment extends  WeltezoBaseFragment{

    public static final String EXTRA_KEY = "extra_key";
    public static TestFragment newInstance(String str) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY, str);
        TestFragment testFragment = new TestFragment();
        testFragment.setArguments(bundle);
        return testFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_test;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If no string was stored, getString returns null and the concatenation shows the word
        // "null".
        String value = getArgumentsSafe().getString(EXTRA_KEY);
        getViewDelegate().setText(R.id.tv_test, "This is fragment " + value);
    }
}
