/*
 * Hosts a queue of dialog fragments, named by class in the launching intent, and shows them one
 * after another, finishing once the queue is empty. next removes the head name, instantiates that
 * class by reflection and shows it under the tag "dialog". It then chains itself to that dialog's
 * dismissal, so each dismiss starts the next entry. The remaining queue is saved across
 * recreation, and onCreate reattaches the chain to the restored dialog instead of starting over.
 */
package com.weltezo.android.notification;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.au.utils.collection.CollectionUtil;
import com.au.utils.reflect.ReflectUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog容器Activity，持有一个或多个DialogFragment
 */
public class DialogFragmentActivity extends WeltezoBaseActivity {

    public static final String EXTRA_FRAGMENT_CLASSES = "extra_fragment_classes";

    private static final String STATE_FRAGMENT_CLASSES = "state_fragment_classes";

    /**
     * Fully qualified class names still to be shown; the head is removed as soon as it is taken,
     * before its dialog exists.
     */
    private List<String> mFragmentClasses;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Recreated: keep the remaining queue and re-attach the chain to the restored dialog.
            mFragmentClasses = savedInstanceState.getStringArrayList(STATE_FRAGMENT_CLASSES);
            Fragment restored = getSupportFragmentManager().findFragmentByTag("dialog");
            if (restored instanceof WeltezoBaseDialogFragment) {
                ((WeltezoBaseDialogFragment) restored).setOnDismissListener(dialog -> next());
            } else {
                next();
            }
            return;
        }

        mFragmentClasses = new ArrayList<>(Arrays.asList(getIntent().getStringArrayExtra(EXTRA_FRAGMENT_CLASSES)));
        next();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle accepts only an ArrayList here, so the List is copied into one.
        outState.putStringArrayList(STATE_FRAGMENT_CLASSES, new ArrayList<>(mFragmentClasses));
    }

    private void next() {
        try {
            // The dialog of an instance torn down for recreation is dismissed too; the new
            // instance carries the queue on.
            if (isChangingConfigurations()) {
                return;
            }
            if (CollectionUtil.isEmpty(mFragmentClasses)) {
                finish();
                return;
            }

            // The name is removed before loading, so an entry whose class fails to load or
            // instantiate is dropped from the queue, and the catch only prints the trace.
            Class dialogFragmentClass = Class.forName(mFragmentClasses.remove(0));
            WeltezoBaseDialogFragment dialogFragment = (WeltezoBaseDialogFragment) ReflectUtils.newInstance(dialogFragmentClass);
            // Every dialog receives all of the activity's intent extras, including the class list
            // itself.
            dialogFragment.setArguments(getIntent().getExtras());
            dialogFragment.show(getSupportFragmentManager(), "dialog");
            dialogFragment.setOnDismissListener(dialog -> next());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_empty;
    }

    @Override
    protected boolean isOrientationPortrait() {
        return false;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }
}
