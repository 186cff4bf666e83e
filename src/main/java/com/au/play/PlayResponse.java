package com.au.play;

/**
 * An answer of the player, posted on EventBus to every subscriber; {@link #tag} says whose
 * command it answers. What {@link #value} holds depends on {@link #code}.
 */
public class PlayResponse {
    /** paused by the owner's command; value = position (ms) */
    public static final int PAUSE = 1;
    /** stopped by the owner's command */
    public static final int STOP = 2;
    /** another tag took the player; value = position (ms) this tag had reached */
    public static final int KICKED = 50;
    /** value = duration of the loaded source (ms) */
    public static final int DURATION = 51;
    /** played to the end */
    public static final int COMPLETE = 52;
    /** value 1 = loading started, 0 = loading ended */
    public static final int LOADING_STATE = 53;
    /** playback (re)started */
    public static final int RESUME = 54;
    /** value = position (ms), about twice a second while playing */
    public static final int PROGRESS = 55;
    /** the source could not be loaded or played */
    public static final int LOAD_ERROR = 57;
    /** value = audio session id */
    public static final int AUDIO_SESSION_ID = 58;
    /** the position jumped back to value (0: start of the source) */
    public static final int POSITION_RESET = 60;

    public String tag;
    public int code;
    public long value;
    /** state of the player when the response was made */
    public PlayInfo info;

    public PlayResponse() {
    }

    public PlayResponse(String tag, int code, long value, PlayInfo info) {
        this.tag = tag;
        this.code = code;
        this.value = value;
        this.info = info;
    }

    @Override
    public String toString() {
        return "PlayResponse{tag=" + tag + ", code=" + code + ", value=" + value + "}";
    }
}
