// Stand-in for the UC channel SDK (ad-host part): the part's entry point; only its installer hook
// type is used.
package com.uc.channelsdk.adhost.export;

public final class Pathfinder {

    private Pathfinder() {
    }

    /** Marks the host app's installer of downloaded target apps. */
    public interface InstallProcessor {
    }
}
