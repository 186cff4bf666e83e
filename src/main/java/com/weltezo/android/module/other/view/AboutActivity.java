/*
 * Shows the About screen: the version text, two rows that open the user agreement and privacy
 * policy in an in-app web view, and two hidden tap gestures. Logo taps are counted so that five
 * quick taps open a dialog with the market channel and business id, and on non-release builds the
 * dialog opens on the first tap. Taps on the app name hand a toast to a ClickThrottle that lives
 * as long as the activity.
 */
package com.weltezo.android.module.other.view;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.weltezo.android.click.ClickThrottle;
import com.weltezo.android.util.AppInfo;
import com.weltezo.android.util.ChannelUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.manager.ChannelManager;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

public class AboutActivity extends WeltezoBaseActivity implements View.OnClickListener {

    /**
     * Starts true on non-release builds, so the logo opens the info dialog at once. Once set, it
     * stays true for this activity instance.
     */
    private boolean mBackdoorOpen = !AppContext.isRelease();
    private ClickThrottle mEasterEgg;
    /**
     * Counted logo taps in the current run, and the time of the last counted tap. A zero timestamp
     * means no run has started.
     */
    private int mClickCount;
    private long mLastClickTs;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeaderView().setBackClickListener(v -> finish());
        getHeaderView().setTitle(R.string.title_about);
        setDarkBackground();
        getViewDelegate().setText(R.id.tv_version, getString(R.string.setting_version, AppInfo.getVersionName(this)));
        // Created once and kept, so its state carries over from one tap on the app name to the
        // next.
        mEasterEgg = new ClickThrottle();
        findViewById(R.id.tv_app_name).setOnClickListener(this);
        getViewDelegate().setOnClickListener(R.id.layout_user_agreement, this);
        getViewDelegate().setOnClickListener(R.id.layout_privacy_policy, this);

        // Five quick taps on the logo open the info dialog
        ViewUtils.setThrottledClickListener(findViewById(R.id.tv_logo), v -> {
            if (mBackdoorOpen) {
                showInfoDialog();
            } else {
                long now = System.currentTimeMillis();
                // A tap counts if it starts a run or comes less than 500 ms after the previous
                // counted tap. Taps at 0, 300, 600, 900 and 1200 ms reach a count of five, while a
                // gap of 500 ms or more takes the else branch.
                if (mLastClickTs == 0L || (now - mLastClickTs) < 500L) {
                    mLastClickTs = now;
                    mClickCount++;
                    // mLastClickTs was just set to now, so the elapsed time here is zero and the
                    // count alone decides.
                    if ((now - mLastClickTs) < 500L && mClickCount == 5) {
                        // From here on, every logo tap goes straight to the dialog through the
                        // first branch.
                        mBackdoorOpen = true;
                        mLastClickTs = 0L;
                        mClickCount = 0;
                        showInfoDialog();
                    }
                } else {
                    // The late tap is not counted, and clearing the timestamp makes the next tap
                    // begin a fresh run of five.
                    mClickCount = 0;
                    mLastClickTs = 0L;
                }
            }
        });
    }

    private void showInfoDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Wow~~~")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("确定", (dialog, which) -> dialog.dismiss())
                .setMessage(buildInfoDesc())
                .show();
    }

    private String buildInfoDesc() {
        // Two lines, channel then business id, read again each time the dialog is built.
        return String.format("channel:%s\nbid:%s", ChannelUtils.getMarket(), ChannelManager.getInstance().getBusinessId());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_app_name:
                mEasterEgg.onThrottledClick(() -> ToastUtils.showShort("开发者模式已打开"));
                break;
            case R.id.layout_user_agreement:
                // Both legal rows open the web view with a localized title and a fixed page
                // address.
                WebViewActivity.openWebViewActivity(this, getString(R.string.setting_user_agreement)
                        , "https://www.app-site.example/app/userSLA");
                break;
            case R.id.layout_privacy_policy:
                WebViewActivity.openWebViewActivity(this, getString(R.string.setting_privacy_policy),
                        "https://www.app-site.example/app/privacy");
                break;
        }
    }
}
