package com.gallavik.pin;

import stubserver.StubServer;

/**
 * Starts the replacement server (stubs/server) once per JVM on a free loopback port and points the
 * app's API setting (system property {@code tuding.api.base_url}) at it.
 */
public final class TestServer {
    public static final String BASE_URL_SETTING = "tuding.api.base_url";
    private static StubServer sServer;

    private TestServer() {
    }

    public static synchronized String start() {
        if (sServer == null) {
            sServer = StubServer.start(0);
            System.setProperty(BASE_URL_SETTING, sServer.baseUrl());
        }
        return sServer.baseUrl();
    }
}
