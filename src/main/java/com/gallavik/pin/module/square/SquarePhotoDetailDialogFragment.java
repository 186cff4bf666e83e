/*
 * Shows one photo in a dialog, opened with either a SquareData or a UserPhoto argument, and lets
 * the user open the creator's page, toggle a like, use the photo's template or report it. The
 * argument's image, user and like flag draw the screen at once while the more, like and apply
 * controls stay hidden. The view model then loads the full detail, and its success event reveals
 * those controls and redraws the user and like state. A like toggle is written to the argument
 * object, to the view model's loaded copy and, once the detail has loaded, to the server. Errors
 * and empty results show state views, and tapping them retries the load.
 */
package com.gallavik.pin.module.square;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ActivityNavigator;
import com.draratro.android.download.glide.ImagePerfMonitor;
import com.draratro.android.popup.BaseDialog;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.module.edit.poster.pojo.SquareData;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.module.user.userinfo.User;
import com.gallavik.pin.utils.PosterStatManager;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

@PageName("photo_detail")
public class SquarePhotoDetailDialogFragment extends WeltezoBaseDialogFragment<SquarePhotoDetailDialogViewModel> {
    /**
     * newInstance stores the qxPn value under this key.
     */
    public final static String ARG_PAGE_NAME = "arg_page_name";
    private static final String ARG_SQUARE_DATA = "arg_square_data";
    private static final String ARG_USER_PHOTO = "arg_user_photo";

    /**
     * Each newInstance overload fills only one of these two; where both could apply, the code
     * checks mSquareData first.
     */
    private SquareData mSquareData;
    private UserPhoto mUserPhoto;
    private ImageView mIvAvatar;
    private ImageView mIvMore;
    private TextView mTvName;
    private View mLikeContainer;
    private ImageView mIvLike;
    private View mApply;
    private Dialog mProgressDialog;

    /**
     * Only ARG_SQUARE_DATA is set, so mUserPhoto reads back null in onViewCreated.
     */
    public static SquarePhotoDetailDialogFragment newInstance(SquareData item, String qxPn) {
        SquarePhotoDetailDialogFragment fragment = new SquarePhotoDetailDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_SQUARE_DATA, item);
        bundle.putString(ARG_PAGE_NAME, qxPn);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SquarePhotoDetailDialogFragment newInstance(UserPhoto userPhoto, String qxPn) {
        SquarePhotoDetailDialogFragment fragment = new SquarePhotoDetailDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_USER_PHOTO, userPhoto);
        bundle.putString(ARG_PAGE_NAME, qxPn);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing key reads as null, and the check below closes the dialog only when both
        // arguments are missing.
        mSquareData = getArgumentsSafe().getParcelable(ARG_SQUARE_DATA);
        mUserPhoto = getArgumentsSafe().getParcelable(ARG_USER_PHOTO);
        if (mSquareData == null && mUserPhoto == null) {
            ToastUtils.showShort("数据缺失");
            dismiss();
            return;
        }
        initView(view);
        doBinding();
    }

    private void initView(View view) {
        // A tap on the root view closes the dialog, while the child views with their own listeners
        // below handle their own taps.
        ViewUtils.setThrottledClickListener(view, v -> dismiss());

        mIvAvatar = view.findViewById(R.id.avatar);
        mTvName = view.findViewById(R.id.name);
        ViewUtils.setThrottledClickListener(mIvAvatar, v -> gotoCreatorPage());
        ViewUtils.setThrottledClickListener(mTvName, v -> gotoCreatorPage());

        mIvMore = view.findViewById(R.id.more);
        // Kept hidden until the detail loads, because reporting needs the loaded photo's id.
        mIvMore.setVisibility(View.GONE);
        ViewUtils.setThrottledClickListener(mIvMore, v -> showActionOptionDialog());

        ImageView content = view.findViewById(R.id.content);
        // Copies the declared width into the height so the image area is square in its layout
        // params.
        content.getLayoutParams().height = content.getLayoutParams().width;

        mLikeContainer = view.findViewById(R.id.like);
        DrawableUtils.roundCorners(mLikeContainer, DensityUtil.dp2px(20.0F));

        mIvLike = view.findViewById(R.id.iv_like);
        ViewUtils.setThrottledClickListener(mLikeContainer, v -> {
            // Before the detail loads there is no template, so template_id is sent as an empty
            // string.
            StatUtil.click(pageName(), "like_click")
                    .put("photo_id", String.valueOf(vm().getPhotoId()))
                    .put("template_id", vm().getTemplate() == null ? "" : String.valueOf(vm().getTemplate().templateId))
                    .send();

            // The toggle runs through runAfterLogin, and the current like status is read from the
            // view model only when the callback fires.
            setDelayAction(LoginHelper.runAfterLogin(getContext(), success -> changeLikeState(vm().getLikeStatus())));
        });

        mApply = view.findViewById(R.id.apply);
        DrawableUtils.roundCorners(mApply, DensityUtil.dp2px(20.0F));
        ViewUtils.setThrottledClickListener(mApply, v -> {
            StatUtil.click(pageName(), "template_use")
                    .put("photo_id", String.valueOf(vm().getPhotoId()))
                    .put("template_id", vm().getTemplate() == null ? "" : String.valueOf(vm().getTemplate().templateId))
                    .send();

            goToPosterEditPage();
        });

        String photoUrl = null;
        RequestBuilder cacheRequest = null;
        if (mSquareData != null) {
            updateUserInfo(mSquareData.userInfo);
            updateLikeState(mSquareData.isLiked);
            photoUrl = mSquareData.photoUrl;
            // The cache signature is a DataCacheKey over the URL with a fixed suffix and an empty
            // signature, so this entry is keyed apart from a plain load of the same URL.
            cacheRequest = Glide.with(content)
                    .load(mSquareData.photoUrl)
                    .signature(new com.weltezo.android.util.cache.DataCacheKey(
                            new com.bumptech.glide.load.model.GlideUrl(mSquareData.photoUrl + "tudingLowp=0"),
                            com.bumptech.glide.signature.EmptySignature.obtain()));
        } else if (mUserPhoto != null) {
            updateUserInfo(mUserPhoto.userInfo);
            updateLikeState(mUserPhoto.isLiked);
            photoUrl = mUserPhoto.photoUrl;
            cacheRequest = Glide.with(content)
                    .load(mUserPhoto.photoUrl)
                    .signature(new com.weltezo.android.util.cache.DataCacheKey(
                            new com.bumptech.glide.load.model.GlideUrl(mUserPhoto.photoUrl + "tudingLowp=0"),
                            com.bumptech.glide.signature.EmptySignature.obtain()));
        }
        // Recording starts before the request is built or started.
        ImagePerfMonitor.getInstance().startRecord(photoUrl, "square_detail");
        if (cacheRequest != null) {
            if (photoUrl != null) {
                // When a cached file already exists for the URL, a plain load of it is attached as
                // a thumbnail and the transition is turned off, so the cached copy appears without
                // animation while the main request resolves.
                if (com.weltezo.android.util.cache.ImageCacheUtils.getCachedFile(com.draratro.android.app.AppContext.getApplication(), photoUrl) != null) {
                    cacheRequest.thumbnail(Glide.with(content).load(photoUrl)).transition(com.bumptech.glide.GenericTransitionOptions.withNoTransition());
                }
            }
            cacheRequest.into(content);
        }

        // Content is shown right away from the argument data, and the like and apply buttons stay
        // hidden until the detail-success handler reveals them.
        getViewDelegate().showContent();
        mLikeContainer.setVisibility(View.GONE);
        mApply.setVisibility(View.GONE);
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void goToPosterEditPage() {
        // Opens the editor with the view model's template only when storage permission is granted.
        // A denial shows a toast, and a stream error is only logged.
        com.gallavik.pin.module.edit.poster.PermissionHelper.requestStoragePermission(this).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                if (granted) {
                    ActivityNavigator.startPosterEdit(getActivity(), vm().getTemplate(),
                            PosterStatManager.joinKey(pageName(), "template_use"));
                } else {
                    ToastUtils.showShort("请在设置界面开启相关权限");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                com.draratro.android.log.AppLogger.error(Log.getStackTraceString(throwable));
            }
        });
    }

    /**
     * The creator comes from the loaded detail; before it arrives, the argument's user is used.
     */
    private void gotoCreatorPage() {
        User creator = vm().getCreator();
        if (creator == null) {
            // onViewCreated dismisses the dialog when both arguments are null, so mUserPhoto is
            // non-null whenever mSquareData is null here.
            creator = mSquareData != null ? mSquareData.userInfo : mUserPhoto.userInfo;
        }
        ActivityNavigator.startUserActivity(getContext(), creator);
        dismiss();
    }

    private void showActionOptionDialog() {
        new MenuDialog(getContext())
                .addItems(MenuDialog.reportItem)
                .setOnItemClickListener((index, item) -> {
                    // Only the report item is added, so index 0 is the report entry.
                    if (index == 0) {
                        com.weltezo.android.dialog.DialogHelper.show(getContext(), new BaseDialog.ItemClickListener() {
                            @Override
                            public void onClickItem(int position, String reason) {
                                // Reporting is reached only through the more button, which becomes
                                // visible only after the detail has loaded, so the view model has
                                // a photo id to send.
                                vm().report(reason);
                                // The event is posted right after the report is issued, without
                                // waiting for its success or failure event.
                                EventBus.getDefault().post(new ReportPhotoEvent(vm().getPhotoId()));
                                dismiss();
                            }
                        });
                    }
                }).show();
    }

    private void updateUserInfo(User info) {
        if (info != null) {
            // Crops the avatar to a circle. A null user leaves the avatar and name unchanged.
            Glide.with(mIvAvatar)
                    .load(info.avatarUrl).apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(mIvAvatar);

            mTvName.setText(info.nickName);
        }
    }

    private void updateLikeState(int isLiked) {
        // Only 0 counts as not liked. A color-filter value of 0 is fully transparent, so the
        // unlike icon keeps its own colors, while any other value shows the red-tinted like icon.
        if (isLiked == 0) {
            mIvLike.setImageResource(R.drawable.ic_unlike_24);
            mIvLike.setColorFilter(0);
        } else {
            mIvLike.setImageResource(R.drawable.ic_like_24);
            mIvLike.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.primaryred));
        }
    }

    /**
     * Flips the flag: for example, isLike 0 gives newLike 1 and the red like icon, and isLike 1 or
     * any nonzero value gives 0 and the plain icon. The icon changes at once, before any server
     * reply.
     */
    private void changeLikeState(int isLike) {
        int newLike;
        if (isLike == 0) {
            newLike = 1;
        } else {
            newLike = 0;
        }
        if (isLike == 0) {
            mIvLike.setImageResource(R.drawable.ic_like_24);
            mIvLike.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.primaryred));
        } else {
            mIvLike.setImageResource(R.drawable.ic_unlike_24);
            mIvLike.setColorFilter(0);
        }
        // Keeps the argument object's like flag in step with the screen.
        if (mSquareData != null) {
            mSquareData.isLiked = newLike;
        } else if(mUserPhoto != null) {
            mUserPhoto.isLiked = newLike;
        }
        // Does nothing inside the view model when the detail has not loaded.
        vm().updateLikeStatus(newLike);
        // The server request goes out only once the more button is visible, which the
        // detail-success handler sets, so like() always has the loaded photo to use.
        if (mIvMore.getVisibility() == View.VISIBLE) {
            vm().like(newLike);
        }
    }

    private void doBinding() {
        // Handlers are bound before the data is handed over, so results from the following load
        // reach them.
        vm().bindVmEventHandler(SquarePhotoDetailDialogViewModel.VME_GET_PHOTO_DETAIL_SUCCESS, new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                onPhotoDetail((UserPhoto) data);
            }

            public void onPhotoDetail(UserPhoto photo) {
                // A null detail shows the empty view, and tapping it reloads through onEmptyClick.
                if (photo == null) {
                    getViewDelegate().showEmpty();
                } else {
                    updateUserInfo(photo.userInfo);
                    updateLikeState(photo.isLiked);
                    mIvMore.setVisibility(View.VISIBLE);
                    mLikeContainer.setVisibility(View.VISIBLE);
                    mApply.setVisibility(View.VISIBLE);
                    getViewDelegate().showContent();
                }
            }
        });
        vm().bindVmEventHandler(SquarePhotoDetailDialogViewModel.VME_GET_PHOTO_DETAIL_FAILURE, new VmEventHandler() {
            @Override
            public void onEvent(Object throwable) {
                getViewDelegate().showError();
            }
        });

        // SquareData takes precedence, and the view model reads the photo id from whichever one it
        // receives.
        if (mSquareData != null) {
            vm().setSquareData(mSquareData);
        } else {
            vm().setUserPhoto(mUserPhoto);
        }
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // The first detail load starts here, and it relies on doBinding having already handed the
        // argument to the view model.
        vm().requestPhotoDetail();
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);
        // Recolors the error text and icon white and clears the error root's background.
        com.weltezo.android.util.StateViewFinder.findErrorTextView(errorView).setTextColor(Color.WHITE);
        com.weltezo.android.util.StateViewFinder.findErrorRootLayout(errorView).setBackground(null);
        com.weltezo.android.util.StateViewFinder.findErrorImageView(errorView).setColorFilter(Color.WHITE);
    }

    @Override
    public void onErrorClick(View errorView) {
        super.onErrorClick(errorView);
        vm().requestPhotoDetail();
    }

    @Override
    public void onEmptyClick(View emptyView) {
        super.onEmptyClick(emptyView);
        vm().requestPhotoDetail();
    }

    /**
     * Creates the loading dialog once and reuses it on later calls, showing it only if it is not
     * already showing.
     */
    private void showLoading() {
        if (mProgressDialog == null) {
            mProgressDialog = com.weltezo.android.util.DialogUtils.showLoading(getContext());
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void hideLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.dialog_square_photo_detail_content;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_square_photo_detail_layout_root;
    }

    @Override
    public int getTheme() {
        return R.style.PhotoDetailDialogStyle;
    }
}
