package com.android.studio.ml.aida.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.transform.DocumentElementAction
import com.android.studio.ml.bot.action.transform.DocumentationResponseRanker
import com.android.studio.ml.bot.action.transform.ElementDocumentationInserter
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiNamedElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AidaDocumentTransforms(val model: Model) {
  private val logger = Logger.getInstance(AidaDocumentTransforms::class.java)

  /**
   * Generates a new code suggestion with an optional additional query.
   *
   * @param refineQuery The additional query to use for refining the previous suggestion. If not
   *   provided, the same query used to generate the previous suggestion will be used for
   *   regeneration.
   * @param previousResult The previous result to be regenerated.
   * @param request The original request used to generate the previous suggestion.
   * @return A [Result] with the new [TransformResult], or a failure if the previous result does
   *   not have the necessary data.
   */
  suspend fun refine(
    refineQuery: String?,
    previousResult: TransformResult,
    request: TransformRequest.DocumentElement,
  ): Result<TransformResult> =
    runCatching {
      val (project, currentQuery, currentHistory) = getCurrentParams(previousResult, refineQuery)
      // A null element (the pointer no longer resolves) makes this refine a failed Result.
      val codeSelection = requireNotNull(readAction { request.target.element?.text })

      val fileContext = request.fileContexts.first()
      val elementName =
        readAction {
          (request.target.element as? PsiNamedElement)?.name
        }
      val generatedDocstring =
        generateDocumentationResponse(
          model,
          fileContext.lang,
          fileContext.file,
          codeSelection,
          currentQuery,
          currentHistory,
          project,
          elementName,
        )
      // A refine query serves as both stored and display query; a plain regenerate keeps the
      // previous display query. The count goes up only for a plain regenerate, not for a refine.
      createAidaDocumentCodeResult(
        project,
        currentQuery,
        refineQuery ?: previousResult.displayQuery,
        fileContext,
        request,
        generatedDocstring.text,
        currentHistory,
        previousResult.regenerationCount + (if (refineQuery == null) 1 else 0),
        generatedDocstring.metadata,
      )
    }

  private fun getCurrentParams(
    previousResult: TransformResult,
    refineQuery: String?,
  ): Triple<Project, String, Prompt?> {
    // Fails the refine when the previous result was not created by createAidaDocumentCodeResult,
    // which stores this data.
    val data = requireNotNull(previousResult.getUserData(AidaTransformService.AIDA_TRANSFORM_DATA))
    val currentHistory =
      if (refineQuery == null) {
        data.history
      } else {
        val prevQueryHistory = data.history

        // Appends the previous turn (its query and the generated doc) to the history, so the
        // refine query is read as a follow-up to it.
        val historyMessages =
          PromptBuilderImpl(data.project)
            .apply {
              if (prevQueryHistory != null) {
                addAll(prevQueryHistory)
              }
              userMessage { text(data.userQuery, emptyList()) }
              modelMessage { code(data.generatedContent, data.fileContext.lang, emptyList()) }
            }
            .build()

        // A prompt that uses files as context requires context sharing to be enabled
        val hasFilesUsed =
          historyMessages.messages.any {
            it.chunks.any { it.filesUsed.isNotEmpty() }
              || (it as? Prompt.ContextMessage)?.files?.isNotEmpty() == true
          }
        // Checked before the prompt is returned. Any history with file context fails the refine
        // unless context sharing is enabled for the project.
        if (hasFilesUsed && !StudioBot.getInstance().isContextAllowed(data.project)) {
          error(
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
          )
        }
        historyMessages
      }

    // A null refineQuery reuses the previous query and leaves the history unchanged.
    return Triple(data.project, refineQuery ?: data.userQuery, currentHistory)
  }

  /**
   * Regenerates the previous code suggestion using the same query.
   *
   * @param previousResult The previous result to be regenerated.
   * @param originalRequest The original request used to generate the previous suggestion.
   * @return A [Result] with the new [TransformResult], or a failure if the previous result does
   *   not have the necessary data.
   */
  suspend fun regenerate(
    previousResult: TransformResult,
    originalRequest: TransformRequest.DocumentElement,
  ): Result<TransformResult> = refine(null, previousResult, originalRequest)

  /**
   * Generates documentation for the requested element and inserts it into the code editor.
   *
   * @return Returns Result with [TransformResult] if success, otherwise the error exception in the
   *   [Result].
   */
  suspend fun transform(
    request: TransformRequest.DocumentElement,
    project: Project,
  ): Result<TransformResult> {
    // This call is outside runCatching, so an empty fileContexts throws to the caller instead of
    // returning a failed Result.
    val fileContext = request.fileContexts.first()

    return runCatching {
      val selectedCodeUnlimited = requireNotNull(readAction { request.target.element?.text })

      // Assigned inside the read action, so the element is resolved only once for both the name
      // and the prompt.
      var elementName: String? = null
      // Falls back to a generic instruction when the action has no prompt for this element.
      val preamble =
        readAction {
          val element = request.target.element
          elementName = (element as? PsiNamedElement)?.name
          DocumentElementAction.getPrompt(element)
        } ?: "Document element"

      val generatedDocstring =
        generateDocumentationResponse(
          model,
          fileContext.lang,
          fileContext.file,
          selectedCodeUnlimited,
          preamble,
          null,
          project,
          elementName,
        )

      val displayQuery =
        requireNotNull(
          readAction {
            DocumentElementAction.getDisplayQuery(request.target.element)
          }
        )

      createAidaDocumentCodeResult(
        project,
        preamble,
        displayQuery,
        fileContext,
        request,
        generatedDocstring.text,
        metadata = generatedDocstring.metadata,
      )
    }
  }

  /**
   * Creates a new [TransformResult] with the provided parameters and stores additional data
   * related to the transform request.
   */
  private suspend fun createAidaDocumentCodeResult(
    project: Project,
    userQuery: String,
    displayQuery: String,
    fileContext: FileContext,
    request: TransformRequest.DocumentElement,
    generatedDocstring: String,
    history: Prompt? = null,
    regenerationCount: Int = 0,
    metadata: Map<String, Any?>,
  ): TransformResult {
    val modifiedFile = applyTransform(project, request, generatedDocstring, fileContext)

    val result =
      TransformResult(
        originalRequest = request,
        displayQuery = displayQuery,
        modifiedFiles = modifiedFile,
        regenerationCount = regenerationCount,
        metadata = metadata,
      )

    result.putUserData(
      AidaTransformService.AIDA_TRANSFORM_DATA,
      AidaTransformService.AidaTransformData(
        project = project,
        userQuery = userQuery,
        generatedContent = generatedDocstring,
        fileContext = fileContext,
        history = history,
      ),
    )

    return result
  }

  private suspend fun generateDocumentationResponse(
    model: Model,
    mimeType: MimeType,
    file: VirtualFile,
    selectedCode: String,
    userQuery: String,
    generationHistory: Prompt? = null,
    project: Project,
    elementName: String?,
  ): Content.TextContent {
    val relativePath = with(AidaTransformService) { file.relativePathOrFileName(project) }

    val config =
      GenerationConfig(
        candidateCount = StudioBotFlags.instance.generationCandidateCount(),
        maxOutputTokens = 512,
        stopSequences = listOf(" */"),
      )

    val generated =
      model
        .generateCode(
          userQuery = userQuery,
          fileContext = FileWithSelection(
            file.readText(),
            selectedText = selectedCode,
            relativePath = relativePath,
            mimeType = mimeType,
          ),
          language = mimeType.markdownLanguageName().orEmpty(),
          config = config,
          history = generationHistory,
        )
        .mapNotNull { content ->
          (content.text.extractDocComment(elementName)
            ?: run {
              logger.warn("Can't extract docstring from model output: ${content.text}")
              return@mapNotNull null
            })
            .let { docstring ->
              Content.TextContent(docstring, metadata = (content as Content.TextContent).metadata)
            }
        }

    return with(DocumentationResponseRanker) { generated.bestCandidate() }
      ?: throw NoSuchElementException(AidaTransformService.MODEL_OUTPUT_EMPTY_MESSAGE)
  }

  private suspend fun applyTransform(
    project: Project,
    request: TransformRequest.DocumentElement,
    response: String,
    fileContext: FileContext,
  ): List<ModifiedFile.EditedFile> {
    val targetElement =
      requireNotNull(readAction { request.target.element }) { "Smart pointer had no element!" }
    val language = targetElement.language

    val inserter =
      MimeType.fromLanguage(language)?.let { ElementDocumentationInserter.getInstance(it) }
        ?: error("ElementDocumentationInserter not available")

    // PSI edits must run on the EDT inside a write command, which also makes the insertion one
    // undoable step.
    withContext(Dispatchers.EDT) {
      @Suppress("DialogTitleCapitalization")
      WriteCommandAction.writeCommandAction(project, targetElement.containingFile).run<Throwable> {
        runCatching {
            inserter.insertOrReplaceDocumentation(targetElement, response)
          }
          .onFailure {
            logger.info("Can't insert the model response as documentation:\n$response", it)
            // The raw response goes only to the info log. The exception fails the write command
            // and, through the caller's runCatching, the whole transform.
            throw IllegalArgumentException("Can't insert the model response as documentation")
          }
      }
    }

    // Compares the file's stored content with the PSI text after the edit. An empty list means the
    // insertion left the file unchanged.
    return readAction {
      val modifiedFile = requireNotNull(request.target.containingFile)
      val newContent = modifiedFile.text
      val currentFile = fileContext.file
      // Check if there was actually any change to the file, otherwise we will report it as modified
      if (currentFile.readText() == newContent) {
        listOf()
      } else {
        listOf(ModifiedFile.EditedFile(currentFile, newContent))
      }
    }
  }

  companion object {
    internal fun String.extractDocComment(elementName: String?): String? {
      return substringAfter("```")
        .removePrefix("kotlin")
        .removePrefix("java")
        .removePrefix("\n")
        .also { code ->
          if (code.startsWith("/**")) {
            // The closing ` */` is the stop sequence, so it is not part of the output
            return code + " */"
          }

          if ("/**" !in code) {
            // No doc comment in the response
            return null
          }

          if (elementName != null && elementName !in code.substringBefore("/**")) {
            // Keep only the doc comment when the element name does not appear before it
            return "/**" + code.substringAfter("/**") + " */"
          }
        }

      return null
    }
  }
}
