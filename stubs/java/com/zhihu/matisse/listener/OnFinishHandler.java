// Stand-in for the Matisse fork: takes the chosen pictures in place of the result intent. When it
// returns true it has taken over and the picker stays open beneath; false lets the picker return
// the result and close.
package com.zhihu.matisse.listener;

import android.app.Activity;
import android.net.Uri;

import java.util.ArrayList;

public interface OnFinishHandler {
    boolean onFinish(Activity activity, ArrayList<Uri> uris, ArrayList<String> paths);
}
