/*
 * Decides which kind of activation request to send and queues it, then passes the session token
 * the server returns into a follow-up additional-info request. tryActivate checks three cases in
 * order: new install, replace install, and a long gap between the stored active times. The first
 * case that matches builds an ActivationTask whose type selects the server endpoint. Each task
 * calls back into this controller through SessionListener, which stores the token and sends it
 * only once tokenReady is true, so the token waits until both the response and the readiness flag
 * are present.
 */
package com.uc.channelsdk.activation.request;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.uc.channelsdk.activation.core.InstallStateChecker;
import com.uc.channelsdk.activation.export.Bridge;
import com.uc.channelsdk.activation.parse.ActivationState;
import com.uc.channelsdk.activation.backbutton.LinkDispatcher;
import com.uc.channelsdk.base.business.ConfigHolder;
import com.uc.channelsdk.base.business.EventSender;
import com.uc.channelsdk.base.export.ChannelGlobalSetting;
import com.uc.channelsdk.base.util.Logger2;
import com.uc.channelsdk.base.util.PrefStore;
import com.uc.channelsdk.base.util.StringUtil;

public final class ActivationController implements ActivationTask.SessionListener {

    public Context context;
    private final InstallStateChecker installStateChecker;
    /**
     * Static, so it is shared by every instance. Once one call gets past the guard, every later
     * tryActivate in the process returns false while the flag stays set, even when that first call
     * sent no request.
     */
    private static boolean inProgress;
    public EventSender dispatcher;
    public Bridge.ChannelMatchHandler matchHandler;
    public LinkDispatcher linkObserver;
    private String sessionToken;
    /**
     * Gate for flushPendingToken; while it is false, a received token is kept in sessionToken
     * instead of being sent.
     */
    public boolean tokenReady = false;

    public ActivationController(Context context) {
        this.context = context;
        this.installStateChecker = new InstallStateChecker(context);
        this.dispatcher = new EventSender(EventSender.DEFAULT_MODE);
    }

    /**
     * Returns true only when a request was queued; userInvoked is carried into the task, where a
     * true value stops the returned deep link from being dispatched automatically.
     */
    public final boolean tryActivate(boolean userInvoked) {
        if (inProgress) {
            return false;
        }
        inProgress = true;
        // Computes the install state lazily; a non-zero state from an earlier check is reused.
        if (InstallStateChecker.installState == 0) {
            installStateChecker.checkInstallState();
        }
        Bridge.PackageVersionObserver observer = ActivationState.Holder.getInstance().packageVersionObserver;
        boolean isNewInstall = InstallStateChecker.installState == 1;
        // A registered observer overrides the checker's verdict entirely, e.g. installState 1 with
        // an observer answering false is not treated as a new install.
        if (observer != null) {
            isNewInstall = observer.isNewInstall();
        }
        if (isNewInstall){
            ActivationTask task = buildTask(0, userInvoked);
            dispatcher.send(task);
            Logger2.info("ChannelSDK", "send new install activation request to server");
            return true;
        }

        if (InstallStateChecker.installState == 0) {
            installStateChecker.checkInstallState();
        }
        observer = ActivationState.Holder.getInstance().packageVersionObserver;
        boolean isReplaceInstall = InstallStateChecker.installState == 2;
        // As above, the observer's answer replaces the installState == 2 test when an observer is
        // registered.
        if (observer != null) {
            isReplaceInstall = observer.isReplaceInstall();
        }
        if (isReplaceInstall){
            ActivationTask task = buildTask(1, userInvoked);
            dispatcher.send(task);
            Logger2.info("ChannelSDK", "send replace install activation request to server");
            return true;
        }

        //判断是否冷淡用户
        boolean shouldRetry = false;
        // Reached only when neither install case applies; type 2 targets users whose two stored
        // active times lie more than a week apart.
        long lastActiveTime = PrefStore.getInstance(context).getLong("uclink_last_active_time");
        if(lastActiveTime > 0) {
            long currentActiveTime = PrefStore.getInstance(context).getLong("uclink_current_active_time");

            // Times eight days apart send a request; exactly seven days apart do not. A missing or
            // zero last time skips this check.
            if (currentActiveTime - lastActiveTime > DateUtils.WEEK_IN_MILLIS) {
                shouldRetry = true;
            }
        }

        if(shouldRetry){
            ActivationTask task = buildTask(2, userInvoked);
            dispatcher.send(task);
            Logger2.info("ChannelSDK", "send reticent user activation request to server");
            return true;
        }

        return false;

    }



    /**
     * Takes the context from ConfigHolder rather than this controller's field. It wires the
     * handler, the link observer and this controller as session listener so the response can be
     * routed back; types 0, 1 and 2 map to the three endpoints in ActivationTask.getRequestUrl.
     */
    private ActivationTask buildTask(int type, boolean userInvoked){
        ActivationTask task = new ActivationTask(ConfigHolder.ConfigInstance.getInstance().context, type, userInvoked);
        task.matchHandler = matchHandler;
        task.linkObserver = linkObserver;
        task.sessionListener = this;
        return task;
    }

    @Override
    public final boolean onSessionToken(String sessionToken) {
        // Empty tokens are rejected with false and leave any earlier pending token untouched.
        if (!StringUtil.isEmpty(sessionToken)) {
            if (ChannelGlobalSetting.getInstance().isLogEnable()) {
                Log.i("ChannelSDK", "receive session token");
            }

            // Overwrites an earlier unsent token, so only the latest one is forwarded.
            this.sessionToken = sessionToken;

            flushPendingToken();
            return true;
        }
        return false;
    }

    @Override
    public final boolean isMultiSegmentEnabled() {
        return ActivationState.Holder.getInstance().config.isRequestMultiSegment();
    }

    /**
     * Call this again after setting tokenReady to true to send a token that arrived earlier;
     * clearing sessionToken after queueing keeps the same token from being sent twice.
     */
    public final void flushPendingToken() {
        if (!StringUtil.isEmpty(sessionToken)) {
            if (tokenReady) {
                AdditionalInfoTask infoTask = new AdditionalInfoTask(context, sessionToken);
                dispatcher.send(infoTask);
                sessionToken = null;
            }
        }
    }
}
