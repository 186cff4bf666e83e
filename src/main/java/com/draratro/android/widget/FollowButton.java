/*
 * A text-button that shows and changes the follow relation to one target id and type. Status 0
 * (not followed), 1 (followed) and 2 (mutual) each set their own text, icon, background and color.
 * A click, debounced to 300 ms, unfollows through an optional prompt when followed, and otherwise
 * logs in first and then follows, or hides itself if the target is the current user. follow()
 * disables the button, calls FollowManager, and on success posts a FollowStatusEvent and takes the
 * new status from the response. A linked second button mirrors status, enabled state, visibility
 * and follow context. setFollowContext must come before a click in status 0, since the login
 * handler is used directly.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.follow.FollowManager;
import com.draratro.android.follow.FollowStatusEvent;
import com.draratro.android.http.Response;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.R;

import io.reactivex.functions.Consumer;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class FollowButton extends AppCompatTextView {

    public interface UnFollowPrompt {
        void prompt(Runnable followAction);
    }

    /**
     * Stays null until setFollowContext; a click in status 0 calls it without a null check.
     */
    private LoginHelper.LoginHandler mLoginHandler;
    private long mBizId;
    /**
     * Starts at -1 so the first setFollowContext counts as a change of target and enables the
     * button.
     */
    private int mBizType = -1;
    private String mPageName;
    private String mClickAction;
    private Map<String, String> mStatParams;

    private String mFollowText;
    private String mFollowedText;
    private Drawable mFollowBg;
    private Drawable mFollowedBg;
    private String mFollowEachOtherText;
    private Drawable mFollowedIcon;
    private boolean mDisableAfterFollowed;
    private UnFollowPrompt mUnFollowPrompt;
    /**
     * One-way link; setStatus, setEnabled, setVisibility, setFollowContext and setStatParams
     * forward to it.
     */
    private FollowButton mCascadeBtn;

    /**
     * 0：未关注
     * 1：已关注
     * 2：互相关注
     */
    private int mStatus = -1;
    /**
     * elapsedRealtime of the last accepted click; used only for the 300 ms debounce.
     */
    private long mLastClickTs;

    public FollowButton(Context context) {
        this(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray a = null;
            try {
                // Texts and drawables are read by index from the FollowButton styleable, falling
                // back to FollowBtnStyle; the array is recycled in finally even if reading throws.
                a = getContext().obtainStyledAttributes(attrs, com.weltezo.android.R.styleable.FollowButton, defStyleAttr, R.style.FollowBtnStyle);
                mFollowText = a.getString(2);
                mFollowedText = a.getString(5);
                mFollowBg = a.getDrawable(0);
                mFollowedBg = a.getDrawable(3);
                mFollowEachOtherText = a.getString(1);
                mFollowedIcon = a.getDrawable(4);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }
        // mStatus starts at -1, so this call passes setStatus's equality guard and applies the
        // not-followed look.
        setStatus(0);

        // Registered on super because this class's setOnClickListener only stores the outside
        // listener; this is the view's real click handler.
        super.setOnClickListener(view -> {
            long ts = SystemClock.elapsedRealtime();
            // Taps at 1000 and 1200 ms: the second is dropped. Only accepted taps update
            // mLastClickTs, so a tap at 1350 passes, being 350 ms after 1000.
            if (ts - mLastClickTs < 300) { //防止重复点击
                return;
            }
            mLastClickTs = ts;
            // Any non-zero status, including 2 (mutual), is treated as followed and leads to an
            // unfollow.
            if (mStatus != 0) { //已关注
                if (mUnFollowPrompt != null) {
                    mUnFollowPrompt.prompt(() -> follow(false));
                } else {
                    follow(false);
                }
            } else { //未关注
                mLoginHandler.login(() -> {
                    // Checked after login completes; hiding goes through the overridden
                    // setVisibility, so a cascaded button is hidden too.
                    if (UserSession.getInstance().isCurrentUser(mBizId)) {//处理不能关注自己的逻辑
                        FollowButton.this.setVisibility(GONE);
                    } else {
                        follow(true);
                    }
                });
            }

            // Called on every accepted click right after the follow action is started or handed
            // off, whatever its outcome.
            if (mClickListener != null) {
                mClickListener.onClick(FollowButton.this);
            }
        });
    }

    public void disableAfterFollowed(boolean disableAfterFollowed) {
        mDisableAfterFollowed = disableAfterFollowed;
    }

    public void setFollowContext(LoginHelper.LoginHandler handler, long bizId, int bizType, String pageName, String clickAction) {
        mLoginHandler = handler;
        mPageName = pageName;
        mClickAction = clickAction;
        // Only a change of id or type re-enables, so repeat calls for the same target keep a
        // disabled state left by mDisableAfterFollowed.
        if (mBizId != bizId || mBizType != bizType) {
            mBizId = bizId;
            mBizType = bizType;
            setEnabled(true);
        }
        if(mCascadeBtn != null) {
            // 同步关注按钮的账号id和type
            mCascadeBtn.setFollowContext(handler, bizId, bizType, pageName, mClickAction);
        }
    }

    public void setStatParams(Map<String, String> params) {
        mStatParams = params;
        if (mCascadeBtn != null) {
            // 同步参数到级联对象
            mCascadeBtn.setStatParams(params);
        }
    }

    public void setUnFollowPrompt(UnFollowPrompt prompt) {
        mUnFollowPrompt = prompt;
    }

    public void setStatus(int status) {
        // The equality guard skips redundant restyling; only case 0 re-enables the button.
        if (mStatus == status) {
            return;
        }
        mStatus = status;
        switch (mStatus) {
            case 0: //未关注
                setText(mFollowText);
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_12, 0, 0, 0);
                setBackground(mFollowBg);
                setTextColor(getResources().getColor(R.color.white));
                setEnabled(true);
                break;
            case 1: //已关注
                setText(mFollowedText);
                setCompoundDrawablesWithIntrinsicBounds(mFollowedIcon, null, null, null);
                setBackground(mFollowedBg);
                setTextColor(getResources().getColor(R.color.followBtnTextColor));
                break;
            case 2: //互相关注
                setText(mFollowEachOtherText);
                setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                setBackground(mFollowedBg);
                setTextColor(getResources().getColor(R.color.followBtnTextColor));
                break;
            // Other values are stored and forwarded but change nothing on screen.
            default:
                break;
        }

        if(mCascadeBtn != null) {
            // 同步关注按钮的状态
            mCascadeBtn.setStatus(mStatus);
        }
    }

    /**
     * 级联另一个按钮，同步其状态、可用性、可见性和关注上下文
     * @param cascadeBtn 级联的对象
     */
    public void cascade(FollowButton cascadeBtn) {
        // Passing null unlinks; a new link immediately pushes this button's status, enabled state,
        // visibility and context onto the other.
        if (this == cascadeBtn) { // 自身不级联
            return;
        }
        mCascadeBtn = cascadeBtn;
        if (mCascadeBtn != null) {
            if (mCascadeBtn.mStatus != mStatus) {
                // 同步关注按钮的状态
                mCascadeBtn.setStatus(mStatus);
            }
            if (mCascadeBtn.isEnabled() != this.isEnabled()) {
                // 同步关注按钮的可用
                mCascadeBtn.setEnabled(this.isEnabled());
            }
            if (mCascadeBtn.getVisibility() != this.getVisibility()) {
                // 同步关注按钮的显示
                mCascadeBtn.setVisibility(this.getVisibility());
            }
            // 同步关注按钮的账号id和type
            mCascadeBtn.setFollowContext(mLoginHandler, mBizId, mBizType, mPageName, mClickAction);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mCascadeBtn != null) {
            mCascadeBtn.setEnabled(enabled);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mCascadeBtn != null) {
            mCascadeBtn.setVisibility(visibility);
        }
    }

    private void follow(boolean follow) {
        // Returns early when FollowManager's isFollowing reports true for this id and type.
        if(FollowManager.getInstance().isFollowing(mBizId, mBizType)) {
            return;
        }
        // Only follows are reported to StatUtil, with default page and action names used when
        // empty.
        if (follow) {
            StatUtil.click(TextUtils.isEmpty(mPageName)?"user_emotion":mPageName,
                    TextUtils.isEmpty(mClickAction)?"follow_click":mClickAction)
                    .put("others_id", mBizId)
                    .put("type", mBizType)
                    .putAll(mStatParams)
                    .send();
        }
        // The button is disabled while the request runs. An error or a non-OK response re-enables it. Success
        // re-enables it only when disable-after-follow is off.
        setEnabled(false);
        // Id and type are captured at request time; if setFollowContext rebinds the button before
        // the response, the event is still posted but this button's enabled state and status stay
        // untouched.
        final long bizId = mBizId;
        final int bizType = mBizType;
        final FollowButton that = this;
        FollowManager.getInstance().follow(follow, bizId, bizType)
                .subscribe((Consumer<Response<Integer>>) response -> {
                    if (response.isOK()) {
                        EventBus.getDefault().post(new FollowStatusEvent(bizId, bizType, response.data));
                        if (bizId == that.mBizId) {
                            if (!that.mDisableAfterFollowed) {//未设置关注后禁用时恢复可用
                                that.setEnabled(true);
                            }

                            // response.data is the new status value, so a mutual follow can come
                            // back as 2.
                            that.setStatus(response.data);
                        }
                    } else {
                        // A non-OK response re-enables the button without the id check or a
                        // message.
                        that.setEnabled(true);
                    }
                }, throwable -> {
                    that.setEnabled(true);
                    // The toast text depends on the follow flag; the button is re-enabled first.
                    ToastUtils.showShort(String.format("%s失败", follow? "关注" : "取消关注"));
                    throwable.printStackTrace();
                });
    }

    private View.OnClickListener mClickListener;
    /**
     * 关注按钮的点击事件 FollowButton自己占用了点击事件，需要点击事件透传时，需改调用此方法
     * @param l 点击事件回调
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Stored only; called from the internal click handler after the follow logic.
        mClickListener = l;
    }
}
