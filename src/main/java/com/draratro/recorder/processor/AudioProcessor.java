package com.draratro.recorder.processor;

/**
 * One step of the recorder's PCM chain. The recorder starts it before the first buffer (again for
 * every new file segment), hands it each recorded buffer, asks after each buffer whether recording
 * must stop, and releases it at the end.
 */
public abstract class AudioProcessor {

    /**
     * fromNewFileSegment is true when recording goes on into a new file segment.
     */
    public void start(boolean fromNewFileSegment) throws Exception {
    }

    /**
     * Only the first validLength bytes of data are recorded audio. By default the audio passes
     * unchanged.
     */
    public void process(byte[] data, int validLength) throws Exception {
    }

    /**
     * True stops the recording. By default a processor never asks for it.
     */
    public boolean needExit() {
        return false;
    }

    public void release() {
    }
}
