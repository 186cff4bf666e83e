/*
 * Runs each recorded audio buffer through an NS instance in place, built with the stored mode (3
 * by default), 16000 Hz and one channel. start must run before process, because the NS object is
 * only created there; release frees it.
 */
package com.draratro.android.recorder;

import android.util.Log;

import com.weltezo.android.thirdpart.webrtc.NS;
import com.draratro.recorder.processor.AudioProcessor;

public class NsProcessor extends AudioProcessor {
    private int mode;
    private NS ns;

    public NsProcessor() {
        this(3);
    }

    public NsProcessor(int mode) {
        this.mode = mode;
    }

    @Override
    public void start(boolean fromNewFileSegment) throws Exception {
        super.start(fromNewFileSegment);
        Log.d("NsProcessor", "start");
        initNs(16000, 16, 1);
    }

    @Override
    public void process(byte[] data, int validLength) throws Exception {
        ns.process(data);
    }

    private void initNs(int sampleRate, int bit, int channel) {
        // Created only once, so later start calls, such as one for a new file segment, reuse the
        // same instance.
        if (ns == null) {
            ns = new NS(mode, sampleRate, channel);
        }
    }

    @Override
    public void release() {
        Log.d("NsProcessor", "release");
        if (ns != null) {
            ns.release();
        }
    }
}
