/*
 * Event carrying an int type, a target id and an optional extra id, where an extraId of -1 means
 * no extra id was given.
 */
package com.draratro.android.event;

public class IdentifiedEvent {

    public int type;
    public long targetId;
    public long extraId = -1;

    public IdentifiedEvent(int type, long targetId) {
        this.type = type;
        this.targetId = targetId;
    }

    public IdentifiedEvent(int type, long targetId, long extraId) {
        this(type, targetId);
        this.extraId = extraId;
    }

    public boolean hasExtraId() {
        return extraId != -1;
    }
}
