/*
 * Concrete profile tab for a user's poster list, built on the shared photo grid. Its view model
 * comes from a provider scoped to the hosting activity and is also kept in a field that the
 * handlers use. Total-count events update the listener and redraw the grid, and a newly published
 * photo is passed to the view model. A long-press offers delete only on the signed-in user's own
 * from-user-post tab.
 */
package com.gallavik.pin.module.user.post;

import android.os.Bundle;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.draratro.android.log.AppLogger;
import com.gallavik.pin.module.user.userinfo.User;

public class UserPosterListFragment extends UserPhotosFragment {

    private UserPosterListViewModel mUserPosterListViewModel;

    /**
     * Packs the three arguments that the base class reads in onViewCreated.
     */
    public static UserPhotosFragment newInstance(boolean isFromUserPost, User user, long userId) {
        UserPosterListFragment fragment = new UserPosterListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_USER_POST, isFromUserPost);
        args.putParcelable(ARG_USER, user);
        args.putLong(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected UserPosterListViewModel createViewModel() {
        mUserPosterListViewModel = VmProviders.of(getActivity()).get(UserPosterListViewModel.class);
        return mUserPosterListViewModel;
    }

    @Override
    protected void doBindings() {
        super.doBindings();
        // Each total change reports the view model's total to the listener and redraws the whole
        // grid.
        vm().bindVmEventHandler(UserPhotoListViewModel.VME_UPDATE_TOTAL_COUNT, event -> {
            if (mOnGetUserPhotoCountListener != null) {
                mOnGetUserPhotoCountListener.getUserPhotoCount(mUserPosterListViewModel.getTotal());
            }
            if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    public void onPublishSuccess(UserPhoto newPhoto) {
        AppLogger.log("---------onPublishSuccess");
        ((UserPosterListViewModel) vm()).onPublishSuccess(newPhoto);
        getViewDelegate().showContent();
    }

    @Override
    protected void handleItemLongClick(int position, UserPhoto item) {
        if (mUserPosterListViewModel.isSelf() && mUserPosterListViewModel.isFromUserPost()) {
            showActionOptionDialog(item);
        }
    }

    @Override
    protected String emptyDescText() {
        return "这里空空如也，快去创作第一个作品吧";
    }

}
