/*
 * Event holding a type, a sequence number and a status code, all set once in the constructor.
 */
package com.draratro.android.event;

public class StatusEvent {
    public int type;
    public long sequence;
    public int status;

    public StatusEvent(int type, long seq, int status) {
        this.type = type;
        this.sequence = seq;
        this.status = status;

    }
}
