package com.draratro.android.stat;

/**
 * An item whose exposure and clicks are counted by its id.
 */
public interface IStatItem {
    long id();
}
