package com.draratro.android.slidelist;

/**
 * EventBus event: the detail pager of the list model cached under {@code name} moved forward to
 * {@code position}.
 */
public class PageSelectEvent {
    public final String name;
    public final int position;

    public PageSelectEvent(String name, int position) {
        this.name = name;
        this.position = position;
    }

    @Override
    public String toString() {
        return "PageSelectEvent{name='" + name + "', position=" + position + '}';
    }
}
