/*
 * Produces rename suggestions for code identifiers from two model back ends and pairs each result
 * with metrics metadata. rethinkVariableNames sends the code around the editor selection to the
 * StudioBot model and parses reply lines of the form "old,new". It then maps those names onto the
 * variables, parameters and properties in that scope. renameWithCodeCompletion asks the
 * code-completion model to fill the gap between a prefix and a suffix, and renameWithStudioBot
 * asks StudioBot for names for one target. Every model call records a prompt hash, a prompt size
 * in characters and a latency measured with timeSource.
 */
package com.android.studio.ml.geminiservice

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.features.FeatureCategory
import com.android.studio.ml.bot.features.ModelManager
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.mimetype.isJava
import com.android.tools.idea.studiobot.mimetype.isKotlin
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiVariable
import com.intellij.psi.util.descendantsOfType
import javax.lang.model.SourceVersion
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty

internal class GeminiModelServicesImpl(private val project: Project) : GeminiModelServices {

  override suspend fun rethinkVariableNames(
    virtualFile: VirtualFile,
    selectionModel: SelectionModel,
  ): Pair<Map<PsiNamedElement, String>, GeminiModelMetricsMetadata> {
    // Created before the early returns so that even an exit with no model call still returns
    // metadata, left with its default values.
    val metadata = GeminiModelMetricsMetadata()
    // With no PSI file or no known MIME type, the result is an empty map and no prompt is built.
    val psiFile =
      virtualFile.toPsiFile(project) ?: return emptyMap<PsiNamedElement, String>() to metadata
    val mimeType =
      MimeType.forVirtualFile(project, virtualFile)
        ?: return emptyMap<PsiNamedElement, String>() to metadata
    // Falls back to the whole file when no element in the selection matches the language's scope
    // selector.
    var scopeElement: PsiElement =
      CodeSelectionExtractor.getInstance(mimeType)
        .closestPsiElementInSelection(
          psiFile,
          selectionModel,
          GeminiModelServices.scopeSelector(mimeType),
        ) ?: psiFile
    // The scope text is read here, before the switch to the IO dispatcher, and only this text goes
    // into the prompt.
    val scopeCode = scopeElement.text
    val map =
      withContext(Dispatchers.IO) {
        val promptBuilder = PromptBuilderImpl(project)
        promptBuilder.userMessage {
          text(AIPreambles.RETHINK_VARIABLE_NAMES, emptyList())
          text(AIPreambles.TRAILING_CODE, emptyList())
          code(scopeCode, mimeType, listOf(virtualFile))
        }
        val prompt = promptBuilder.build()
        // A prompt that carries file content may only be sent when context sharing is enabled.
        val usedAnyFiles =
          prompt.messages.any { message ->
            message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
              (message is Prompt.ContextMessage && message.files.any { file -> !file.attachedByUser })
          }
        // check throws IllegalStateException, so the function ends with that exception and does
        // not return an empty result.
        check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
          "User has not enabled context sharing. This setting must be checked before building a " +
            "prompt that used any files as context."
        }
        // The latency covers the whole generation, because collectToLines waits for the flow to
        // finish.
        val startTime = timeSource.markNow()
        val flow = StudioBot.getInstance().model(project).generateContent(prompt)
        val result = flow.collectToLines()
        val latency = startTime.elapsedNow()
        metadata.promptHash = prompt.messages.hash()
        metadata.promptSize = prompt.messages.textSize()
        metadata.latency = latency.inWholeMilliseconds
        LOGGER.info("Gemini Rethink Variable time taken: $latency")
        // Yields a map keyed by old name strings, not by PSI elements, so the model's names are
        // matched back to elements below.
        getRefactorMapFromRethinkVariableNameResult(result, mimeType)
      }

    // Matching is by name only. Two locals named "x" in different lambdas both get the new name
    // for "x". Named elements other than Kotlin parameters or properties and PSI variables are
    // dropped even if the model renamed them.
    val nameElementMap =
      scopeElement
        .descendantsOfType<PsiNamedElement>()
        .filter { it is KtParameter || it is KtProperty || it is PsiVariable }
        .mapNotNull { element ->
          val newName = map[element.name] ?: return@mapNotNull null
          element to newName
        }
        .toMap()
    return nameElementMap to metadata
  }

  override suspend fun renameWithCodeCompletion(
    mimeType: MimeType,
    prefix: String,
    suffix: String,
  ): Pair<Set<String>, GeminiModelMetricsMetadata> {
    val nameSuggestions = mutableSetOf<String>()
    val metadata = GeminiModelMetricsMetadata()
    val trigger = CompletionEvent.Trigger.USER

    // The prefix and suffix frame the spot where the name goes, and the other arguments are fixed
    // values.
    val smlCodeRequest =
      SmlCodeCompletionRequest(
        prefix,
        suffix,
        "",
        mimeType,
        false,
        emptyList(),
        emptyList(),
        trigger,
      )
    withContext(Dispatchers.IO) {
      // When no model is loaded, or the model is not a CompletionModel, the block ends early and
      // the function returns an empty set with default metadata.
      val completionsModel =
        ModelManager.getInstance().getModel(FeatureCategory.CodeCompletion).value as CompletionModel?
          ?: return@withContext nameSuggestions

      val startTime = timeSource.markNow()
      val response = completionsModel.complete(project, smlCodeRequest)
      val latency = startTime.elapsedNow()
      // The metrics treat prefix plus suffix as the prompt. A 120-character prefix and an
      // 80-character suffix give a promptSize of 200.
      val context = prefix + suffix
      metadata.promptHash = context.hashCode()
      metadata.promptSize = context.length
      metadata.latency = latency.inWholeMilliseconds
      // Each completion is trimmed before validation, and the set merges duplicates, so " count"
      // and "count" end up as one entry.
      response.suggestions.forEach {
        val suggestion = it.completion.trim()
        if (GeminiModelServices.isValidName(mimeType, suggestion)) {
          LOGGER.info("Code Completion suggestion: $suggestion")
          nameSuggestions.add(suggestion)
        }
      }
    }
    return nameSuggestions to metadata
  }

  override suspend fun renameWithStudioBot(
    containingFile: PsiFile,
    mimeType: MimeType,
    codeContext: String,
    targetName: String,
    exclusions: Collection<String>,
  ): Pair<Set<String>, GeminiModelMetricsMetadata> {
    val nameSuggestions = mutableSetOf<String>()
    val metadata = GeminiModelMetricsMetadata()
    withContext(Dispatchers.IO) {
      val prompt =
        readAction {
          val promptBuilder = PromptBuilderImpl(project)
          promptBuilder.userMessage {
            // The exclusions follow the rename preambles, joined with newlines, so the model sees
            // names it should not propose.
            text(
              AIPreambles.RENAME +
                "\n" +
                AIPreambles.RENAME_EXCLUDE +
                "\n" +
                exclusions.joinToString(separator = "\n", prefix = "  "),
              emptyList(),
            )
            text("${AIPreambles.RENAME_TARGET} `$targetName`", emptyList())
            text(AIPreambles.TRAILING_CODE, emptyList())
            // Fence lines around the code chunk mark where the code starts and ends.
            text("```", emptyList())
            code(
              codeContext,
              mimeType,
              listOfNotNull(containingFile.virtualFile),
            )
            text("```", emptyList())
          }
          val prompt = promptBuilder.build()
          // A prompt that carries file content may only be sent when context sharing is enabled.
          val usedAnyFiles =
            prompt.messages.any { message ->
              message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
                (message is Prompt.ContextMessage && message.files.any { file -> !file.attachedByUser })
            }
          check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
            "User has not enabled context sharing. This setting must be checked before building a " +
              "prompt that used any files as context."
          }
          prompt
        }

      val startTime = timeSource.markNow()
      val flow = StudioBot.getInstance().model(project).generateContent(prompt)
      // Each reply line is taken as one whole candidate name. Unlike the completion path, these
      // lines are not trimmed before isValidName.
      val response = flow.collectToLines()
      val latency = startTime.elapsedNow()
      metadata.promptHash = prompt.messages.hash()
      metadata.promptSize = prompt.messages.textSize()
      metadata.latency = latency.inWholeMilliseconds
      LOGGER.info("Gemini time taken: $latency")
      response.forEach {
        if (GeminiModelServices.isValidName(mimeType, it)) {
          LOGGER.info("Gemini suggestion: $it")
          nameSuggestions.add(it)
        }
      }
    }
    return nameSuggestions to metadata
  }

  /**
   * Parses reply lines such as "cnt, count" into cnt → count. Lines that contain a fence, lines
   * with other than one comma (like "a,b,c"), empty sides and unchanged names are all skipped. A
   * later line for the same old name replaces the earlier one. For a MIME type that is neither
   * Java nor Kotlin, no line is kept.
   */
  private fun getRefactorMapFromRethinkVariableNameResult(
    lines: List<String>,
    mimeType: MimeType,
  ): Map<String, String> =
    buildMap {
      lines.forEach { line ->
        LOGGER.debug("# $line")
        if (line.contains("```")) return@forEach

        val parts = line.split(",")
        if (parts.size != 2) {
          LOGGER.debug("Rename Unexpected Output: $line")
          return@forEach
        }
        val oldName = parts[0].trim()
        val newName = parts[1].trim()
        if (oldName.isEmpty() || newName.isEmpty()) return@forEach
        if (oldName == newName) return@forEach
        // SourceVersion.isName rejects Java keywords and strings that are not identifiers. Kotlin
        // names go through GeminiModelServices.isKotlinName instead.
        if (
          (mimeType.isJava && SourceVersion.isName(newName)) ||
            (mimeType.isKotlin && GeminiModelServices.isKotlinName(newName))
        ) {
          put(oldName, newName)
          LOGGER.debug("Rename: $parts")
          return@forEach
        }
        LOGGER.debug("New name: $newName isn't a valid identifier or is a keyword.")
      }
    }

  /**
   * Counts characters of text and code chunks only. Any other chunk kind adds 0.
   */
  private fun List<Prompt.Message>.textSize(): Int =
    sumOf {
      it.chunks.sumOf { chunk ->
        when (chunk) {
          is Prompt.TextChunk -> chunk.text.length
          is Prompt.CodeChunk -> chunk.text.length
          else -> 0
        }
      }
    }

  /**
   * Chunks and messages are joined with joinToString's default ", " separator before
   * String.hashCode. Prompts with the same chunk texts therefore always give the same hash.
   */
  private fun List<Prompt.Message>.hash(): Int =
    joinToString(transform = { message ->
        message.chunks.joinToString(transform = { chunk ->
          when (chunk) {
            is Prompt.TextChunk -> chunk.text
            is Prompt.CodeChunk -> chunk.text
            else -> ""
          }
        })
      })
      .hashCode()

  /**
   * The streamed pieces are concatenated before splitting, so a line cut across two Content items
   * is rejoined. For example, "a,b\nc" followed by ",d" gives ["a,b", "c,d"]. A trailing newline
   * yields a final empty string.
   */
  private suspend fun Flow<Content>.collectToLines(): List<String> =
    fold(StringBuilder()) { acc: StringBuilder, value: Content -> acc.append(value.text) }
      .toString()
      .split("\n")

  /**
   * A monotonic source keeps measured latencies unaffected by wall-clock changes.
   */
  internal val timeSource = TimeSource.Monotonic

  companion object {
    private val LOGGER = thisLogger()
  }
}
