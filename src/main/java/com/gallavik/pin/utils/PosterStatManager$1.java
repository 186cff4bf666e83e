package com.gallavik.pin.utils;

import android.app.Activity;
import android.os.Bundle;

import com.gallavik.pin.lib.DefaultActivityLifecycleCallbacks;

/**
 * Both callbacks do nothing, so activity creation and destruction go unobserved here.
 */
class PosterStatManager$1 implements DefaultActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
