package com.draratro.android.player.global;

import com.draratro.android.player.IPlayable;

/**
 * What the global player is playing, handed to the controller by the page that starts it.
 */
public class PlayerEventArgs {
    public final IPlayable playable;

    public PlayerEventArgs(IPlayable playable) {
        this.playable = playable;
    }

    public IPlayable getPlayable() {
        return playable;
    }
}
