package com.draratro.android.pojo;

import java.util.List;

/**
 * Resource config snapshot from reqResourceConfigs: the snapshot id and its entries.
 */
public class ResConfigResponse {
    public String snapshotId;
    public List<BasicResConfig> configs;
}
