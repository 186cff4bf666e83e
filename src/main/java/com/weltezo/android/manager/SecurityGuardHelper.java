/*
 * Wraps the security guard SDK. Creating the single instance starts the SDK's asynchronous
 * initialization and logs whether it succeeded. sign and encrypt each fetch their SDK component on
 * first use and then apply it with AppKeys.APP_KEY. Neither method waits for, or checks, the
 * initialization result.
 */
package com.weltezo.android.manager;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.android.log.AppLogger;
import com.draratro.android.app.AppContext;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;
import com.taobao.wireless.security.sdk.initialize.IInitializeComponent;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import java.util.HashMap;
import java.util.Map;

public class SecurityGuardHelper {

    private static volatile SecurityGuardHelper instance;

    private ISecureSignatureComponent signatureComponent;
    private IStaticDataEncryptComponent encryptComponent;

    private SecurityGuardHelper() {
        // The first getInstance call starts initialization, and only that call.
        initSecurityGuard(AppContext.getContext());
    }

    public static SecurityGuardHelper getInstance() {
        if (instance == null) {
            synchronized (SecurityGuardHelper.class) {
                if (instance == null) {
                    instance = new SecurityGuardHelper();
                }
            }
        }

        return instance;
    }

    private void initSecurityGuard(final Context context) {
        AppLogger.info("initializeAsync ");
        IInitializeComponent initializer = SecurityGuardManager.getInitializer();
        // The listener is registered before initializeAsync is called, so the result can still be
        // reported when initialization finishes quickly.
        initializer.registerInitFinishListener(initListener);
        initializer.initializeAsync(context);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private IInitializeComponent.IInitFinishListener initListener = new IInitializeComponent.IInitFinishListener() {
        @Override
        public void onSuccess() {
            AppLogger.info("initializeAsync success");
        }

        @Override
        public void onError() {
            AppLogger.info("initializeAsync error");
        }
    };

    /**
     * Synchronized on the instance, so concurrent first callers fetch the component only once.
     * Later calls return at once.
     */
    private synchronized void initSignatureComponent() {
        if (signatureComponent == null) {
            signatureComponent = SecurityGuardManager.getInstance(AppContext.getContext()).getSecureSignatureComp();
        }
    }

    public String sign(String url) {
        initSignatureComponent();
        Map<String, String> signMap = new HashMap<String, String>();
        // The URL is the only signed input, passed under the "INPUT" key.
        signMap.put("INPUT", url);
        SecurityGuardParamContext context = new SecurityGuardParamContext();
        context.appKey = AppKeys.APP_KEY;
        context.paramMap = signMap;
        context.requestType = 1;

        String sign = signatureComponent.signRequest(context);

        return sign;
    }

    public String encrypt(String input) {
        // Null or empty input is returned as is, and the encrypt component is never fetched.
        if (TextUtils.isEmpty(input)) {
            return input;
        }

        initEncryptComponent();
        String encrypted = encryptComponent.staticSafeEncrypt(16, AppKeys.APP_KEY, input);

        return encrypted;
    }

    private synchronized void initEncryptComponent() {
        if (encryptComponent == null) {
            encryptComponent = SecurityGuardManager.getInstance(AppContext.getContext()).getStaticDataEncryptComp();
        }
    }
}
