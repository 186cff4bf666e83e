/*
 * Loads the full emoji list once, in the constructor, and publishes it under DATA_EMOJI_LIST for
 * the fragment's grid binding.
 */
package com.draratro.android.comment.emotion;

import android.app.Application;

import com.draratro.android.utils.EmojiUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.List;

public class EmojiListViewModel extends BaseViewModel {
  public static final String DATA_EMOJI_LIST = "emoji_list";

  public EmojiListViewModel(Application application) {
    super(application);
    List<EmojiUtils.EmojiEntry> emojiEntries = EmojiUtils.getAllEmojis();
    setBindingValue(DATA_EMOJI_LIST, emojiEntries);
  }
}
