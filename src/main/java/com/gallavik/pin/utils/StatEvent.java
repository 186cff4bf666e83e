/*
 * Holds one queued statistics event: page, action and parameters.
 */
package com.gallavik.pin.utils;

import java.util.Map;

public class StatEvent {

    public String page;
    public String action;
    public Map<String, String> params;


}
