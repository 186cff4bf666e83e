/*
 * Opens an advertised target app and watches for its installation. launchTargetApp tries the ad's
 * uclink, then its old link, then, if allowed, the app's launcher page; each Intent is bound to
 * the target package and started only when queryIntentActivities finds a match. openMarketLink
 * opens the market link in the same checked way. While registered, PackageAddedReceiver reacts to
 * the target package being added by recording a stat, stopping monitoring, cancelling timeoutTask
 * and launching the app. timeoutTask clears the pending ad and stops monitoring; advertInfo and
 * receiverRegistered are the state these paths share.
 */
package com.uc.channelsdk.adhost.jump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.uc.channelsdk.adhost.export.AdvertInfo;
import com.uc.channelsdk.adhost.export.Pathfinder;
import com.uc.channelsdk.base.business.EventSender;
import com.uc.channelsdk.base.business.stat.StatSender;
import com.uc.channelsdk.base.exception.ExceptionHandler;
import com.uc.channelsdk.base.thread.HandlerUtil;
import com.uc.channelsdk.base.util.Logger2;
import com.uc.channelsdk.base.util.StringUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 下载启动类
 */
public final class AdvertLauncher {

	public Context context;
	/**
	 * The ad whose installation is awaited; while it is null, package-added broadcasts are
	 * ignored, and both the receiver and timeoutTask reset it.
	 */
	public AdvertInfo advertInfo;
	public Pathfinder.InstallProcessor installProcessor;
	public final PackageAddedReceiver packageReceiver;
	/**
	 * Whoever registers packageReceiver must set this to true, or stopMonitoring will not
	 * unregister it.
	 */
	public boolean receiverRegistered = false;
	public final EventSender statSender;
	public AdvertLauncher(Context ctx) {
		context = ctx;
		packageReceiver = new PackageAddedReceiver();
		statSender = new EventSender(EventSender.DEFAULT_MODE);
	}

	/**
	 * 启动目标应用
	 * <p>
	 * <ul>
	 * <li>此方法分为三种情况：</li>
	 * <li>优先使用uclink链接启动</li>
	 * <li>如果uclink无法打开，尝试使用oldLink启动</li>
	 * <li>如果上面两个都无法打开且允许时，尝试启动应用启动主页面</li>
	 * </ul>
	 * </p>
	 */
	public final boolean launchTargetApp(AdvertInfo advertInfo) {
		try {
			PackageManager packageManager = context.getPackageManager();

			// 自定义Intent方式打开
			String uclinkLink = "";
			String oldLink = "";
			// First choice: the uclink as the data of an Intent with no action, started only if
			// some activity in the target package resolves it with MATCH_DEFAULT_ONLY.
			if (!StringUtil.isEmpty(advertInfo.ucLink)) {
				uclinkLink = advertInfo.ucLink;
				Intent intent = new Intent();
				intent.setData(Uri.parse(uclinkLink));
				intent.setPackage(advertInfo.getTargetPkgName());
				// NEW_TASK is needed to start an activity from a Context that is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				List<ResolveInfo> activities = packageManager
						.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (activities != null && activities.size() > 0) {
					Logger2.debug("ChannelSDK", "start target application by DeepLink");
					context.startActivity(intent);
					return true;
				}
			}

			// 使用旧链接启动应用
			if (!StringUtil.isEmpty(advertInfo.oldLink)) {
				oldLink = advertInfo.oldLink;
				Intent intent = new Intent();
				// Unlike the uclink attempt, this Intent carries ACTION_VIEW.
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(oldLink));
				intent.setPackage(advertInfo.getTargetPkgName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				List<ResolveInfo> activities = packageManager
						.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (activities != null && activities.size() > 0) {
					Logger2.debug("ChannelSDK", "start target application by host own link");
					context.startActivity(intent);
					return true;
				}
			}

			// 最后尝试启动应用启动主页面
			if (advertInfo.isAtLeastStartLaunchPage) {
				Intent intent = packageManager.getLaunchIntentForPackage(advertInfo.getTargetPkgName());
				if (intent != null) {
					context.startActivity(intent);
					Logger2.debug("ChannelSDK", "start target application launcher page");
					return true;
				}
			}

			return false;
		} catch (Exception e) {
			Logger2.error("TAG", "start activity error ", e);
			ExceptionHandler.processFatalException(e);
		}

		return false;
	}
	
	/**
	 * 打开市场链接
	 * 
	 * @return true if success
	 */
	public final boolean openMarketLink(AdvertInfo advertInfo) {
		String marketLink = advertInfo.marketLink;
		// An empty market link returns false without any query; the Intent below is not bound to a
		// package, so any app that resolves the link may open it.
		if (StringUtil.isEmpty(marketLink)) {
			return false;
		}

		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse(marketLink));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (activities != null && activities.size() > 0) {
				context.startActivity(intent);
				return true;
			}
		} catch (Exception e) {
			Logger2.error("TAG", "start activity error ", e);
			ExceptionHandler.processFatalException(e);
		}

		return false;
	}

	public final class PackageAddedReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context ctx, Intent intent) {
			// Skips the sticky broadcast replayed at registration, so only new installs count.
			if (isInitialStickyBroadcast()) {
				return;
			}

			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// The package name is the data Uri's scheme-specific part, for example
				// "package:com.example.app" gives "com.example.app".
				String addedPackage = getAddedPackage(intent);
				String packageName = getPackageName(addedPackage);
				if (StringUtil.isEmpty(packageName)) {
					return;
				}

				// 安装的不是目标应用
				if (advertInfo == null || !StringUtil.isEqual(advertInfo.getTargetPkgName(), packageName)) {
					
					// Installs of other packages, or ones with no pending ad, are ignored, and
					// monitoring continues.
					return;
				}

				// 安装完成统计
				StatSender sender = AdHostState.AdHostConfigHolder.getInstance().statSender;
				StatSender.Recorder recorder = sender.recorder;
				// The install-finished stat is recorded only when the recorder is enabled.
				if (recorder.enabled) {
					HashMap<String, String> statData = new HashMap<>();
					statData.put("tgt_pkg", packageName);
					recorder.record("ad_sdk", "c_il_fh", statData);
				}
				// Monitoring stops and the timeout is cancelled before the launch, so neither can
				// fire again for this ad.
				stopMonitoring();
				HandlerUtil.removeCallbacks(timeoutTask);
				// 安装结束后，启动目标应用
				if (launchTargetApp(advertInfo)) {
					// The launch stat is sent only when one of the launch paths succeeded.
					AdStatHelper.onTargetAppLaunched(advertInfo, 0);
				}
				// The pending ad is cleared even when the launch fails.
				advertInfo = null;
			}
		}

		/**
		 * Returns null for an empty string and otherwise returns the input unchanged.
		 */
		private String getPackageName(String packageStr) {
			if (StringUtil.isEmpty(packageStr)) {
				return null;
			}
			return packageStr;
		}

		private String getAddedPackage(Intent intent) {
			if (intent == null) {
				return null;
			}

			String schemeSpecificPart = null;
			if (intent != null && intent.getData() != null) {
				schemeSpecificPart = intent.getData().getSchemeSpecificPart();
			}
			return schemeSpecificPart;
		}
	}

	/**
	 * 监听超时任务
	 */
	public Runnable timeoutTask = new Runnable() {

		@Override
		public final void run() {
			Logger2.debug("ChannelSDK", "installation monitor time out");
			// Clearing the ad first means a broadcast that is still delivered is ignored by the
			// check in onReceive.
			advertInfo = null;
			stopMonitoring();
		}
	};

	final void stopMonitoring() {
		// Guards against unregistering twice, since unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		if (!receiverRegistered) {
			return;
		}
		context.unregisterReceiver(packageReceiver);
		receiverRegistered = false;
	}
}
