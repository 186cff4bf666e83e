// Stand-in for the Taobao security guard SDK: asynchronous start-up with a finish listener.
package com.taobao.wireless.security.sdk.initialize;

import android.content.Context;

public interface IInitializeComponent {

    void registerInitFinishListener(IInitFinishListener listener);

    void initializeAsync(Context context);

    interface IInitFinishListener {
        void onSuccess();

        void onError();
    }
}
