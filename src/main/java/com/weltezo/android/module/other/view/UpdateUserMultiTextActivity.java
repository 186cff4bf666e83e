/*
 * Edits the user's description in a multi-line field, built on the shared single-text editing
 * screen through its initView and initData hooks. initData sets the starting text from the session
 * user and caps it at 50 characters. initView adds a live character counter, forwards text changes
 * to the view model, and gives the view model the limit.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.module.other.viewmodel.UpdateDescViewModel;
import com.weltezo.android.util.StringUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;

public class UpdateUserMultiTextActivity extends UpdateUserTextActivity<UpdateDescViewModel> {

    /**
     * Shows the typed length against maxLength, for example "12/50".
     */
    private TextView mTvCharCountLimit;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_update_user_multi_text;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Focus goes to the input once the base setup in super.onCreate has finished.
        inputEditRequestFocus();
    }

    @Override
    protected void initView() {
        super.initView();

        mTvCharCountLimit = findViewById(R.id.tv_desc_char_count);
        mEtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts chars in the current text, so typing "hello" with maxLength 50 shows
                // "5/50". The counter changes only after an edit.
                String descCountLimit = String.format("%d/%d", s.toString().length(), maxLength);
                mTvCharCountLimit.setText(descCountLimit);
            }
        });

        // Each text change is also sent to the view model as the input-changed event.
        vm().bindViewEvent("view_event_input_changed", mEtInput, ViewEvents.TEXT_CHANGED);
        // The view model gets maxLength as its value when initView runs.
        vm().bind("key_max_count", maxLength);
    }

    @Override
    protected void initData() {
        super.initData();
        // 初始化显示的文本
        User user = UserSession.getInstance().getUser();
        // Starts from the session user's description, or an empty string when there is no user or
        // no description.
        mInitialText = StringUtils.nullToEmpty(user == null ? "" : user.desc);
        // The description limit used by both the counter and the view model binding.
        maxLength = 50;
    }
}
