// Stand-in for the Taobao security guard SDK: the input of a signing request.
package com.taobao.wireless.security.sdk;

import java.util.Map;

public class SecurityGuardParamContext {
    public String appKey;
    public Map<String, String> paramMap;
    public int requestType;
}
