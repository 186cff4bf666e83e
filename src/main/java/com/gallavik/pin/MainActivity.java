/*
 * Hosts the app's main screen: a FragmentController shows the home tab fragment in a container, a
 * floating poster-edit entry slides in on resume and out on pause, and event methods annotated
 * with @Subscribe drive newbie guides on the main thread. onCreate sets things up in a fixed
 * order: the controller and views first, then the home tab, the lifecycle observer, an immediate
 * update check, the queued dialogs, and finally either the proxy URI or the install-log report.
 * Later intents are routed through onNewIntent to a tab and then to the visible fragment. Leaving
 * the screen with back takes two presses within one second.
 */
package com.gallavik.pin;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.weltezo.android.manager.rxpermission.PermissionResult;
import com.weltezo.android.manager.rxpermission.RxPermissions;
import com.weltezo.android.notification.NotificationAuthDialogFragment;
import com.weltezo.android.notification.NotificationAuthUtil;
import com.weltezo.android.util.ChannelUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.UriRouter;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.event.PlainEvent;
import com.draratro.android.guide.GuideAnchorHolder;
import com.draratro.android.guide.GuideManager;
import com.draratro.android.guide.GuideViewHolder;
import com.draratro.android.manager.ChannelManager;
import com.draratro.android.module.home.event.ChangeHomeTabIconEvent;
import com.draratro.android.module.home.listener.MainFragmentSwitchListener;
import com.draratro.android.module.home.view.RecommendScrollEvent;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.stat.utextend.UtExtendManager;
import com.draratro.android.update.UpdateManager;
import com.melbelio.easylib.base.view.FragmentController;
import com.uc.channelsdk.activation.export.Bridge;
import com.gallavik.pin.auth.PrivacyDialogFragment;
import com.gallavik.pin.component.EventBusComponent;
import com.gallavik.pin.install.InstallLogReporter;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.WeltezoBaseFragmentBackHandler;
import com.gallavik.pin.module.edit.poster.PermissionHelper;
import com.gallavik.pin.module.hashtag.HashTagTemplateListDialogFragment;
import com.gallavik.pin.module.home.TuDingHomeFragment;
import com.gallavik.pin.utils.PosterStatManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

@SuppressWarnings("unused")
public class MainActivity extends WeltezoBaseActivity {

    /**
     * Extra read only in onNewIntent; an empty value falls back to the home tab, and the
     * notification tag opens the notification list instead of switching tabs.
     */
    public static final String EXTRA_TARGET_TAB = "target_tab";

    /**
     * Delay in ms before the poster entry slides in: 800 for the first resume in the process and
     * 200 for every later one.
     */
    private static final int FIRST_TIME_SHOW_ENTRY_DELAY_TIME = 800;
    private static final int OTHER_TIME_SHOW_ENTRY_DELAY_TIME = 200;
    private static final String SAVE_STATE_KEY_CURRENT_TAG = "save_state_key_current_tag";
    /**
     * 首页tab
     */
    public static final String FRAGMENT_TAB_HOME = "tab_home";
    /**
     * 消息通知tab 不再作为tab存在，仅作为外部唤起跳转的tag使用
     */
    @Deprecated
    public static final String FRAGMENT_TAB_NOTIFICATION = "tab_notification";
    /**
     * 我的tab
     */
    public static final String FRAGMENT_TAB_MINE = "tab_mine";

    /**
     * Window in ms for the second back press; presses at t=0 and t=700 exit, while presses at t=0
     * and t=1200 only show the toast twice.
     */
    private static final long MIN_BACK_PRESS_INTERVAL = 1000;
    /**
     * Starts at 0, so current minus it is huge and the very first back press can only show the
     * toast.
     */
    private long mLastPressBackTs;
    private int mShowEntryDelayTime = FIRST_TIME_SHOW_ENTRY_DELAY_TIME;
    /**
     * Static, so it is shared by all instances for the life of the process; only the first resume
     * of the first instance sees it true.
     */
    private static boolean sFirstTimeStart = true;

    /**
     * Holds a URI string handled by handleProxyUri; only the host "detail-tag" leads to any
     * action.
     */
    public static final String EXTRA_PROXY_URI = "proxy_uri";

    /**
     * 为退出登录而打开 activity 时的标记
     */
    public static final String EXTRA_FOR_LOGGING_OUT = "extra_for_logging_out";

    public static final String EXTRA_CHILD_TAB = "child_tab";

    private FragmentController mFragmentController;

    private ImageView mPosterEditEntry;
    /**
     * Set on Bridge in onStart; a null link is ignored, and the origin URI extracted by
     * ChannelManager is opened only when ChannelManager reports it as a native page.
     */
    private Bridge.UCLinkParseListener mUCLinkParseListener = UCLink -> {
        AppLogger.info("BridgeManager,link = " + UCLink);
        if (UCLink != null) {
            Uri uri = ChannelManager.getInstance().extractOriginUri(UCLink);
            if (ChannelManager.getInstance().isNativePageUri(uri)) {
                ChannelManager.getInstance().openNativePage(uri);
            }
        }
    };

    static {
        // Runs once when the class is loaded, before any instance exists.
        ParallaxBackHelper.getInstance().register(MainActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtExtendManager.getInstance().init(this);
        // The controller must exist before showFragment below and before onSaveInstanceState,
        // onBackPressed and the guide handlers read its current tag.
        initFragmentController();
        // Must run before onResume, onPause and onDestroy, which all use mPosterEditEntry without
        // a null check.
        initView();

        mFragmentController.showFragment(FRAGMENT_TAB_HOME);
        getLifecycle().addObserver(new EventBusComponent());
        UpdateManager.getInstance().postDelayedCheck(this, 0);

        popDialogSequentially();

        // The install log is considered only when the launch intent did not carry a handled proxy
        // URI, so a launch that opens the hashtag dialog skips it for this creation.
        if (!handleProxyUri(getIntent())) {
            ensureUploadInstallLog();
        }
    }

    private boolean hasReadPhoneStatePerm() {
        return EasyPermissions.hasPermissions(this, permission.READ_PHONE_STATE);
    }

    /**
     * Returns early once the reporter says the log was uploaded; otherwise it asks for
     * READ_PHONE_STATE with a tip text and reports only if the permission ends up granted, logging
     * any error.
     */
    @SuppressLint({"CheckResult", "AutoDispose"})
    private void ensureUploadInstallLog() {
        InstallLogReporter installLogReporter = new InstallLogReporter();
        if (installLogReporter.hasUploadedInstallLog(this)) {
            return;
        }

        new RxPermissions(this)
                .request2(getString(R.string.perm_request_read_phonestate_tips), permission.READ_PHONE_STATE)
                .flatMap(new Function<List<PermissionResult>, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(List<PermissionResult> result) throws Exception {
                        // Ignores the per-permission result list and reads the grant state again,
                        // so a permission granted earlier also counts as granted.
                        return Observable.just(hasReadPhoneStatePerm());
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            installLogReporter.reportInstallLog(MainActivity.this);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    /**
     * Builds an ordered list of dialog fragment class names (notification permission first, then
     * privacy) and hands all of them to ActivityNavigator in one call with an empty bundle;
     * nothing is started when the list is empty.
     */
    private void popDialogSequentially() {
        List<String> dialogFragmentClazz = new ArrayList<>();
        Bundle bundle = new Bundle();
        boolean isLoggingOut = getIntent().getBooleanExtra(EXTRA_FOR_LOGGING_OUT, false);

        // Skipped when the activity was opened for logging out, so that flow never shows the
        // notification reminder.
        if (!isLoggingOut && NotificationAuthUtil.shouldRemindPermission()) {
            dialogFragmentClazz.add(NotificationAuthDialogFragment.class.getName());
        }

        // The market match ignores case, and the dialog is added only while the
        // "privacy_dialog_popuped" flag is still false; this class reads that flag but never sets
        // it.
        if ("tuding@store_yingyongbao".equalsIgnoreCase(ChannelUtils.getMarket())
                && !SpUtils.getBoolean(this, "privacy_dialog_popuped")) {
            dialogFragmentClazz.add(PrivacyDialogFragment.class.getName());
        }

        if (!dialogFragmentClazz.isEmpty()) {
            ActivityNavigator.startDialogFragments(
                    this,
                    bundle,
                    dialogFragmentClazz.toArray(new String[dialogFragmentClazz.size()]));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppLogger.info("BridgeManager,onStart...");
        // The listener is installed before initSession; since onNewIntent never calls setIntent,
        // getIntent() here is always the intent that created the activity.
        Bridge.getInstance().setUCLinkParseListener(mUCLinkParseListener);
        Bridge.getInstance().initSession(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels a pending or running slide-in first, so a pause during the show delay does not
        // leave two animations fighting over translationY.
        mPosterEditEntry.animate().cancel();
        mPosterEditEntry.animate().translationY(DensityUtil.dpToPx(132.0F))
                .setInterpolator(EaseInterpolators.EMPHASIZED)
                .setDuration(300)
                .start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        startPosterEditEntryAnimator();
    }

    /**
     * A second MainActivity instance starts with 800 in mShowEntryDelayTime, but the static flag
     * is already false, so it switches to 200 on its first resume.
     */
    private void startPosterEditEntryAnimator() {
        if (sFirstTimeStart) {
            sFirstTimeStart = false;
        } else {
            mShowEntryDelayTime = OTHER_TIME_SHOW_ENTRY_DELAY_TIME;
        }
        // The runnable is posted through AppContext with the chosen delay; it cancels the
        // slide-out from onPause and brings the entry back to translationY 0 over 300 ms.
        AppContext.postDelayedIfViewAttached(this.mPosterEditEntry, () -> {
            MainActivity.this.mPosterEditEntry.animate().cancel();
            MainActivity.this.mPosterEditEntry.animate().translationY(0).setDuration(300)
                    .setInterpolator(EaseInterpolators.EMPHASIZED)
                    .start();
        }, mShowEntryDelayTime);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_STATE_KEY_CURRENT_TAG, mFragmentController.getCurrentTag());
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }

        // The return value is ignored here, so unlike onCreate the tab handling below continues
        // even after the hashtag dialog opens.
        handleProxyUri(intent);

        String targetTab = intent.getStringExtra(EXTRA_TARGET_TAB);
        if (TextUtils.isEmpty(targetTab)) {
            // A missing or empty extra means home; the notification tag is matched ignoring case.
            targetTab = FRAGMENT_TAB_HOME;
        } else if (FRAGMENT_TAB_NOTIFICATION.equalsIgnoreCase(targetTab)) {
            // 通知中心不需切换tab，直接开界面
            ActivityNavigator.startNotificationList(this);
            // Returns before the tab switch and before the intent is forwarded to the current
            // fragment.
            return;
        }

        switchTab(targetTab);

        // Assumes every fragment in the controller is a WeltezoBaseFragment; any other type would
        // throw here.
        WeltezoBaseFragment currentFragment =
                (WeltezoBaseFragment) mFragmentController.getCurrentFragment();
        // The fragment receives the intent only after switchTab has run.
        currentFragment.onHandleNewIntent(intent);
    }

    /**
     * Returns true only when the "detail-tag" dialog was shown; a null intent, an empty extra or
     * any other host yields false.
     */
    private boolean handleProxyUri(Intent intent) {
        if (intent == null) {
            return false;
        }
        String proxyUri = intent.getStringExtra(EXTRA_PROXY_URI);
        AppLogger.info("------proxyUri: " + proxyUri);
        if (TextUtils.isEmpty(proxyUri)) {
            return false;
        }

        Uri uri = Uri.parse(proxyUri);
        if (uri == null) {
            return false;
        }

        if ("detail-tag".equals(uri.getHost())) {
            showHashTagDialogFragment(uri);
            return true;
        }

        return false;
    }

    private void showHashTagDialogFragment(Uri uri) {
        HashTagTemplateListDialogFragment dialogFragment = HashTagTemplateListDialogFragment.newInstance(
                UriRouter.getIntParam(uri, "id", 0),
                UriRouter.getIntParam(uri, "targetTemplateId", 0),
                null);
        dialogFragment.showFragment(getSupportFragmentManager());
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.qx_activity_main;
    }

    /**
     * Maps a tab tag to a statistics page name; a null tag or any tag other than the two tabs
     * yields "".
     */
    private String fragmentTagToPageName(String tag) {
        // 页面名称
        if (tag != null) {
            switch (tag) {
                case FRAGMENT_TAB_HOME:
                    return "home_list";
                case FRAGMENT_TAB_MINE:
                    return "personal_emotion";
                default:
                    break;
            }
        }

        return "";
    }

    /**
     * Source retention only: the annotation is dropped at compile time and has no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TAB {
    }

    private void initView() {
        mPosterEditEntry = findViewById(R.id.poster_edit_entry);
        DrawableUtils.roundCorners(mPosterEditEntry);
        // A throttled click logs the "edit_click" event and then goes through the storage
        // permission flow.
        ViewUtils.setThrottledClickListener(mPosterEditEntry, view -> {
            StatUtil.event("home_page", "edit_click").send();
            goToPosterEditPage();
        });
    }

    /**
     * Opens the poster editor only when storage permission is granted, passing a stat key joined
     * from the same "home_page" and "edit_click" strings used for the click event; a denial shows
     * a toast asking the user to enable the permission in settings, and errors are logged.
     */
    @SuppressLint({"AutoDispose", "CheckResult"})
    private void goToPosterEditPage() {
        PermissionHelper.requestStoragePermission(this)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            ActivityNavigator.startPosterEdit(
                                    MainActivity.this,
                                    PosterStatManager.joinKey("home_page", "edit_click"));
                        } else {
                            ToastUtils.showShort("请在设置界面开启相关权限");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    private void initFragmentController() {
        // Fragments are placed into R.id.action_container through the support fragment manager.
        mFragmentController =
                new FragmentController<>(R.id.action_container, getSupportFragmentManager());
        // Only the home fragment is registered, so the home tag is the one the controller can show
        // from onCreate.
        mFragmentController.addFragmentWithArgs(FRAGMENT_TAB_HOME, TuDingHomeFragment.class, null);

        mFragmentController
                .setOnFragmentChangeListener(new FragmentController.OnFragmentChangeListener() {
                    @Override
                    public void onFragmentShow(Fragment fragment) {
                        switch (fragment.getTag()) {
                            case FRAGMENT_TAB_HOME:
                            case FRAGMENT_TAB_MINE:
                                break;
                        }

                        // Runs after the switch for every tag, so each shown fragment gets the
                        // show callback.
                        MainActivity.this.onFragmentSwitchShow(fragment);
                    }

                    @Override
                    public void onFragmentHide(Fragment fragment) {
                        MainActivity.this.onFragmentSwitchHide(fragment);
                    }
                });
    }

    /**
     * Fragments that do not implement MainFragmentSwitchListener get no show or hide callback.
     */
    private void onFragmentSwitchShow(Fragment fragment) {
        if (fragment instanceof MainFragmentSwitchListener) {
            ((MainFragmentSwitchListener) fragment).onSwitchShow();
        }
    }

    private void onFragmentSwitchHide(Fragment fragment) {
        if (fragment instanceof MainFragmentSwitchListener) {
            ((MainFragmentSwitchListener) fragment).onSwitchHide();
        }
    }

    private void switchTab(String targetTab) {
        if (TextUtils.isEmpty(targetTab)) {
            return;
        }

        switch (targetTab) {
            case FRAGMENT_TAB_HOME:
            case FRAGMENT_TAB_MINE:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onADVisibilityEvent(PlainEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecommendFirstArticleBinding(GuideViewHolder viewHolder) {
        // The article guide is shown only when the bound holder has a view and the home tab is the
        // current tab.
        if (viewHolder == null || viewHolder.view == null || !FRAGMENT_TAB_HOME.equalsIgnoreCase(
                mFragmentController.getCurrentTag())) {
            return;
        }

        GuideManager.getInstance()
                .showArticleGuide(
                        (ViewStub) findViewById(R.id.vs_main_newbie_guide),
                        viewHolder.view);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecommendFirstTemplateBinding(GuideAnchorHolder viewHolder) {
        // Checked first, so binding events that keep arriving after the guide was shown return at
        // once.
        if (GuideManager.getInstance().isRecommendTemplateGuideShown()) {
            return;
        }

        if (viewHolder == null || viewHolder.view == null || !FRAGMENT_TAB_HOME.equalsIgnoreCase(
                mFragmentController.getCurrentTag())) {
            return;
        }

        // The popup is anchored to the bound view and keyed by
        // "popup_use_recommend_template_guide".
        GuideManager.getInstance()
                .showPopupNoText(
                        viewHolder.view,
                        "popup_use_recommend_template_guide",
                        R.layout.layout_newbie_use_recommend_template_guide,
                        true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecommendScrollEvent(RecommendScrollEvent event) {

    }

    private boolean isHomeTabIconUp = false;

    /**
     * Type 0 clears the flag and type 1 sets it; a repeat of the current state returns early, and
     * any other type leaves the flag unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeHomeTabIconEvent(ChangeHomeTabIconEvent event) {
        if (event == null) {
            return;
        }

        if (event.iconType == 0) {
            if (!isHomeTabIconUp) {
                return;
            }
            isHomeTabIconUp = false;
        } else if (event.iconType == 1) {
            if (!isHomeTabIconUp) {
                isHomeTabIconUp = true;
            } else {
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The visible fragment gets the first chance to consume back; a true result stops here and
        // leaves the exit timer untouched.
        Fragment fragment = mFragmentController.getCurrentFragment();
        if (fragment instanceof WeltezoBaseFragmentBackHandler
                && ((WeltezoBaseFragmentBackHandler) fragment).onBackPressed()) {
            return;
        }
        long current = System.currentTimeMillis();
        if (current - mLastPressBackTs < MIN_BACK_PRESS_INTERVAL) {
            super.onBackPressed();
            // Global playback is stopped only on the exiting press, after the default back
            // handling.
            GlobalPlayController.getInstance().stop();
        } else {
            // Only a press that shows the toast moves the timestamp, so the window is always
            // measured from the last toast press.
            mLastPressBackTs = current;
            ToastUtils.showShort("再次点击返回退出");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // GuideManager is a singleton that outlives the activity, so all of its popups are
        // dismissed when the activity is destroyed.
        GuideManager.getInstance().dismissAllPopups();
        mPosterEditEntry.clearAnimation();
    }
}
