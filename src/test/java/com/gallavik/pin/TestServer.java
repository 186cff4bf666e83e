package com.gallavik.pin;

import stubserver.StubServer;

/**
 * Starts the replacement server (stubs/server) once per JVM on a free loopback port and points the
 * app's API setting (system property {@code tuding.api.base_url}) at it. {@link AppTestRunner}
 * calls it before Robolectric creates the Application, so the app's first request already goes
 * there; inside the sandbox it only returns the address.
 */
public final class TestServer {
    public static final String BASE_URL_SETTING = "tuding.api.base_url";
    private static StubServer sServer;

    private TestServer() {
    }

    public static synchronized String start() {
        String running = System.getProperty(BASE_URL_SETTING);
        if (running != null) {
            return running;
        }
        sServer = StubServer.start(0);
        System.setProperty(BASE_URL_SETTING, sServer.baseUrl());
        return sServer.baseUrl();
    }
}
