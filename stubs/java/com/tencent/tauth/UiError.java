// Stand-in for the Tencent QQ open SDK, shrunk field names: a = error code, b = message,
// c = detail.
package com.tencent.tauth;

public class UiError {
    public int a;
    public String b;
    public String c;

    public UiError(int code, String message, String detail) {
        a = code;
        b = message;
        c = detail;
    }
}
