/*
 * Runs free-form code transforms on a single file and supports follow-up turns. transform starts
 * with no history. refine adds the previous query and its stored diff to the earlier history and
 * sends a new query. regenerate resends the stored query and history with a higher count. All
 * three go through transformCode, which sends the whole file plus an excerpt from getSelection to
 * model.generateCode and builds a TransformResult. It attaches AidaTransformData under
 * AIDA_TRANSFORM_DATA so that a later refine or regenerate can rebuild the prompt.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.FileContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.aida.transform.AidaTransformService.AidaTransformData
import com.android.studio.ml.aida.transform.AidaTransformService.Companion.AIDA_TRANSFORM_DATA
import com.android.studio.ml.aida.transform.AidaTransformService.Companion.relativePathOrFileName
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.NoSuchElementException

/**
 * Used when nothing is selected: together with the caret line, the window spans at most 9 lines.
 */
private const val TAKE_LINES_BEFORE_CURSOR = 4

private const val TAKE_LINES_AFTER_CURSOR = 4

internal suspend fun getSelection(fileContext: FileContext): String = readAction {
  // first() throws when the context has no caret, and requireNotNull throws when the file has no
  // document.
  val activeCaretInfo = fileContext.caretInfos.first()
  val document = requireNotNull(FileDocumentManager.getInstance().getDocument(fileContext.file))
  val numLines = document.lineCount
  // With no lines, no line offsets can be looked up, so the excerpt is empty.
  if (numLines == 0) {
    ""
  } else {
    val lineRange =
      if (activeCaretInfo.selectionRange.isEmpty) {
        val currentLine = document.getLineNumber(activeCaretInfo.offset)
        val startLine = (currentLine - TAKE_LINES_BEFORE_CURSOR).coerceAtLeast(0)
        // Clamped to the last valid line index, so a caret near the end yields a shorter window.
        val endLine = (currentLine + TAKE_LINES_AFTER_CURSOR).coerceAtMost(numLines - 1)
        startLine to endLine
      } else {
        // If the selection ends at the start of a line, that whole next line is included too.
        document.getLineNumber(activeCaretInfo.selectionRange.startOffset) to
          document.getLineNumber(activeCaretInfo.selectionRange.endOffset)
      }
    // getLineEndOffset stops before the line separator, so the excerpt has no trailing newline.
    document.getText(TextRange(document.getLineStartOffset(lineRange.first), document.getLineEndOffset(lineRange.second)))
  }
}

/**
 * CUSTOM_TRANSFORM transforms
 */
class AidaCustomTransforms(val model: Model) {

  private val logger = Logger.getInstance(AidaCustomTransforms::class.java)
  /**
    * Refines the given TransformResult with a follow-up query and generates a new result.
    */
  suspend fun refine(refineQuery: String, previousResult: TransformResult, request: TransformRequest.CustomTransform): Result<TransformResult> {
    // Only results produced by transformCode carry this data. Any other result throws
    // IllegalArgumentException here, outside runCatching, so refine throws instead of returning a
    // failure.
    val data = requireNotNull(previousResult.getUserData(AIDA_TRANSFORM_DATA))
    val project = data.project
    val existingPrompt = data.history

    // Create a new prompt building off of the old one
    val builder = PromptBuilderImpl(project)
    // Older turns go first, then the previous query and answer, keeping the conversation in order.
    // generatedContent holds the unified diff, so the model turn is the diff, not the edited file.
    existingPrompt?.let { builder.addAll(it) }
    builder.userMessage { text(data.userQuery, filesUsed = emptyList()) }
    builder.modelMessage { text(data.generatedContent, filesUsed = emptyList()) }

    val prompt = builder.build()

    // Check if the prompt contains any files
    val usedAnyFiles = prompt.messages.any { message ->
      message.chunks.any { it.filesUsed.isNotEmpty() } ||
      message is Prompt.ContextMessage && message.files.isNotEmpty()
    }
    // A prompt that used files, through chunks or context messages, needs the project's
    // context-sharing setting. Without it, error throws IllegalStateException from refine.
    if (usedAnyFiles && !StudioBot.getInstance().isContextAllowed(project)) {
      error(
        """User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."""
      )
    }

    // regenerationCount is left at 0, which getPhase later reads as a refine.
    return transformCode(project, refineQuery, request, prompt)
  }

  /**
   * runCatching turns every exception below into a failed Result. This covers the precondition,
   * model errors, empty output and a wrong content type.
   */
  private suspend fun transformCode(project: Project, userQuery: String, originalRequest: TransformRequest.CustomTransform, history: Prompt? = null, regenerationCount: Int=0): Result<TransformResult> = runCatching  {

    // Only the first file context is used; any extra ones are logged and ignored.
    require(originalRequest.fileContexts.isNotEmpty()) { "Transform requires at least 1 file context." }
    if (1 < originalRequest.fileContexts.size) {
      logger.warn("AIDA Transform backend only accepts a single file currently, ${originalRequest.fileContexts.size} files provided")

    }

    val fileContext = originalRequest.fileContexts.first()
    val generationConfig = GenerationConfig(StudioBotFlags.instance.generationCandidateCount())
    // The full text serves as the file context sent to the model and as the baseline for the diff
    // and the no-change check.
    val fullContent = readAction { fileContext.content() }
    val responses = model
      .generateCode(
        userQuery = userQuery,
        fileContext = FileWithSelection(
          fileContext = fullContent,
          selectedText = getSelection(fileContext),
          relativePath = fileContext.file.relativePathOrFileName(project),
          mimeType = fileContext.lang),
        language = fileContext.lang.markdownLanguageName().orEmpty(),
        config = generationConfig,
        history = history,
        isTransformUseCase = true,
      )

    // Only the first candidate is used, even when the config asks for several.
    val modelOutput = responses.firstOrNull() ?: throw NoSuchElementException(AidaTransformService.MODEL_OUTPUT_EMPTY_MESSAGE)

    // A response that is not text content throws ClassCastException, which becomes a failed
    // result.
    val metadata = (modelOutput as Content.TextContent).metadata
    val editedText = modelOutput.text
    val originalText = fullContent


    // The diff is logged and later stored as generatedContent, which refine uses as the model
    // turn.
    val unifiedDiff = makeUnifiedDiff(fileContext.file, originalText, editedText)
    logger.info("custom transform response:\n$unifiedDiff")

    // Unchanged output still succeeds, but with an empty list of modified files.
    val results = if(originalText == editedText) {
      logger.warn ("custom transform response contains no changes")
      listOf()
    } else {
      listOf(ModifiedFile.EditedFile(fileContext.file, editedText))
    }

    val result =  TransformResult(
      originalRequest = originalRequest,
      displayQuery = userQuery,
      modifiedFiles = results,
      regenerationCount = regenerationCount,
      metadata = metadata,
    )

    // The history stored here excludes this turn. regenerate resends exactly the same prompt,
    // while refine adds this turn itself.
    result.putUserData(AIDA_TRANSFORM_DATA, AidaTransformData(project,
                                                              userQuery,
                                                              unifiedDiff,
                                                              fileContext,
                                                              history))

    return@runCatching result
  }

  /**
   * Regenerate another result with the same prompt.
   */
  suspend fun regenerate(previousResult: TransformResult, request: TransformRequest.CustomTransform): kotlin.Result<TransformResult> {
    val data = requireNotNull(previousResult.getUserData(AIDA_TRANSFORM_DATA))

    // The count goes up by one each time: regenerating an initial result gives 1, and regenerating
    // that gives 2. A non-zero count is reported as REGENERATE.
    return transformCode(data.project, data.userQuery, request, data.history, previousResult.regenerationCount + 1)
  }

  /**
   * Generates a result for the given request.
   */
  suspend fun transform(request: TransformRequest.CustomTransform, project: Project): Result<TransformResult> {
    val query = request.query
    return transformCode(project, query, request)
  }
}
