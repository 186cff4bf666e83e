package com.draratro.android.utils;

import android.text.Editable;
import android.text.TextWatcher;

import com.draratro.android.log.AppLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The {@link TextWatcherAdapter} Class that implements the TextWatcher listens for changes
 * in the text entered and emits.
 * it will distinguish among three different types of operations :
 *
 * Remove : when no new characters have been inserted (count is zero).
 * The changed text is the range that was removed at the start position.
 *
 * Add : when new characters have been added to the text without
 * replacing any (before is zero).
 *
 * Replace :  is for the case that replacement had occurred,
 * so the range of text from the start to start + before has been replaced
 * by count new characters. Therefore, the range of changed text
 * is from start to start + count.
 */
public abstract class TextWatcherAdapter implements TextWatcher {
    private CharSequence changedText;
    private CharSequence previousText;

    private int previousLength;
    private String operation;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousText = s;
        previousLength = s.length();
        changedText = previousText.subSequence(start, start + count);
        AppLogger.d("s = " + s + ",start = " + start + ",count = " + count + ",after = " + after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        AppLogger.d("s = " + s + ",start = " + start + ",before = " + before + ",count = " + count);
        if (count == 0) {
            operation = Operation.REMOVE;
        } else if (before == 0) {
            operation = Operation.ADD;
            changedText = s.subSequence(start, start + count);
        } else {
            operation = Operation.REPLACE;
            changedText = s.subSequence(start, start + count);
        }

        AppLogger.d("mOperation = " + operation
            + ",s = " + s + ","
            + "changedCharSequence = " + changedText + ","
            + "start = " + start);

        onTextOperation(operation, s, changedText, start);

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * notify a listener of any  (add, remove, replace) occurred in the changed text
     *
     * @param operation                add, remove, replace
     * @param currentCharacterSequence current Character Sequence
     * @param changedCharSequence      the characters that were changed
     * @param startPoint               start position of the change
     */
    protected void onTextOperation(String operation,
                                   CharSequence currentCharacterSequence,
                                   CharSequence changedCharSequence,
                                   int startPoint) {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Operation {
        String ADD = "add";
        String REMOVE = "remove";
        String REPLACE = "replace";
    }
}
