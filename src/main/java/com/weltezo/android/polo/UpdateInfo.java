package com.weltezo.android.polo;

/**
 * Latest release as the update endpoint reports it.
 */
public class UpdateInfo {
    /**
     * versionCode of the release; an update exists when it is above the installed one.
     */
    public int version;
    public String versionName;
    /**
     * Release notes shown in the update dialog.
     */
    public String desc;
    public String downloadUrl;
    /**
     * 1: offer the update with a dialog on start.
     */
    public int isShowAlertDialog;
    /**
     * 1: the update is mandatory; the dialog cannot be dismissed.
     */
    public int forceUpdate;

    public boolean isForce() {
        return forceUpdate == 1;
    }

    @Override
    public String toString() {
        return "UpdateInfo{" +
                "version=" + version +
                ", versionName='" + versionName + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", isShowAlertDialog=" + isShowAlertDialog +
                ", forceUpdate=" + forceUpdate +
                '}';
    }
}
