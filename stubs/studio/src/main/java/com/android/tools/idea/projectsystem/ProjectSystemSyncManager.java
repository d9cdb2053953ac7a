// Stand-in for the IDE's com.android.tools.idea.projectsystem.ProjectSystemSyncManager: a project system's sync.
package com.android.tools.idea.projectsystem;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Declares the sync request, status queries and end-of-sync listener; only SUCCESS counts as
 * successful here.
 */
public interface ProjectSystemSyncManager {
  enum SyncReason { PROJECT_LOADED, PROJECT_MODIFIED, USER_REQUEST, AGENT_REQUESTED }

  enum SyncResult {
    SUCCESS, FAILURE, SKIPPED, CANCELLED, UNKNOWN, PARTIAL_SUCCESS, SKIPPED_OUT_OF_DATE, SKIPPED_DUE_TO_AUTO_SYNC_DISABLED;

    public boolean isSuccessful() {
      return this == SUCCESS;
    }
  }

  /** Told of each sync's end (topic ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC). */
  @FunctionalInterface
  interface SyncResultListener {
    void syncEnded(SyncResult result);
  }

  ListenableFuture<SyncResult> requestSyncProject(SyncReason reason);

  boolean isSyncInProgress();

  boolean isSyncNeeded();

  SyncResult getLastSyncResult();
}
