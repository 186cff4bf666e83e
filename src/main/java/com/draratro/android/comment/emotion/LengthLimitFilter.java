/*
 * Limits an input field to maxLength display units as counted by EmojiUtils, trimming input that
 * only partly fits and showing a toast when the field is already full.
 */
package com.draratro.android.comment.emotion;

import android.text.InputFilter;
import android.text.Spanned;

import com.weltezo.android.util.ToastUtils;
import com.draratro.android.utils.EmojiUtils;

public class LengthLimitFilter implements InputFilter {
    private final int maxLength;

    public LengthLimitFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        // Counts only text outside the replaced range dstart..dend, so a selection being replaced
        // frees its length.
        int rest = maxLength - EmojiUtils.countDisplayLength(
                dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString());

        if (rest <= 0 && start < end) {
            ToastUtils.showShort("超过字数限制啦");
            return "";
        }
        if (start == end || rest >= EmojiUtils.countDisplayLength(source.toString())) {
            return null;
        }
        // Keeps rest chars of source: with start 0 and rest 2, s is 2, and if char 1 is a high
        // surrogate s drops to 1 so half a pair is never kept.
        int s = start + rest;
        char c = source.charAt(s - 1);
        // 避免截断代理对
        if (Character.isHighSurrogate(c)) {
            if (--s == start) {
                return "";
            }
        }
        return source.subSequence(start, s);
    }
}
