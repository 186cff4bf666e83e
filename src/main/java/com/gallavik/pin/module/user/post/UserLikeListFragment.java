/*
 * Shows the photos a user has liked, reusing the photo-list screen from its parent class.
 * newInstance packs the from-post flag, the user and the user id into the fragment arguments.
 * doBindings adds a handler for the view model's count-update event, which passes the count
 * without unliked photos to the listener and redraws the list.
 */
package com.gallavik.pin.module.user.post;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;
import android.os.Bundle;

import com.gallavik.pin.module.user.userinfo.User;

public class UserLikeListFragment extends UserPhotosFragment<UserLikeListViewModel> {
    public static UserPhotosFragment newInstance(boolean fromUserPost, User user, long userId) {
        UserPhotosFragment fragment = new UserLikeListFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg_from_user_post", fromUserPost);
        args.putParcelable("arg_user", user);
        args.putLong("arg_user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void doBindings() {
        super.doBindings();
        // The listener and the list or its adapter may be null here, so each is checked;
        // notifyDataSetChanged redraws the whole list rather than single rows.
        vm().bindVmEventHandler("vme_update_total_wiht_unlike_count", event -> {
            if (mOnGetUserPhotoCountListener != null) {
                mOnGetUserPhotoCountListener.getUserPhotoCount(vm().getTotalWithoutUnlike());
            }
            if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    protected String emptyDescText() {
        return vm().isSelf() ? "你还没有喜欢的作品哦" : "TA还没有喜欢的作品";
    }

    @Override
    protected UserLikeListViewModel createViewModel() {
        return VmProviders.of(getActivity()).get(UserLikeListViewModel.class);
    }
}
