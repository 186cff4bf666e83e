package com.draratro.android.player.global;

import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.player.IPlayable;

/**
 * The list the global player goes through after the current item.
 */
public interface IPlayList {
    /**
     * null when index is out of the list
     */
    AudioDetailPlayable get(int index);

    int indexOf(IPlayable playable);

    boolean isEmpty();

    /**
     * The player moves from curIndex to the previous / next item.
     */
    void onSwitchToPrev(int curIndex);

    void onSwitchToNext(int curIndex);
}
