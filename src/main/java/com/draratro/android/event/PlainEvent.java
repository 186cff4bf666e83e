package com.draratro.android.event;

/**
 * <p>无参Event
 */
public class PlainEvent {
}
