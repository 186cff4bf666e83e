/*
 * Maps an Android WebViewClient error code to a short lowercase name for the web error stat.
 * nameOf is a single stateless switch, so it can be called from any thread.
 */
package com.draratro.android.web;

import android.webkit.WebViewClient;

/**
 * Readable names of the WebViewClient.ERROR_* codes, for the web error stat.
 */
public class WebErrorNames {

    /**
     * Each listed ERROR_* constant gets a fixed snake_case name. Any code not listed falls through
     * to the default branch and is never rejected.
     */
    public static String nameOf(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_UNKNOWN:
                return "unknown";
            case WebViewClient.ERROR_HOST_LOOKUP:
                return "host_lookup";
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                return "unsupported_auth_scheme";
            case WebViewClient.ERROR_AUTHENTICATION:
                return "authentication";
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                return "proxy_authentication";
            case WebViewClient.ERROR_CONNECT:
                return "connect";
            case WebViewClient.ERROR_IO:
                return "io";
            case WebViewClient.ERROR_TIMEOUT:
                return "timeout";
            case WebViewClient.ERROR_REDIRECT_LOOP:
                return "redirect_loop";
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                return "unsupported_scheme";
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return "failed_ssl_handshake";
            case WebViewClient.ERROR_BAD_URL:
                return "bad_url";
            case WebViewClient.ERROR_FILE:
                return "file";
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                return "file_not_found";
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                return "too_many_requests";
            case WebViewClient.ERROR_UNSAFE_RESOURCE:
                return "unsafe_resource";
            default:
                // Unlisted codes keep their number so they stay distinguishable in the stat. For
                // example, -42 gives "code_-42" and 7 gives "code_7".
                return "code_" + errorCode;
        }
    }
}
