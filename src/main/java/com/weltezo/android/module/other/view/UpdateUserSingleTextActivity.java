/*
 * Nickname editor screen built on the shared text-editing activity. initData fixes the limits (10
 * characters, one line), the hint and the starting text taken from the session user, and initView
 * then applies them and adds a live character counter and a clear button. The base onCreate calls
 * initData before initView, so these fields are set by the time the views read them. This onCreate
 * only adds a keyboard request after that, and the save request itself runs in
 * UpdateNicknameViewModel.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.module.other.viewmodel.UpdateNicknameViewModel;
import com.weltezo.android.util.ToastUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 专注修改用户单一文本数据
 */
public class UpdateUserSingleTextActivity extends UpdateUserTextActivity<UpdateNicknameViewModel>
        implements View.OnClickListener {

    /**
     * Source-only constant holder for the kinds of edit; UPDATE_NICKNAME is the one declared, and
     * nothing in this class reads it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int UPDATE_NICKNAME = 1;
    }

    private TextView mTvCharCountLimit;
    @StringRes
    private int mHint;
    /**
     * Line cap for the input, set to 1 in initData.
     */
    private int maxLines;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so mEtInput has already been found by initView and bound to
        // the view model before the keyboard is asked for.
        inputEditRequestFocus();
    }

    @Override
    protected void initView() {
        super.initView();
        mTvCharCountLimit = findViewById(R.id.tv_nickname_char_count);

        // mHint and maxLines were filled by initData, which the base onCreate runs before
        // initView.
        mEtInput.setHint(mHint);
        mEtInput.setMaxLines(maxLines);
        mEtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counter shows current length over the cap, e.g. typing "abc" with maxLength 10
                // gives "3/10"; the LengthFilter set in the base keeps the first number from
                // passing the second.
                String format = String.format("%d/%d", s.toString().length(), maxLength);
                mTvCharCountLimit.setText(format);
            }
        });
        findViewById(R.id.iv_clear).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Read by the base initView for the LengthFilter and by the counter in initView.
        maxLength = 10;
        maxLines = 1;
        mHint = R.string.hint_update_nickname;

        // Starting text is the session user's nickname; with no user or a null nickname it falls
        // back to "" below, so the base bind and length check get a non-null string.
        User user = UserSession.getInstance().getUser();
        if (null != user) {
            mInitialText = user.nickName;
        }

        if (mInitialText == null) {
            mInitialText = "";
        }
    }

    @Override
    protected void bindVmEventHandler() {
        super.bindVmEventHandler();
        vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) ToastUtils::showShort);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_update_user_single_text;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                // Clearing through setText fires afterTextChanged, so the counter drops to "0/10".
                mEtInput.setText("");
                break;
        }
    }
}
