package com.google.aiplugin.agents.tools

import com.intellij.openapi.vfs.VirtualFile

/**
 * Given a list of successive [FileChange]s, flattens them into per-file change sets, represented as a map
 * from [VirtualFile]s to [FileChange]s.
 */
fun getTotalChangesPerFile(changes: List<FileChange>): Map<VirtualFile, FileChange> =
  changes.groupBy { it.file }
    .mapValues { (file, changes) ->
      val originalContents = changes.first().diff.before
      // Input must be in order: A→B then B→C collapses to one A→C diff.
      val newContents = changes.last().diff.after
      val diff = getDiff(originalContents, newContents)
      // New if any change created the file.
      val isNewFile = changes.any { it.isNewFile }
      FileChange(file, diff, isNewFile)
    }
