/*
 * Runs a link share end to end. The share sheet opens, its first platform is tapped, and the
 * request handed to WeChat is read back from the started intents. The test then plays WeChat's
 * side: it sends an ERR_OK response through the SDK's MMessageActV2 channel so that
 * WXEntryActivity starts, and it waits for the article's share count on the server to rise by one.
 * WeChat must be registered in the package manager, with the signature the SDK expects, before the
 * sheet is used.
 */
package com.gallavik.pin.module.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.TestServer;
import com.gallavik.pin.Ui;
import com.gallavik.pin.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The share sheet with a link, shared to WeChat. */
@RunWith(AppTestRunner.class)
public class ShareActivityTest {

    @Test
    public void linkShareAsksShortLinkAndCountsShare() throws Exception {
        Ui.host();
        Application app = RuntimeEnvironment.getApplication();
        installWeChat(app);
        // The share count of article 1 is read before anything is shared, as the baseline.
        int before = ApiManager.getInstance().getApiService().getArticle(1).blockingFirst().data.shareCount;
        String url = TestServer.start() + "share/7/1";
        ShareActivity.openShareActivity(app, ShareHelper.createShareInfo(7, url, "一个人的晚餐", "", 1, null));
        ShareActivity sheet = Robolectric.buildActivity(ShareActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Ui.waitFor("platforms shown", () -> ((RecyclerView) sheet.findViewById(R.id.recycler_view)).getChildCount() > 0);
        ((RecyclerView) sheet.findViewById(R.id.recycler_view)).getChildAt(0).performClick();

        // WeChat gets the request with the short link, then answers "sent" to the app's WXEntryActivity
        Bundle[] request = {null};
        Ui.waitFor("request handed to WeChat", () -> {
            // Drains every started intent, keeping the extras of any intent aimed at WeChat's
            // package and skipping all others.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                if ("com.tencent.mm".equals(i.getComponent().getPackageName())) {
                    request[0] = i.getExtras();
                }
            }
            return request[0] != null;
        });
        SendMessageToWX.Req req = new SendMessageToWX.Req(request[0]);
        // The webpage URL sent must be the short link the server generates for the same id and
        // URL.
        assertEquals(ApiManager.getInstance().getApiService().generateShortLink(7, url).blockingFirst().data.link,
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The reply carries the request's transaction, as a real reply would.
        resp.transaction = req.transaction;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = answer;
        // Sending to the app's own package must start WXEntryActivity, which the next lines
        // confirm and then build.
        MMessageActV2.send(app, args);
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), reply.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, reply).setup();
        // Polls the server until the count is exactly one above the baseline.
        Ui.waitFor("share counted", () -> ApiManager.getInstance().getApiService().getArticle(1).blockingFirst().data.shareCount == before + 1);
        assertTrue(sheet.isFinishing());
    }

    /** Host setup: WeChat, with the signature the SDK checks, on this phone. */
    private static void installWeChat(Application app) throws Exception {
        // Reads the SDK's private signature constant by reflection, and the fake WeChat package is
        // signed with that same string.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) cert.get(null))};
        // Installing the package makes it visible to package-manager lookups during the test.
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }
}
