package com.draratro.android.res;

import com.draratro.android.pojo.BasicResConfig;
import com.draratro.android.pojo.ResConfigResponse;

/**
 * Finishes a batch once the last pending updater reports. The snapshot id is saved only if no
 * updater in the batch failed.
 */
class ResManager$1 implements ResManager.ResConfigUpdateListener {

  ResConfigResponse response;
  ResManager manager;

  @Override
  public void onSuccess(ResManager.ResConfigUpdater updater,
      BasicResConfig config) {
    manager.pendingUpdaters.remove(updater);
    if (manager.pendingUpdaters.isEmpty()) {
      if (manager.updateSucceeded) {
        manager.resetFailures();
        manager.saveSnapshotId(response.snapshotId);
      } else {
        manager.recordFailure();
      }

      manager.unlockProcessing();
    }
  }

  @Override
  public void onFailed(ResManager.ResConfigUpdater updater,
      BasicResConfig config) {
    manager.pendingUpdaters.remove(updater);
    manager.updateSucceeded = false;

    if (manager.pendingUpdaters.isEmpty()) {
      manager.recordFailure();
      manager.unlockProcessing();
    }
  }
}
