/*
 * Lazily creates one process-wide manager and, on the first getProxy call, one
 * HttpProxyCacheServer bound to the application context. Every later caller then shares that same
 * proxy.
 */
package com.gallavik.pin.common.cache;

import com.danikula.videocache.HttpProxyCacheServer;
import com.draratro.android.app.AppContext;

public class ProxyCacheManager {
    private HttpProxyCacheServer proxy;
    private static ProxyCacheManager instance;

    private ProxyCacheManager() { }

    public static ProxyCacheManager getInstance() {
        if(instance == null) instance = new ProxyCacheManager();
        return instance;
    }

    public HttpProxyCacheServer getProxy() {
        if(proxy == null) proxy = new HttpProxyCacheServer(AppContext.getContext());
        return proxy;
    }
}
