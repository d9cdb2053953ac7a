package org.melrator.ide.api

import org.melrator.ide.api.model.schema.SyncInfo

/** Receives the result and the messages of [ProjectModel.export]. */
interface ExportOutputListener {
  /** [checksOutput] is true when the sync info is final, not a partial one sent ahead. */
  fun onSyncInfoReady(syncInfo: SyncInfo, checksOutput: Boolean)

  fun onNewMessage(message: String) {}

  fun onNewErrorMessage(message: String) {}
}
