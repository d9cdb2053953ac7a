package com.android.tools.asfp.projectSystem.preview

import com.intellij.openapi.fileEditor.FileDocumentManager
import kotlinx.coroutines.CoroutineScope

/**
 * Saves every open document, not only preview files, so the build reads the edited text.
 */
internal suspend fun CoroutineScope.savePreviewDocuments() {
  // Save all open documents before the preview build.
  FileDocumentManager.getInstance().saveAllDocuments()
}
