/*
 * Inserts an XML code chunk as a new Android resource file. The chunk text goes to the plugin
 * services, which create the file, and the matching PSI file is then looked up and wrapped in a
 * smart pointer. Null is returned when the services, the created file or its PSI file are missing.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

class XmlResourceInsertionProcessor : DefaultAndroidInsertionProcessor() {
  override val language: MimeType = MimeType.XML

  override suspend fun insertCodeBlockIntoNewFile(
    block: SmlConversation.CodeChunk,
    openFileInEditor: Boolean, // ignored for now
    project: Project,
    parentAction: ChunkAction
  ): CodeInsertionProcessor.InsertResult<out PsiFile>? {
    // Without current plugin services, no file is created and null is returned.
    val services = AndroidPluginServices.current() ?: return null
    val pointer = services.addResourceFile(project, block.text, false)?.let { resourceFile ->
      readAction {
        PsiManager.getInstance(project).findFile(resourceFile)?.let {
          CodeInsertionUtils.createSmartPointer(it)
        }
      }
    }
    // The result holds exactly one pointer, to the new resource file.
    return pointer?.let { CodeInsertionProcessor.InsertResult(listOf(it)) }
  }
}
