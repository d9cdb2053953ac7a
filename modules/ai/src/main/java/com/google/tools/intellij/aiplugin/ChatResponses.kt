package com.google.tools.intellij.aiplugin

import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.api.services.cloudcode_pa.v1internal.model.File
import com.google.api.services.cloudcode_pa.v1internal.model.FileSegment
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.api.services.cloudcode_pa.v1internal.model.IDEContext
import com.google.tools.intellij.aiplugin.analytics.ChatMetadata
import com.google.tools.intellij.aiplugin.crescendo.AgentsToolsService
import com.google.tools.intellij.aiplugin.recitation.RecitationUtils
import com.google.tools.intellij.aiplugin.util.AiPluginCodeIntegrationService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// How AiPluginModel turns a prompt into a Cloud Code chat request, the answers into chat content, and an answer's
// file changes into the project.

/** The last message's question for the user's project, with the file open in the editor (its text around the caret). */
@Suppress("UNUSED_PARAMETER")
internal fun createGenerateChatRequest(
  prompt: Prompt,
  toolsConfig: AgentsToolsService.AgentsToolsConfig?,
  config: GenerationConfig,
): GenerateChatRequest {
  val currentFile = prompt.messages.filterIsInstance<Prompt.ContextMessage>().flatMap { it.files }
    .firstOrNull { it.isCurrentFile && it.includeContents }
  return GenerateChatRequest()
    .setProject(service<CaicProjectService>().caicProjectId.value)
    .setRequestId(UUID.randomUUID().toString())
    .setInput(prompt.lastMessage().queryString())
    .setIdeContext(IDEContext().setCurrentFile(currentFile?.let { file ->
      val text = file.directText ?: String(file.file.contentsToByteArray())
      val caret = file.selection?.startOffset?.coerceIn(0, text.length) ?: text.length
      File().setFilePath(file.file.path).setCodeLanguage(file.file.fileType.name).setSegments(listOf(
        FileSegment().setContent(text.take(caret)), FileSegment().setIsSelected(true), FileSegment().setContent(text.drop(caret))))
    }))
}

/** Each answer piece as chat text with the sources it cites (the server sends no file changes with its pieces). */
@Suppress("UNUSED_PARAMETER")
internal fun Flow<GenerateChatResponse>.toContent(
  workspaceChanges: MutableList<IntegrateCodeBlockMetadata.FileChange>,
): Flow<Content.TextContent> = map { response ->
  Content.TextContent(response.markdown.orEmpty(), service<RecitationUtils>().buildCitationsList(response.citations))
}

/** Writes each change into the open project that holds its file, as the answer's "Accept all changes" asks. */
@Suppress("UNUSED_PARAMETER")
internal fun acceptAllChanges(
  changes: List<IntegrateCodeBlockMetadata.FileChange>,
  markdown: String,
  language: String,
  chatMetadata: ChatMetadata,
) {
  for (change in changes) {
    val project = ProjectManager.getInstance().openProjects
      .firstOrNull { project ->
        project.basePath?.let { change.filePath == it || change.filePath.startsWith(it.trimEnd('/') + "/") } == true
      } ?: continue
    val virtualFile = LocalFileSystem.getInstance().findFileByPath(change.filePath)
    val oldLines = virtualFile?.let { String(it.contentsToByteArray()).lines() }.orEmpty()
    val newLines = change.newText.lines()
    integrateCodeBlockAction(
      TransformRequest.IntegrateCodeBlock(project, TransformRequest.IntegrateCodeBlock.CodeBlock(change.newText, change.index.toLong()),
                                          showDiffViewer = false),
      linesChanges = (newLines - oldLines.toSet()).size + (oldLines - newLines.toSet()).size,
      byteSize = change.newText.toByteArray().size,
      virtualFile = virtualFile,
      codeIntegrationService = service<AiPluginCodeIntegrationService>(),
      fileChange = change,
      addedLinesCount = (newLines - oldLines.toSet()).size,
      language = language,
      chatMetadata = chatMetadata,
    )
  }
}
