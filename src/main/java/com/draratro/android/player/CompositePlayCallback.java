package com.draratro.android.player;

import androidx.annotation.Nullable;

import com.au.play.PlayInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every playback event to all added callbacks, in the order they were added.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class CompositePlayCallback implements PlayModel.Callback<IPlayable> {
    private final List<PlayModel.Callback> mCallbacks = new CopyOnWriteArrayList<>();

    public <T extends IPlayable> void add(PlayModel.Callback<T> callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public <T extends IPlayable> void remove(PlayModel.Callback<T> callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void onPlay(IPlayable t) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onPlay(t);
        }
    }

    @Override
    public void onPause(IPlayable t) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onPause(t);
        }
    }

    @Override
    public void onStop(IPlayable t) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onStop(t);
        }
    }

    @Override
    public void onProgress(IPlayable t) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onProgress(t);
        }
    }

    @Override
    public void onLoadStart(IPlayable t) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onLoadStart(t);
        }
    }

    @Override
    public void onLoadEnd(IPlayable t) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onLoadEnd(t);
        }
    }

    @Override
    public void onPlayEnd(IPlayable t) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onPlayEnd(t);
        }
    }

    @Override
    public void onLoadError(IPlayable t) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onLoadError(t);
        }
    }

    @Override
    public void onQueryInfo(PlayInfo info) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onQueryInfo(info);
        }
    }

    @Override
    public void onKicked(@Nullable IPlayable t) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onKicked(t);
        }
    }

    @Override
    public void onAudioSessionId(int id) {
        for (PlayModel.Callback c : mCallbacks) {
            c.onAudioSessionId(id);
        }
    }
}
