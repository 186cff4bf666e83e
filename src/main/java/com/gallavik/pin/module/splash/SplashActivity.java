/*
 * Decides where each launch goes. A repeated launcher start of a task that is already running just
 * closes, and the first-ever open goes to the welcome screen and clears its flag. Any other start
 * waits 1000 ms and then calls gotoMain. The ad countdown, the ad and skip clicks and the
 * permission request also end in gotoMain, which stops the countdown, starts the main activity,
 * runs the pending ChannelManager action and finishes. loadSplashAD shows a cached ad image with a
 * skip label driven by a countdown started with 3.
 */
package com.gallavik.pin.module.splash;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.a.a.d;
import com.bumptech.glide.Glide;
import com.weltezo.android.manager.rxpermission.PermissionResult;
import com.weltezo.android.manager.rxpermission.RxPermissions;
import com.weltezo.android.polo.AD;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.UriRouter;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.ChannelManager;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.RXTimer;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.module.home.templatelist.RecommendTemplateListModel;
import com.gallavik.pin.module.user.login.AliPhoneAuthManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.Locale;

@PageName(value = "home_flash")
public class SplashActivity extends WeltezoBaseActivity {

  private ImageView mIvSplash;
  private TextView mTvSkip;
  /**
   * Being static, it outlives each activity instance: it starts true, and the first onDestroy sets
   * it false for the rest of the process.
   */
  private static boolean isColdStart = true;

  private Disposable mDisposable;

  /**
   * Runs when the activity object is constructed, before onCreate and before either launch branch
   * is chosen.
   */
  public SplashActivity() {
    RecommendTemplateListModel.registerSlideList();
  }

  @Override
  protected int getLayoutResID() {
    return R.layout.activity_splash;
  }

  @Override
  protected boolean showDefaultHeaderView() {
    return false;
  }

  @Override
  protected void setLightBackground() {
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    d.a(this);
    // 应用已在运行时，从桌面图标再次启动直接结束
    if (!isTaskRoot()) {
      Intent mainIntent = getIntent();
      if (mainIntent != null) {
        String action = mainIntent.getAction();
        boolean isMainAction = "android.intent.action.MAIN".equals(action);
        boolean hasLaunchCategory = mainIntent.hasCategory("android.intent.category.LAUNCHER");
        if (hasLaunchCategory && isMainAction) {
          finish();
          return;
        }
      }
    }

    // 引导页
    if (SpUtils.getBoolean(this, "key_is_first_open_app", true)) {
      // The flag defaults to true, so the welcome screen opens until the line below stores false.
      // This branch finishes without going to the main screen itself.
      ActivityNavigator.startWelcomeActivity(this);
      SpUtils.putBoolean(this, "key_is_first_open_app", false);
      finish();
    } else {
      // The 1000 ms wait before gotoMain is handed to AppContext together with this activity.
      AppContext.postDelayedIfActivityAlive(this, () -> {
        gotoMain();
      }, 1000);
    }
  }

  private void gotoMain() {
    // The countdown's completion also calls gotoMain, so it is disposed first when the user leaves
    // early through skip or the ad.
    RXTimer.dispose(mDisposable);
    ActivityNavigator.startMainActivity(this);
    // Runs after the main activity has been requested and before this activity finishes.
    ChannelManager.getInstance().runPendingAction();
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    isColdStart = false;
  }

  @SuppressLint("AutoDispose")
  private void loadSplashAD(AD ad) {
    updatePageProperties();

    mIvSplash = findViewById(R.id.iv_splash);
    mTvSkip = findViewById(R.id.tv_skip);

    Glide.with(mIvSplash).load(ad.localImagePath).into(mIvSplash);

    int color = ContextCompat.getColor(AppContext.getContext(), R.color.constant_black50);
    mTvSkip.setBackground(DrawableUtils.createSolidDrawable(color, (float) DensityUtil.dpToPx(16)));

    // Counts on the io scheduler and delivers on the main thread, where the skip label is updated.
    // Both the error and completion callbacks call gotoMain, so the splash moves on whether the
    // timer ends normally or fails.
    mDisposable = RXTimer.countdown(3).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                  AppLogger.info("loadSplashAD " + integer);
                  mTvSkip.setText(String.format(Locale.CHINA, "跳过 %d", integer));
                }
              },
            new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                AppLogger.error(Log.getStackTraceString(throwable));
                gotoMain();
              }
            },

            new Action() {
              @Override
              public void run() throws Exception {
                gotoMain();
              }
            });

    // A click acts only when the ad has a jump URL. gotoMain runs before the URI is opened, so the
    // main screen is started first and the ad target after it.
    mIvSplash.setOnClickListener(v -> {
      if (!TextUtils.isEmpty(ad.getJumpUrl())) {
        clickStat("ad_click");
        gotoMain();
        UriRouter.openUri(this, ad.getJumpUrl(), false);
      }
    });

    mTvSkip.setOnClickListener(v -> {
      clickStat("skip_click");
      gotoMain();
    });
  }

  /**
   * Each click stat from this page carries type 15 along with the page name and element id.
   */
  private void clickStat(String elementId) {
    StatUtil
        .click(pageName(), elementId)
        .addParam("type", String.valueOf(15))
        .report();
  }

  /**
   * doFinally calls gotoMain whenever the request stream ends, errors or is disposed. The results
   * therefore only decide whether the phone pre-login runs, never whether the app moves on.
   */
  private void requestPermission() {
    RxPermissions rxPermissions = new RxPermissions(this);
    rxPermissions.setShouldShowRationale2(false);
    rxPermissions.request2("", Manifest.permission.READ_PHONE_STATE
        , Manifest.permission.READ_EXTERNAL_STORAGE
    ).doFinally(new Action() {
      @Override
      public void run() throws Exception {
        gotoMain();
      }
    }).subscribe(new Consumer<List<PermissionResult>>() {
      @Override
      public void accept(List<PermissionResult> rxPermission) throws Exception {
        for (PermissionResult permission : rxPermission) {
          if (Manifest.permission.READ_PHONE_STATE.equals(permission.name)) {
            // 直接调用了预登陆
            if (permission.granted) {
              AliPhoneAuthManager.getInstance().checkEnvAndPreLogin();
            }
          }
        }
      }
    }, new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {
        AppLogger.error(Log.getStackTraceString(throwable));
      }
    }, new Action() {
      @Override
      public void run() throws Exception {
        AppLogger.info("onComplete");
      }
    });
  }

  private void tryShowPhonePermissionAuthDialog() {
  }
}
