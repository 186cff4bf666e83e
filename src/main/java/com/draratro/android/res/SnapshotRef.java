/*
 * Mutable holder for a single resource snapshot ID string.
 */
package com.draratro.android.res;

public class SnapshotRef {

  public String snapshotId;

}
