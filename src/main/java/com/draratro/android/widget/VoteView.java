/*
 * Builds a vertical card in code with a title, a container of option rows and a vote-count line,
 * and rebuilds the rows on every setData. A row's look depends on whether the vote is already
 * cast: unvoted rows are tappable and go through a login step before handleVoteClick sends the
 * vote through VoteRepository, while voted rows show a share bar. The server's answer comes back
 * through setData, the result listener and a VoteUpdateEvent on the default EventBus. mVoting
 * blocks a second vote while one is in flight.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.VibratorManager;
import com.draratro.android.module.vote.event.VoteUpdateEvent;
import com.draratro.android.module.vote.listener.OnVoteResultListener;
import com.draratro.android.module.vote.model.VoteRepository;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.functions.Action;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.functions.Consumer;

/**
 * Vote with more than two options (two options: {@link NewVoteView}): title, one row per option
 * and the vote count. Before voting a row is tapped to vote (after login); once voted every row
 * shows its share, the chosen one highlighted.
 */
public class VoteView extends LinearLayout {
    private static final int COLOR_TEXT = 0xFF333333;
    private static final int COLOR_BAR = 0x1A000000;
    private static final int COLOR_BAR_VOTED = 0x33FF5A5F;

    private final TextView mTvTitle;
    private final LinearLayout mOptionContainer;
    private final TextView mTvVoteCount;
    private final VoteRepository mModel = new VoteRepository();

    private VoteInfo mVoteInfo;
    private String mPageName;
    private OnVoteResultListener mOnVoteResultListener;
    /**
     * True from the moment a vote request is sent until its success or error callback runs.
     * handleVoteClick ignores taps while it is set.
     */
    private boolean mVoting;
    /**
     * Action returned by the login helper for the most recent unvoted-row tap. onVisibilityChanged
     * runs it once and then clears it.
     */
    private Action mLoginAction;

    public VoteView(Context context) {
        this(context, null);
    }

    public VoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = dp(16);
        setPadding(padding, padding, padding, padding);

        mTvTitle = new TextView(context);
        mTvTitle.setTextColor(COLOR_TEXT);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mTvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        addView(mTvTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mOptionContainer = new LinearLayout(context);
        mOptionContainer.setOrientation(VERTICAL);
        LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerParams.topMargin = dp(12);
        addView(mOptionContainer, containerParams);

        mTvVoteCount = new TextView(context);
        mTvVoteCount.setTextColor(0xFF999999);
        mTvVoteCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams countParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        countParams.topMargin = dp(8);
        addView(mTvVoteCount, countParams);
    }

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    public void setOnVoteResultListener(OnVoteResultListener onVoteResultListener) {
        mOnVoteResultListener = onVoteResultListener;
    }

    /**
     * Null removes the rows but leaves the previous title and count text in place. Rows are
     * rebuilt from scratch each time, so calling this again with a voted answer replaces tappable
     * rows with result rows.
     */
    public void setData(VoteInfo voteInfo) {
        mVoteInfo = voteInfo;
        if (voteInfo == null) {
            mOptionContainer.removeAllViews();
            return;
        }
        mTvTitle.setText(voteInfo.title);
        mTvVoteCount.setText(String.format("%d 人投票", voteInfo.voteCount));
        mOptionContainer.removeAllViews();
        // A vote with no option list keeps its title and count but shows no rows.
        if (voteInfo.optionList == null) {
            return;
        }
        for (VoteInfo.OptionInfo option : voteInfo.optionList) {
            mOptionContainer.addView(createOptionView(option));
        }
    }

    private View createOptionView(VoteInfo.OptionInfo option) {
        TextView tv = new TextView(getContext());
        tv.setTextColor(COLOR_TEXT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(dp(12), 0, dp(12), 0);
        tv.setMinHeight(dp(44));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        tv.setLayoutParams(params);

        // Reads mVoteInfo, so setData must assign that field before building any row.
        boolean voted = mVoteInfo.isVoted();
        boolean chosen = voted && mVoteInfo.votedOptionId == option.optionId;
        if (voted) {
            // Share of the total, rounded to the nearest percent. For example, 7 of 30 votes gives
            // round(23.33) = 23, and a total of 0 gives 0 instead of dividing by zero.
            int percent = mVoteInfo.voteCount > 0
                    ? Math.round(option.voteCount * 100f / mVoteInfo.voteCount) : 0;
            tv.setText(String.format("%s    %d%%", option.content, percent));
            tv.setBackground(createBar(percent, chosen ? COLOR_BAR_VOTED : COLOR_BAR));
            tv.setOnClickListener(null);
        } else {
            tv.setText(option.content);
            tv.setBackground(createBar(0, COLOR_BAR));
            // The tap does not vote directly. The helper's returned action is kept in
            // mLoginAction, and the vote for this option happens in the login callback.
            tv.setOnClickListener(v -> mLoginAction = LoginHelper.runAfterLogin(getContext(),
                    loginResult -> handleVoteClick(option)));
        }
        return tv;
    }

    /**
     * Light frame with the share filled from the left.
     */
    private Drawable createBar(int percent, int color) {
        ColorDrawable frame = new ColorDrawable(0x0D000000);
        ClipDrawable fill = new ClipDrawable(new ColorDrawable(color), Gravity.START, ClipDrawable.HORIZONTAL);
        // ClipDrawable levels run from 0 to 10000, so percent * 100 maps 0..100% onto that range.
        // For example, 23% becomes level 2300 and fills the left 23% of the row.
        fill.setLevel(percent * 100);
        return new LayerDrawable(new Drawable[]{frame, fill});
    }

    private void handleVoteClick(VoteInfo.OptionInfo optionInfo) {
        // Stops a missing vote, an already cast vote, or a vote still in flight, since a tap can
        // fire again before the answer arrives.
        if (mVoteInfo == null || mVoteInfo.isVoted() || mVoting) {
            return;
        }
        mVoting = true;
        // The haptic tap and the vote_cast stat are issued before the request is sent, so both
        // happen even when the vote later fails.
        VibratorManager.getInstance().vibrate(50L, 80);
        StatUtil.event(mPageName, "vote_cast")
                .put("post_id", mVoteInfo.id)
                .put("type", 11)
                .report();

        mModel.vote(mVoteInfo.id, optionInfo.optionId)
                .subscribe((Consumer<VoteInfo>) voteInfo -> {
                    // Cleared first on both paths, so the next tap is accepted again whatever the
                    // callbacks below do.
                    mVoting = false;
                    // a late answer for a vote no longer shown only updates the others
                    if (mVoteInfo != null && mVoteInfo.id == voteInfo.id) {
                        setData(voteInfo);
                        if (mOnVoteResultListener != null) {
                            mOnVoteResultListener.onSuccess(voteInfo);
                        }
                    }
                    EventBus.getDefault().post(new VoteUpdateEvent(voteInfo.id, voteInfo));
                }, throwable -> {
                    mVoting = false;
                    // On failure the rows stay unvoted and tappable, so the user can try again
                    // after the toast.
                    AppLogger.error(Log.getStackTraceString(throwable));
                    ToastUtils.showShort("投票失败");
                    if (mOnVoteResultListener != null) {
                        mOnVoteResultListener.onFailure();
                    }
                });
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // a vote held for login goes out when the view shows again
        if (visibility == View.VISIBLE && mLoginAction != null) {
            // Take the action and clear the field before running it, so a visibility change raised
            // while it runs finds nothing left to repeat.
            Action action = mLoginAction;
            mLoginAction = null;
            action.run();
        }
    }

    private int dp(float value) {
        // Converts dp to whole pixels by truncation. For example, 16 dp at density 2.625 is 42 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
