/*
 * Holds the whole emoji list from EmojiUtils under DATA_EMOJI_LIST, set once when the view model
 * is built, so that views bound to that key can show it.
 */
package com.draratro.android.edit.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.draratro.android.utils.EmojiUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;

public class EmojiViewModel extends BaseViewModel {
    public EmojiViewModel(@NonNull Application application) {
        super(application);
        setBindingValue(DATA_EMOJI_LIST, EmojiUtils.getAllEmojis());
    }

    public static final String DATA_EMOJI_LIST = "emoji_list";

    private String getEmojiStringByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }
}
