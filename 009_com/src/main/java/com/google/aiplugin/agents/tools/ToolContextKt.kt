@file:JvmName("ToolContextKt")

package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiff
import com.intellij.openapi.vfs.VirtualFile

/**
 * Merges each file's edits into one diff, from the first change's before to the last one's after,
 * so list order must match edit order.
 */
fun getTotalChangesPerFile(changes: List<FileChange>): Map<VirtualFile, FileChange> =
  changes
    .groupBy { it.file }
    .map { (file, fileChanges) ->
      val originalContents = fileChanges.first().diff.before
      val newContents = fileChanges.last().diff.after
      val diff = getDiff(originalContents, newContents)
      val isNewFile = fileChanges.any { it.isNewFile }
      val wasAutoAccepted = fileChanges.any { it.wasAutoAccepted }
      file to FileChange(file, diff, isNewFile, wasAutoAccepted)
    }
    .toMap()
