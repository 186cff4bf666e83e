// Stand-in for the Taobao security guard SDK, not served by any registry: signing and static
// encryption pass values through, so the replacement server reads them as they are.
package com.taobao.wireless.security.sdk;

import android.content.Context;

import com.taobao.wireless.security.sdk.initialize.IInitializeComponent;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SecurityGuardManager {

    private static final IInitializeComponent sInitializer = new IInitializeComponent() {
        private final List<IInitFinishListener> mListeners = new ArrayList<>();

        @Override
        public synchronized void registerInitFinishListener(IInitFinishListener listener) {
            mListeners.add(listener);
        }

        @Override
        public void initializeAsync(Context context) {
            // Nothing to load; the listeners hear of success from a worker thread, as from the SDK.
            new Thread(() -> {
                List<IInitFinishListener> listeners;
                synchronized (this) {
                    listeners = new ArrayList<>(mListeners);
                }
                for (IInitFinishListener listener : listeners) {
                    listener.onSuccess();
                }
            }, "SecurityGuardInit").start();
        }
    };

    private static SecurityGuardManager sInstance;

    private final ISecureSignatureComponent mSignatureComp = context -> {
        // The value under "INPUT" is handed back as the signature. It is URL-encoded because it
        // travels in an HTTP header, which takes ASCII only.
        String input = context.paramMap == null ? null : context.paramMap.get("INPUT");
        if (input == null) {
            return "";
        }
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return input;
        }
    };

    private final IStaticDataEncryptComponent mEncryptComp = (mode, key, input) -> input;

    public static IInitializeComponent getInitializer() {
        return sInitializer;
    }

    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SecurityGuardManager();
        }
        return sInstance;
    }

    public ISecureSignatureComponent getSecureSignatureComp() {
        return mSignatureComp;
    }

    public IStaticDataEncryptComponent getStaticDataEncryptComp() {
        return mEncryptComp;
    }
}
