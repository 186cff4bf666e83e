package com.draratro.android.pojo;

/**
 * One web resource entry of the resource config snapshot: its id, version, package url and md5.
 */
public class BasicResConfig {
    public String resId;
    public String version;
    public String url;
    public String md5;
}
