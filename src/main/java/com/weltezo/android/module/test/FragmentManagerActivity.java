/*
 * A test host for FragmentStack inside the action_container view. Each tap on btn_new_fragment
 * pushes a new TestFragment labelled with a running number that starts at 1. The header back
 * button pops one fragment. The system back key calls popSafely instead of the default behaviour.
 */
package com.weltezo.android.module.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.fragmentstack.FragmentStack;

public class FragmentManagerActivity extends WeltezoBaseActivity {

    /**
     * A static launcher that starts this activity from any Context, with no extras.
     */
    public static void openFragmentManagerActivity(Context context) {
        Intent intent = new Intent(context, FragmentManagerActivity.class);
        context.startActivity(intent);
    }

    private FragmentStack mFragmentStackManager;
    /**
     * The counter goes up after each push, so the fragments are labelled "1", "2", "3" and so on.
     * Popping does not lower it.
     */
    private int num = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentStackManager = new FragmentStack(this, R.id.action_container);
        getViewDelegate().setOnClickListener(R.id.btn_new_fragment, view -> {
            TestFragment fragment = TestFragment.newInstance(String.valueOf(num));
            mFragmentStackManager.push(fragment);
            num++;
        });

        getHeaderView().setBackClickListener(view -> mFragmentStackManager.pop());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system back key acts only through popSafely.
        mFragmentStackManager.popSafely();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_fragment_manager;
    }
}
