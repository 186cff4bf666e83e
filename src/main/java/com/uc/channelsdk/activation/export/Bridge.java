/*
 * Public entry point of the activation SDK. initialize stores the app context, appKey and config
 * in shared holders, sets up the stat sender and builds the single Bridge, whose constructor wires
 * one BackViewManager into both an ActivationHandler and activity lifecycle tracking. The other
 * methods go through getInstance and delegate to the handler's intent parser, link dispatcher and
 * activation controller, or to the shared ActivationState. initialize must run before getInstance,
 * and initSession is where a launch Intent is parsed and, unless manual activation is configured,
 * activation is tried.
 */
package com.uc.channelsdk.activation.export;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.uc.channelsdk.activation.parse.ActivationHandler;
import com.uc.channelsdk.activation.parse.ActivationState;
import com.uc.channelsdk.activation.backbutton.ActivityLifecycleTracker;
import com.uc.channelsdk.activation.backbutton.BackViewManager;
import com.uc.channelsdk.activation.request.ActivationController;
import com.uc.channelsdk.activation.request.AdditionalInfoTask;
import com.uc.channelsdk.base.business.ConfigHolder;
import com.uc.channelsdk.base.export.AbsManager;
import com.uc.channelsdk.base.export.ChannelGlobalSetting;
import com.uc.channelsdk.base.util.Logger2;
import com.uc.channelsdk.base.util.PrefStore;
import com.uc.channelsdk.base.util.StringUtil;

import java.util.List;

/**
 * 激活SDK对外接口类
 */
public class Bridge extends AbsManager {

	/**
	 * Created once by initialize; later initialize calls refresh the config and stat sender but
	 * keep this instance and its handler.
	 */
	private static Bridge instance;
	private BackViewManager backViewManager;
	private ActivationHandler activationHandler;

	private Bridge(Context ctx) {
		super(ctx);
		backViewManager = new BackViewManager(ctx);
		activationHandler = new ActivationHandler(ctx, backViewManager);

		// The cast throws ClassCastException for a Context that is not an Application; initialize
		// passes ctx.getApplicationContext().
		Application app = (Application) ctx;
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(backViewManager));
	}

	/**
	 * 初始化方法
	 * 
	 * @param ctx 应用上下文
	 * @param config sdk配置
	 */
	public static void initialize(Context ctx, ActivationConfig config) {
		if (ctx == null) {
			throw new NullPointerException("Pathfinder initialize error , Context is null");
		}

		if (config == null) {
			throw new NullPointerException("Pathfinder initialize error , ActivationConfig is null");
		}

		// These shared values are overwritten on every initialize call, even when the Bridge
		// already exists.
		ConfigHolder.ConfigInstance.getInstance().context = ctx.getApplicationContext();
		ConfigHolder.ConfigInstance.getInstance().appKey = config.getAppKey();

		ActivationState.Holder.getInstance().config = config;
		String serverUrlInConfig = ChannelGlobalSetting.getInstance().getServerUrl();
		// A non-empty server URL in the config wins; otherwise the global setting's URL is used.
		String serverUrl = StringUtil.isEmpty(config.getServerUrl()) ? serverUrlInConfig : config.getServerUrl();  
		ActivationState.Holder.getInstance().statSender
				.init(ctx, config.isEnableStat(), config.getAppKey(), serverUrl);

		if (instance == null) {
			long currenttime = System.currentTimeMillis();
			// Rotates the launch timestamps once per created instance: with a stored current time
			// of 1000 and now 5000, current becomes 5000 and last becomes 1000. On a first run,
			// last gets whatever getLong returns for the absent key.
			long lastActiveTime = PrefStore.getInstance(ctx).getLong("uclink_current_active_time"); 
			PrefStore.getInstance(ctx).putLong("uclink_current_active_time", currenttime);
			PrefStore.getInstance(ctx).putLong("uclink_last_active_time", lastActiveTime);
			
			instance = new Bridge(ctx.getApplicationContext());
		}
	}

	/**
	 * 获取 {@link Bridge} 实例
	 * 
	 * @return {@link Bridge} 实例
	 */
	public static Bridge getInstance() {
		if (instance == null) {
			throw new NullPointerException("Bridge instance is not created yet ,Make "
					+ "sure you have initialised Bridge. [Consider Calling initialize(Context ctx) if you still have issue.]");
		}
		return instance;
	}

	/**
	 * 初始化会话（确保通过界面Intent获取被唤起信息）
	 * 
	 * @param intent 界面入参
	 * @return 是否从此次启动获取到UCLink信息
	 */
	public boolean initSession(Intent intent) {
		ActivationHandler handler = activationHandler;
		boolean isResolved;
		// A null Intent counts as already resolved, so nothing is parsed, dispatched or activated,
		// and false is returned.
		if (intent == null) {
			isResolved = true;
		} else if (intent.getBooleanExtra("flag_uclink_resolved", false)) {
			Logger2.warn("ChannelSDK", "intent has be resolved");
			isResolved = true;
		} else {
			// 标记该Intent已解析，避免重复处理
			intent.putExtra("flag_uclink_resolved", true);
			isResolved = false;
		}

		UCLink ucLink = null;
		if (!isResolved) {
			ucLink = handler.parseIntent(intent, true);
			boolean hasLink = ucLink != null;
			// Without a link, the dispatcher is still told the result with a null link, so a
			// registered listener hears about a launch that carried none.
			if (!hasLink) handler.linkDispatcher.dispatch(null, true, false);
			if (!ActivationState.Holder.getInstance().config.isActivationRequestManual()) {
				// tryActivate is told whether a link was found; in manual mode activation waits
				// for onReadyToSendActivationRequest instead.
				handler.activationController.tryActivate(hasLink);
			}
		}
		return ucLink != null;
	}

	/**
	 * 解析被唤起信息，并返回解析结果
	 * @param intent 界面入参
	 */
	public UCLink parseUCLink(Intent intent) {
		ActivationHandler handler = activationHandler;
		// Unlike initSession, no resolved flag is checked or set and no activation is tried, and
		// the parser gets false instead of true.
		UCLink ucLink = handler.parseIntent(intent, false);
		if (ucLink == null) handler.linkDispatcher.dispatch(null, true, false);
		return ucLink;
	}
	
	/**
	 * 主动发激活请求
	 * @return true if send request
	 */
	public boolean onReadyToSendActivationRequest() {
		ActivationHandler handler = activationHandler;
		if (ActivationState.Holder.getInstance().config.isActivationRequestManual()) {
			// In manual mode the request is always tried with false as the link flag; in automatic
			// mode the call only logs a warning and returns false.
			return handler.activationController.tryActivate(false);
		}
		Logger2.warn("ChannelSDK", "can't send activation request manually , sdk config not support");
		return false;
	}

	/**
	 * 设置UCLink解析结果监听器
	 * <p>设置后，会在监听器里通知UCLink结果</p>
	 * 
	 * @param listener 解析监听器
	 */
	public void setUCLinkParseListener(UCLinkParseListener listener) {
		ActivationHandler handler = activationHandler;
		// Besides storing the listener, this sets the dispatcher as the controller's linkObserver.
		handler.linkDispatcher.parseListener = listener;
		handler.activationController.linkObserver = handler.linkDispatcher;
	}

	/**
	 * 设置渠道匹配结果回调接口
	 * 
	 * @param handler 回调接口对象
	 */
	public void setChannelMatchHandler(ChannelMatchHandler handler) {
		activationHandler.activationController.matchHandler = handler;
	}

	@Override
	public String getPackageInfo(String categoryPackageName) {
		return ActivationState.Holder.getInstance().getPackageInfo(categoryPackageName);
	}

	@Override
	public void updatePackageInfo(String categoryPackageName, String channelCode) {
		ActivationState.Holder.getInstance().updatePackageInfo(categoryPackageName, channelCode);
	}

	public void hasGatheredEnoughPackageInfo() {
		ActivationHandler handler = activationHandler;
		// Only for multi-segment requests: the first call marks the token ready and flushes the
		// pending token, and later calls do nothing.
		if (ActivationState.Holder.getInstance().config.isRequestMultiSegment()) {
			ActivationController controller = handler.activationController;
			if (!controller.tokenReady) {
				controller.tokenReady = true;
				controller.flushPendingToken();
			}
		}
	}

	public void sendAdditionalInfoRequestNoSession() {
		ActivationController controller = activationHandler.activationController;
		// Builds the task from the controller's context and sends it through the controller's
		// dispatcher, without any check on session state.
		AdditionalInfoTask task = new AdditionalInfoTask(controller.context);
		controller.dispatcher.send(task);
	}

	public void updateServiceInfo(List<ActivationServiceInfo> serviceInfos) {
		// Replaces the shared list with the given reference.
		ActivationState.Holder.getInstance().serviceInfos = serviceInfos;
	}
	
	/**
	 * 设置包版本观察者对象，用于自定义检测包版本的方法
	 * @param versionObserver 包版本观察者
	 */
	public void setPackageVersionObserver(PackageVersionObserver versionObserver) {
		ActivationState.Holder.getInstance().packageVersionObserver = versionObserver;
	}

	/**
	 * UCLink 解析结果监听器
	 */
	public interface UCLinkParseListener {
		void onParseFinish(UCLink ucLink);
	}

	/**
	 * 包版本检测类
	 */
	public interface PackageVersionObserver {
		/**
		 * 是否是新安装
		 */
		boolean isNewInstall();
		
		/**
		 * 是否是替换安装
		 */
		boolean isReplaceInstall();
	}
	
	/**
	 * 渠道匹配结果回调接口
	 */
	public static abstract class ChannelMatchHandler {
		/**
		 * Error codes passed as errorCode to onReceiveMatchResult; SUCCESS is 0.
		 */
		public static final int SUCCESS = 0;
		public static final int NET_WORK_ERROR = 1;
		public static final int PARSE_ERROR = 2;
		public static final int COLLECT_DEVICE_INFO_ERROR = 3;

		/**
		 * 收到了渠道匹配结果
		 * @param errorCode 错误码
		 * @param result 渠道匹配结果
		 */
		public abstract void onReceiveMatchResult(int errorCode, ChannelMatchResult result);
	}
}
