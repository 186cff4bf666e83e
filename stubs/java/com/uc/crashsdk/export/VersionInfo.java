// Stand-in for the UC crash SDK: app version written into each report.
package com.uc.crashsdk.export;

public class VersionInfo {
    public String mVersion;
    public String mBuildId;
}
