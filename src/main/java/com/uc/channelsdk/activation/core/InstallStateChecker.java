/*
 * Classifies the current start as a new install, a replacement install or an ordinary launch by
 * comparing the app's version code with the flag and version code kept in PrefStore, and publishes
 * the result in the static installState field. The stored values are rewritten whenever a new or
 * replacement install is detected, so a second call in the same run reports -1.
 */
package com.uc.channelsdk.activation.core;

import android.content.Context;

import com.uc.channelsdk.base.util.PackageUtil;
import com.uc.channelsdk.base.util.PrefStore;

/**
 * 安装状态检测器
 */
public final class InstallStateChecker {
	// 1：新安装，2：覆盖安装，-1：非首次启动
	public static int installState;
	private Context context;

	public InstallStateChecker(Context context) {
		this.context = context;
	}

	/**
	 * 检测应用安装状态
	 * 进行安装状态的存储检测
	 * 进行安装状态的判定
	 */
	public final void checkInstallState() {
		if (context == null) {
			return;
		}

		PrefStore prefStore = PrefStore.getInstance(context);
		int currentVersionCode = PackageUtil.getVersionCode(context);
		boolean isNewInstall = prefStore.preferences.getBoolean("uclink_is_new", true);
		if (isNewInstall) {
			installState = 1;
			prefStore.editor.putBoolean("uclink_is_new", false);
			prefStore.editor.apply();
			prefStore.putInt("uclink_version_code", currentVersionCode);
			return;
		}

		int lastVersionCode = prefStore.preferences.getInt("uclink_version_code", 0);
		// Both codes must be positive: a missing stored code reads as 0 and counts as an ordinary
		// launch, as does an unreadable current code.
		boolean isReplaceInstall = currentVersionCode != lastVersionCode && currentVersionCode > 0
				&& lastVersionCode > 0;
		if (isReplaceInstall) {
			installState = 2;
			prefStore.putInt("uclink_version_code", currentVersionCode);
			return;
		}

		installState = -1;
	}
}
