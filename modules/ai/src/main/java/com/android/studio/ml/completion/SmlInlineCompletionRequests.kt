@file:JvmName("SmlInlineCompletionRequests")

package com.android.studio.ml.completion

import com.android.studio.ml.Authenticator
import com.android.studio.ml.FileContext
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

/** What the event that started a completion tells the request: whether the user asked for it. */
internal data class CodeCompletionMetadata(val isUserRequest: Boolean)

internal fun extractCodeCompletionMetadata(event: InlineCompletionEvent): CodeCompletionMetadata =
  CodeCompletionMetadata(isUserRequest = event is InlineCompletionEvent.DirectCall)

/**
 * Completion runs in a file of [mimeType] when the user turned code completion on, shares the project's context with
 * the model, is signed in, and the active model provider is ready and completes that language.
 */
internal fun isCompletionEnabled(mimeType: MimeType, project: Project): Boolean {
  val settings = service<StudioBotAppSettings>()
  if (!settings.isCodeCompletionEnabled || !settings.isContextSharingEnabled(project)) return false
  if (!Authenticator.current().isLoggedIn) return false
  val provider = ModelProvider.activeModelProvider()
  return provider.isReadyForUse && provider.completionModel.isSupportedLanguage(mimeType)
}

/**
 * The model's request for [request]'s caret: the file's text before it (the prompt) and after it (the suffix), the
 * file's path and language, and, when the flags allow file context, the project's other open files of a known
 * language. Null for a file of no known language.
 */
internal fun createSmlCompletionRequest(
  request: InlineCompletionRequest,
  metadata: CodeCompletionMetadata,
): SmlCodeCompletionRequest? {
  val mimeType = MimeType.forPsiElement(request.file) ?: return null
  val text = request.document.text
  val file = request.file.virtualFile
  val project = request.file.project
  val contextFiles =
    if (!SmlInlineCompletionProviderFlags.isFileContextEnabled()) emptyList()
    else FileEditorManager.getInstance(project).openFiles.filter { it != file }.mapNotNull { other ->
      MimeType.forVirtualFile(other)?.let { FileContext(other, it, emptyList()) }
    }
  return SmlCodeCompletionRequest(
    prompt = text.substring(0, request.startOffset),
    suffix = text.substring(request.endOffset),
    language = "",
    mimeType = mimeType,
    isUserRequest = metadata.isUserRequest,
    localContextFiles = contextFiles,
    filePath = file?.path.orEmpty(),
  )
}
