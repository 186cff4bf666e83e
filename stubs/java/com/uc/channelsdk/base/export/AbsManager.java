// Stand-in for the UC channel SDK: base of the SDK's managers (Bridge); each keeps the package
// info the app reports to it.
package com.uc.channelsdk.base.export;

import android.content.Context;

public abstract class AbsManager {

    protected final Context context;

    protected AbsManager(Context context) {
        this.context = context;
    }

    public abstract String getPackageInfo(String categoryPackageName);

    public abstract void updatePackageInfo(String categoryPackageName, String channelCode);
}
