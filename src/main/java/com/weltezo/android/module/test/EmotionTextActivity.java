/*
 * A live test of emotion-word matching. After every edit, the whole input string is passed to the
 * EmotionTextManager singleton's getGroups. The result view then lists each matched group's text
 * with the number of its emotion texts, one group per line. When nothing matches, it shows a fixed
 * message instead.
 */
package com.weltezo.android.module.test;

import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.utils.TextWatcherAdapter;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.module.text.emotion.EmotionTextGroup;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;

import java.util.Collection;
import java.util.List;

public class EmotionTextActivity extends WeltezoBaseActivity {
    public static final int MAX_EXTRA_WORD_COUNT = 2;


    private EditText mEtInput;
    private TextView mTvResult;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_emotion_text;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getHeaderView().setTitle("情绪字匹配");
        getHeaderView().setBackClickListener(view -> finish());

        mEtInput = findViewById(R.id.et_text);
        mTvResult = findViewById(R.id.tv_result);

        mEtInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);

                // The whole text is matched again on every change, not only the changed part, so
                // the work grows with the length of the input.
                List<EmotionTextGroup> emotionTextGroups = EmotionTextManager.getInstance().getGroups(editable.toString());
                // A null or empty result replaces any earlier output with the fixed no-match
                // message and returns early.
                if (CollectionUtil.isEmpty((Collection<?>) emotionTextGroups)) {
                    mTvResult.setText("没有匹配中任何情绪字");
                    return;
                }

                // For example, a group whose text is "A" and whose emotionTexts holds 2 entries
                // adds the line "A 有 2 组情绪字" plus a newline.
                StringBuilder sb = new StringBuilder();
                for (EmotionTextGroup et : emotionTextGroups) {
                    sb.append(et.text).append(" 有 ").append(et.emotionTexts.size()).append(" 组情绪字").append("\n");
                }

                mTvResult.setText(sb.toString());
            }

            @Override
            protected void onTextOperation(String operationType, CharSequence chars, CharSequence changedChars, int startPos) {

            }
        });
    }
}
