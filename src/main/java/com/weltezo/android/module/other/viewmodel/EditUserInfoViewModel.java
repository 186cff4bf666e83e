/*
 * View model for editing user info; it only hands the application to UserViewModel and adds
 * nothing.
 */
package com.weltezo.android.module.other.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.gallavik.pin.module.user.userinfo.UserViewModel;

public class EditUserInfoViewModel extends UserViewModel {

    public EditUserInfoViewModel(@NonNull Application application) {
        super(application);
    }

}
