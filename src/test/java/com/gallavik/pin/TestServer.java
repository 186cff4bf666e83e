package com.gallavik.pin;

/**
 * Starts the replacement server (stubs/server) once per JVM on a free loopback port and points the
 * app's API setting (system property {@code tuding.api.base_url}) at it.
 */
public final class TestServer {
    public static final String BASE_URL_SETTING = "tuding.api.base_url";
    private static String sBaseUrl;

    private TestServer() {
    }

    public static synchronized String start() {
        if (sBaseUrl == null) {
            try {
                Class<?> server = Class.forName("stubserver.StubServer");
                Object instance = server.getMethod("start", int.class).invoke(null, 0);
                sBaseUrl = (String) server.getMethod("baseUrl").invoke(instance);
                System.setProperty(BASE_URL_SETTING, sBaseUrl);
            } catch (ClassNotFoundException e) {
                return "(not in the build yet)";
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return sBaseUrl;
    }
}
