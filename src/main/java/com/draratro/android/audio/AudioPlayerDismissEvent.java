package com.draratro.android.audio;

/**
 * Posted when the audio of a page that is going away (deleted or banned) is stopped.
 */
public class AudioPlayerDismissEvent {
}
