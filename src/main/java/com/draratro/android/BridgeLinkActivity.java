/*
 * Parses an incoming link intent through the Bridge singleton and routes the result once parsing
 * finishes. onStart registers the listener before calling initSession, so the listener is in place
 * when the session starts. onNewIntent stores a newer intent so that the next onStart parses that
 * one. The listener clears itself, opens either a native channel page or the main activity, and
 * then finishes this activity.
 */
package com.draratro.android;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.weltezo.android.util.ActivityNavigator;
import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.ChannelManager;
import com.uc.channelsdk.activation.export.Bridge;
import com.uc.channelsdk.activation.export.UCLink;

public class BridgeLinkActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();

        AppLogger.debug("BridgeManager,onStart...");

        Bridge.getInstance().setUCLinkParseListener(mUCLinkParseListener);
        Bridge.getInstance().initSession(getIntent());
    }

    private Bridge.UCLinkParseListener mUCLinkParseListener = new Bridge.UCLinkParseListener() {
        @Override
        public void onParseFinish(UCLink uclink) {
            // This activity finishes below, so the process-wide Bridge must not keep it.
            Bridge.getInstance().setUCLinkParseListener(null);

            AppLogger.debug("BridgeManager,link = " + uclink);

            // A null uclink skips routing, but the activity still finishes below.
            if (uclink != null) {
                Uri channelUri = ChannelManager.getInstance().extractOriginUri(uclink);
                if (ChannelManager.getInstance().isNativePageUri(channelUri)) {
                    // 渠道跳转
                    ChannelManager.getInstance().openNativePage(channelUri);
                } else {
                    ActivityNavigator.startMainActivity(BridgeLinkActivity.this);
                }
            }
            BridgeLinkActivity.this.finish();
        }

    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onStart would keep returning the first intent, and a
        // relaunch would parse a stale link.
        setIntent(intent);
    }
}
