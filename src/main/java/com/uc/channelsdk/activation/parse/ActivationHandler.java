/*
 * Turns an incoming Intent into a UCLink, dispatches it through LinkDispatcher with the back
 * button enabled and sends a start statistic; it also records, once, whether activation has
 * happened.
 */
package com.uc.channelsdk.activation.parse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.uc.channelsdk.activation.core.UCLinkParser;
import com.uc.channelsdk.activation.export.UCLink;
import com.uc.channelsdk.activation.backbutton.BackViewManager;
import com.uc.channelsdk.activation.backbutton.LinkDispatcher;
import com.uc.channelsdk.activation.request.ActivationController;
import com.uc.channelsdk.base.util.Logger2;

import java.util.HashMap;

/**
 * 处理激活流程
 */
public final class ActivationHandler {
    /**
     * Guards activated so only the first setActivated call takes effect.
     */
    private boolean activationSet;
    public boolean activated;
    private Context context;
    public ActivationController activationController;
    public LinkDispatcher linkDispatcher;


    public ActivationHandler(Context context, BackViewManager backViewManager) {
        this.context = context;
        activationController = new ActivationController(this.context);
        linkDispatcher = new LinkDispatcher(backViewManager);
    }


    /*
    处理 Intent.
    将 Intent 的 Data 解析为 UCLink,
    解析成功后进行派发并上报统计
     */
    public UCLink parseIntent(Intent intent, boolean isAppStart) {
        if (intent == null) {
            return null;
        }
        Uri uri = intent.getData();
        // The Intent's data URI is parsed; a null result means no link, and nothing is dispatched
        // or reported.
        UCLink link = UCLinkParser.parse(uri);

        if (link != null) {
            // 解析成功
            Logger2.log("ChannelSDK", "parse UCLink success " + link);

            link.setLinkSource(0);
            // Dispatch, which may show the back button and call the host listener, runs before the
            // start statistic is sent.
            linkDispatcher.dispatch(link, isAppStart, true);
            // 统计
            HashMap<String, String> params = LinkMapper.buildParams(link);
            ActivationState.Holder.getInstance().statSender.send("a_st_ap", params);
        }
        return link;
    }

    public void setActivated(boolean isActivated) {
        // Later calls are ignored, whatever value they pass.
        if (activationSet) {
            return;
        }
        this.activated = isActivated;
        activationSet = true;
    }
}
