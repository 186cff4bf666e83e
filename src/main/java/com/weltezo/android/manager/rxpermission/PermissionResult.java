package com.weltezo.android.manager.rxpermission;

/**
 * Outcome of one runtime permission request.
 */
public class PermissionResult {
    public final String name;
    public final boolean granted;
    /**
     * True when the user denied it without "don't ask again", so a rationale may be shown.
     */
    public final boolean shouldShowRequestPermissionRationale;

    public PermissionResult(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public String toString() {
        return "PermissionResult{name='" + name + "', granted=" + granted
                + ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale + '}';
    }
}
