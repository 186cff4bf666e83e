/*
 * Lets the user edit the poster's text through a PosterEditViewModel obtained with the activity as
 * its scope. When the page is shown, it loads the view model's current text into the EditText,
 * attaches a watcher that sends each edit to a live preview, and opens the keyboard. When the page
 * is hidden, it detaches the watcher and clears the field. The confirm button calls the hide
 * callback, closes the keyboard, and commits the text only when it differs from the stored text.
 */
package com.gallavik.pin.module.text;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.evroza.android.poster.model.EmotionEditableText;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.utils.TextWatcherAdapter;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;

import java.util.Collections;

public class TextInputFragment extends WeltezoBaseFragment<PosterEditViewModel> {

    private EditText mEditText;
    private ImageView mIvConfirm;
    private View mInputContainer;

    private IHideFragment mIHideFragment;

    private TextWatcherAdapter mTextWatcher;

    @Override
    protected PosterEditViewModel createViewModel() {
        return VmProviders.of(getActivity()).get(PosterEditViewModel.class);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_text_input;
    }

    @Override
    public void onPageShow() {
        super.onPageShow();

        final String text = String.valueOf(vm().getText());
        mEditText.setText(text);
        // Puts the cursor after the last character of the loaded text.
        mEditText.setSelection(text.length());

        // On the first show the watcher is not attached yet, so the setText above does not trigger
        // a preview update. onPageHide nulls the field, so the next show attaches a fresh watcher.
        if (null == mTextWatcher) {
            mTextWatcher = new TextWatcherAdapter() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    super.beforeTextChanged(charSequence, start, count, after);
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    super.onTextChanged(charSequence, start, before, count);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    super.afterTextChanged(editable);

                    // Every keystroke sends the plain text with an empty emotion-text list to the
                    // preview only. The stored text changes only when the confirm button is
                    // pressed.
                    vm().updateTextPreview(new EmotionEditableText(editable.toString(), Collections.emptyList()));
                }
            };
            mEditText.addTextChangedListener(mTextWatcher);
        }
        KeyboardUtils.showKeyboard(mEditText, getContext());
    }

    @Override
    public void onPageHide() {
        super.onPageHide();

        if (null != mTextWatcher) {
            // The watcher is removed before the field is cleared, so clearing it does not push an
            // empty preview.
            mEditText.removeTextChangedListener(mTextWatcher);
            mTextWatcher = null;
            mEditText.setText("");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views are used by onPageShow, onPageHide and the confirm listener, so those must
        // run after this method.
        mEditText = view.findViewById(R.id.et_text_input);
        mIvConfirm = view.findViewById(R.id.iv_confirm);
        mInputContainer = view.findViewById(R.id.input_container);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final TextInputFragment that = this;
        ViewUtils.setThrottledClickListener(mIvConfirm, view -> {
            // The hide callback is optional and runs before the keyboard closes and before the
            // text is committed.
            if (null != that.mIHideFragment) {
                that.mIHideFragment.onHideFragment(that);
            }

            KeyboardUtils.hideKeyboard(that.mEditText);
            // Comparing against the stored text skips the update when the user confirms without
            // changing anything.
            if (!that.mEditText.getText().toString().equals(String.valueOf(that.vm().getText().getText()))) {
                that.vm().updateText(new EmotionEditableText(that.mEditText.getText().toString(), Collections.emptyList()));
            }
        });
    }

    public void setIHideFragment(IHideFragment IHideFragment) {
        mIHideFragment = IHideFragment;
    }

    public interface IHideFragment {
        void onHideFragment(Fragment fragment);
    }
}
