/*
 * Converts agent and upgrade data into forms for the tool and the UI. asFileChange diffs a changed
 * file's recorded original text against its current document and returns null when either text is
 * unavailable. asUiGroup copies each library's versions, artifact and BOM flag in order.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.bot.agents.tools.AgentChanges
import com.android.studio.ml.bot.agents.tools.dependency.UpgradedLibraryGroupInfo
import com.android.studio.ml.bot.agents.tools.dependency.UpgradedLibraryInfo
import com.google.aiplugin.agents.tools.FileChange
import com.google.aiplugin.agents.tools.getDiff
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager

internal fun AgentChanges.ChangedFile.asFileChange(): FileChange? {
  // A changed file with no recorded original text produces no change.
  val originalText = original ?: return null

  // Read the current content of the file from the IDE.
  val currentText = runReadAction {
    // Document access needs a read action; the result is null when the file has no document.
    FileDocumentManager.getInstance().getDocument(file)?.text
  } ?: return null

  // The diff runs from the original text to the current text.
  return FileChange(file, getDiff(originalText, currentText), isBlock = false)
}

/**
 * Libraries keep their order, one UI entry per library.
 */
internal fun asUiGroup(libraryGroupData: UpgradedLibraryGroup): UpgradedLibraryGroupInfo {
  return UpgradedLibraryGroupInfo(
    libraryGroupData.libraries.map { UpgradedLibraryInfo(it.fromVersion, it.toVersion, it.artifact, it.isBom) }
  )
}

/** [asUiGroup] of this group, in the form the refactoring tool calls it. */
@JvmName("asUiGroupOf")
internal fun UpgradedLibraryGroup.asUiGroup(): UpgradedLibraryGroupInfo = asUiGroup(this)
