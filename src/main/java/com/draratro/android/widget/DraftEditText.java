/*
 * EditText that persists its content as a draft keyed by name and id through an
 * EditDraft.DraftEngine. setDraftContext sets the key and an optional serializer, and loads the
 * stored draft only when the field is empty, so typed text is not overwritten. saveDraft
 * serializes the text and saves it, or deletes the draft when the result is empty. loadDraft
 * reverses this with parse and optional emoji rendering.
 */
package com.draratro.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.weltezo.android.util.EmojiUtils;
import com.draratro.android.article.pojo.EditDraft;
import com.gallavik.pin.R;

import io.reactivex.functions.Consumer;

public class DraftEditText extends AppCompatEditText {

    /**
     * Means no draft key is set. Load, save and delete all return early while mDraftId holds this
     * value, or while the name is empty or the engine is null.
     */
    private static final long INVALID_DRAFT_ID = -1;
    private    String                             mDraftName;
    private    long                               mDraftId         = INVALID_DRAFT_ID;
    private    EditDraft.DraftEngine              mDraftEngine     = EditDraft.DEFAULT_DRAFT_ENGINE;
    private    EditDraft.DraftSerializer          mDraftSerializer;
    private    boolean                            mEnableEmoji     = true;


    public DraftEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DraftEditText(Context context) {
        this(context, null);
    }

    public DraftEditText(Context context, AttributeSet attrs) {
        // Passes editTextStyle as the default style attribute.
        this(context, attrs, R.attr.editTextStyle);
    }

    /**
     * Only affects later loadDraft calls; text already shown is not rebuilt.
     */
    public void setEnableEmoji(boolean enable) {
        if (mEnableEmoji != enable) {
            mEnableEmoji = enable;
        }
    }

    public void setDraftEngine(EditDraft.DraftEngine draftEngine) {
        mDraftEngine = draftEngine;
    }

    public void setDraftContext(String draftName, long draftId, EditDraft.DraftSerializer serializer) {
        mDraftName = draftName;
        mDraftId = draftId;
        mDraftSerializer = serializer;
        try {
            if (TextUtils.isEmpty(getText().toString())) {
                loadDraft();
            }
        } catch (Throwable e) {

        }
    }

    @SuppressLint("CheckResult")
    public void loadDraft() {
        if (mDraftEngine == null || TextUtils.isEmpty(mDraftName) || mDraftId == INVALID_DRAFT_ID) {
            return;
        }
        DraftEditText editText = DraftEditText.this;
        // The stored content arrives through the engine's observable; errors are only printed.
        mDraftEngine.loadDraft(mDraftName, mDraftId).subscribe(new Consumer<String>() {
            @Override
            public void accept(String content) throws Exception {
                // An empty stored draft leaves the current text untouched.
                if (!TextUtils.isEmpty(content)) {
                    if (editText.mDraftSerializer != null) {
                        content = editText.mDraftSerializer.parse(content);
                    }
                    editText.setText(editText.mEnableEmoji
                            ? EmojiUtils.buildEmojiText(editText.getContext(), content, (int) editText.getTextSize())
                            : content);
                    // Puts the cursor after the loaded content.
                    editText.setSelection(content.length());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    public void saveDraft() {
        if (mDraftEngine == null || TextUtils.isEmpty(mDraftName) || mDraftId == INVALID_DRAFT_ID) {
            return;
        }
        String content = getText().toString();
        if (mDraftSerializer != null) {
            content = mDraftSerializer.serialize(content);
        }
        // Checked after serializing, so a serializer that returns an empty string also causes the
        // draft to be deleted.
        if (TextUtils.isEmpty(content)) {
            mDraftEngine.deleteDraftAsync(mDraftName, mDraftId);
        } else {
            mDraftEngine.saveDraftAsync(mDraftName, mDraftId, content);
        }
    }

    public void deleteDraft() {
        if (mDraftEngine == null || TextUtils.isEmpty(mDraftName) || mDraftId == INVALID_DRAFT_ID) {
            return;
        }
        mDraftEngine.deleteDraftAsync(mDraftName, mDraftId);
    }
}
