/*
 * Receives callbacks from the WeChat SDK: onCreate hands the launching intent to the API held by
 * WechatApiHolder, which calls back onReq or onResp. Responses are routed to a WechatSocialHandler
 * obtained from SocialManager. The activity finishes after each of these callbacks.
 */
package com.gallavik.pin.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.manager.social.WechatApiHolder;
import com.weltezo.android.manager.social.WechatSocialHandler;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private WechatApiHolder manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info(">>>onCreate");
        manager = WechatApiHolder.getInstance(AppContext.getContext());
        // handleIntent dispatches to onReq or onResp on this activity, which is passed in as the
        // event handler.
        manager.getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.info(">>>onNewIntent");
    }

    @Override
    public void onReq(BaseReq baseReq) {
        AppLogger.info(">>>onReq transaction = %s,openId = %s", baseReq.transaction, baseReq.openId);
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        AppLogger.info(">>>onResp errCode = %d,errStr = %s,transaction = %s,openId = %s", baseResp.errCode,
                       baseResp.errStr, baseResp.transaction, baseResp.openId);

        int type = baseResp.getType();
        SocialManager socialManager = SocialManager.getInstance(AppContext.getContext());
        switch (type) {
            // A login response is cast to SendAuth.Resp and always goes to the handler registered
            // for Platform.WECHAT, which must be a WechatSocialHandler.
            case ConstantsAPI.COMMAND_SENDAUTH:
                WechatSocialHandler authHandler = (WechatSocialHandler) socialManager.getHandler(Platform.WECHAT);
                authHandler.onAuthResp((SendAuth.Resp) baseResp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                // Sharing responses carry their platform in the transaction string; if
                // parsePlatform returns null, the response is dropped and no handler is told.
                Platform platform = manager.parsePlatform(baseResp.transaction);
                if (null != platform) {
                    WechatSocialHandler handler = (WechatSocialHandler) socialManager.getHandler(platform);
                    handler.onWechatResp(baseResp);
                }
                break;
        }
        // Reached for every response type, including ones the switch does not handle.
        finish();
    }
}
