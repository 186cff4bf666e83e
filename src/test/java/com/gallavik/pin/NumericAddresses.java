package com.gallavik.pin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;

/**
 * Host setup for uploads: only literal addresses count as numeric, as on Android (Robolectric's
 * shadow resolves host names, which makes the OSS SDK treat the endpoint as an IP address and send
 * a null Host).
 */
@Implements(className = "libcore.net.InetAddressUtils", minSdk = 29)
public class NumericAddresses {
    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) throws Exception {
        return address.matches("[0-9.]+|.*:.*") ? InetAddress.getByName(address) : null;
    }
}
