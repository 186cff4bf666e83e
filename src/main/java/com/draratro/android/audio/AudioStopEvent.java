package com.draratro.android.audio;

/**
 * Posted when a content list stops the audio it was playing.
 */
public class AudioStopEvent {
}
