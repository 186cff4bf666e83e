/*
 * Hosts a single DetailListFragment in action_container. The fragment is built from the launching
 * intent's extras and URI data. When the activity is recreated, the fragment the FragmentManager
 * restored is reused instead of adding a second one. Later intents go to that fragment through
 * onHandleNewIntent.
 */
package com.draratro.android.slidelist;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class DetailListActivity extends WeltezoBaseActivity {
    private DetailListFragment mDetailListFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureInitDetailListFragment(getIntent());
    }

    private void ensureInitDetailListFragment(Intent intent) {
        if (mDetailListFragment == null) {
            FragmentManager fm = getSupportFragmentManager();
            // After recreation the FragmentManager has already restored the fragment, so adding a
            // new one here would stack two fragments in the container.
            Fragment existing = fm.findFragmentById(R.id.action_container);
            if (existing instanceof DetailListFragment) {
                mDetailListFragment = (DetailListFragment) existing;
                return;
            }
            mDetailListFragment = new DetailListFragment();
            // Extras become the fragment's arguments. The URI goes through setUriData before the
            // transaction, so it is in place by onViewCreated.
            mDetailListFragment.setArguments(intent.getExtras());
            mDetailListFragment.setUriData(intent.getData());
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.action_container, mDetailListFragment);
            transaction.commit();
        }
    }

    @Override
    protected boolean showDefaultHeaderView() {
        // The fragment draws its own header, so the activity's default one is off.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onCreate sets the reference, so a new intent reaches the fragment that is already
        // showing instead of creating another.
        if (mDetailListFragment != null) {
            mDetailListFragment.onHandleNewIntent(intent);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_empty;
    }

}
