package com.au.play;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A command for the player, built as a chain and posted on EventBus by {@link #send()}:
 * <pre>PlayCommand.of(tag).play(id, url, true).autoStart(true).send();</pre>
 * The steps run in the order they were chained. Answers come back as {@link PlayResponse}s
 * carrying the same tag.
 */
public class PlayCommand {

    static final int LOAD = 1;
    static final int PLAY = 2;
    static final int PAUSE = 3;
    static final int SEEK = 4;
    static final int STOP = 5;
    static final int RELEASE = 6;

    static final class Step {
        final int type;
        final String playId;
        final String url;
        final long position;

        Step(int type, String playId, String url, long position) {
            this.type = type;
            this.playId = playId;
            this.url = url;
            this.position = position;
        }
    }

    final String tag;
    private final List<Step> mSteps = new ArrayList<>();
    boolean autoStart = true;

    private PlayCommand(String tag) {
        this.tag = tag;
    }

    public static PlayCommand of(String tag) {
        return new PlayCommand(tag);
    }

    /**
     * Loads url and, unless autoStart(false), starts it when ready. Takes the player from any
     * other tag.
     */
    public PlayCommand load(Object playId, String url) {
        mSteps.add(new Step(LOAD, String.valueOf(playId), url, 0));
        return this;
    }

    /**
     * Plays url: the loaded source continues where it stands (from the start if it had ended),
     * another source is loaded first; resume (the caller continuing a paused item) changes nothing.
     */
    public PlayCommand play(Object playId, String url, boolean resume) {
        mSteps.add(new Step(PLAY, String.valueOf(playId), url, 0));
        return this;
    }

    /**
     * Whether a source loaded by this command starts playing once ready (default true).
     */
    public PlayCommand autoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public PlayCommand pause() {
        mSteps.add(new Step(PAUSE, null, null, 0));
        return this;
    }

    public PlayCommand seek(long ms) {
        mSteps.add(new Step(SEEK, null, null, ms));
        return this;
    }

    public PlayCommand stop() {
        mSteps.add(new Step(STOP, null, null, 0));
        return this;
    }

    /**
     * Stops and unloads the source; the player then belongs to nobody.
     */
    public PlayCommand release() {
        mSteps.add(new Step(RELEASE, null, null, 0));
        return this;
    }

    List<Step> steps() {
        return Collections.unmodifiableList(mSteps);
    }

    /**
     * @return false when no player listens (PlayerManager not initialised), true once posted
     */
    public boolean send() {
        EventBus bus = EventBus.getDefault();
        if (!bus.hasSubscriberForEvent(PlayCommand.class)) {
            return false;
        }
        bus.post(this);
        return true;
    }
}
