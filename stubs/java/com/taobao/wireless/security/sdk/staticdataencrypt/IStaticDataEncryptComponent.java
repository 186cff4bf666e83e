// Stand-in for the Taobao security guard SDK: static-key encryption of single fields.
package com.taobao.wireless.security.sdk.staticdataencrypt;

public interface IStaticDataEncryptComponent {
    String staticSafeEncrypt(int mode, String key, String input);
}
