/*
 * Lets a fragment ask its host activity to push the next screen onto the activity's fragment
 * stack.
 */
package com.gallavik.pin.module.user.login;

import androidx.fragment.app.Fragment;

public interface IFragmentStack {
    void onPushFragment(Fragment nextFragment);
}
