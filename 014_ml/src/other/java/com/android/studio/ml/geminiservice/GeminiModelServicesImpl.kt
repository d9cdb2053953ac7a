/*
 * Asks the Studio Bot model for rename suggestions in three ways: renaming all variables inside a
 * selected scope, naming a symbol through code completion, and naming one target symbol through a
 * chat prompt. The two prompt-based paths share the same pattern. Each builds a system and user
 * prompt and refuses to run if the prompt carries files while context sharing is off. Each then
 * streams and times the reply and records its hash, size and latency in a fresh metrics object.
 * Replies are flattened into lines by collectToLines and filtered into valid identifiers for the
 * target language.
 */
package com.android.studio.ml.geminiservice

import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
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
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiVariable
import com.intellij.psi.util.descendantsOfType
import javax.lang.model.SourceVersion
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.fold
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty

class GeminiModelServicesImpl(private val project: Project) : GeminiModelServices {

  /**
   * A monotonic source makes the measured latency immune to wall-clock changes.
   */
  private val timeSource = TimeSource.Monotonic

  override suspend fun rethinkVariableNames(
    virtualFile: VirtualFile,
    selectionModel: SelectionModel,
  ): Pair<Map<PsiNamedElement, String>, GeminiModelMetricsMetadata> {
    // The metadata is returned even on the early exits below, where it keeps its default values.
    val metadata = GeminiModelMetricsMetadata()
    val psiFile = virtualFile.toPsiFile(project) ?: return Pair(emptyMap(), metadata)

    val language = MimeType.forVirtualFile(project, virtualFile) ?: return Pair(emptyMap(), metadata)
    // The scope is the closest element in the selection that matches the language's scope
    // selector, or the whole file when none matches.
    val scopeElement = CodeSelectionExtractor
      .getInstance(language)
      .closestPsiElementInSelection(psiFile, selectionModel, GeminiModelServices.scopeSelector(language))
      ?: psiFile

    val scopeCode = scopeElement.text

    // The network call runs on the IO dispatcher, and the block yields a map from old names to new
    // names.
    val renameMap = withContext(Dispatchers.IO) {
      val prompt = PromptBuilderImpl(project).apply {
        systemMessage {
          text(AIPreambles.RETHINK_VARIABLE_NAMES, emptyList())
        }
        userMessage { text(AIPreambles.TRAILING_CODE, emptyList())}
        userMessage { code(scopeCode!!, language, listOf(virtualFile)) }

      }.build()
      // Prompts that carry files as context need the user's consent to context sharing.
      val usedAnyFiles = prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.isNotEmpty())
      }
      // The check throws IllegalStateException before any request is sent if the prompt names
      // files and the user has not allowed context sharing.
      check(!usedAnyFiles || StudioBot.getInstance().isContextAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
      // The measured latency covers generation plus collecting the whole stream, not prompt
      // building.
      val startTime = timeSource.markNow()
      val lines = StudioBot.getInstance().model(project).generateContent(prompt).collectToLines()
      val duration = startTime.elapsedNow()
      metadata.promptHash = hash(prompt.messages)
      metadata.promptSize = textSize(prompt.messages)
      metadata.latency = duration.inWholeMilliseconds
      LOGGER.info("Gemini Rethink Variable time taken: $duration")

      return@withContext getRefactorMapFromRethinkVariableNameResult(lines, language)
    }

    // Renames are mapped back by name to the Kotlin parameters, Kotlin properties and Java
    // variables in the scope. For example, with renameMap {"x" to "count"}, a property x maps to
    // "count", a parameter y is dropped, and every element named x gets the same new name.
    return scopeElement.descendantsOfType<PsiNamedElement>().filter {
      it is KtParameter || it is KtProperty || it is PsiVariable
    }.mapNotNull {
      val newName = renameMap[it.name] ?: return@mapNotNull null
      it to newName
    }.toMap() to metadata
  }

  /**
   * Suggests new names for the code between [prefix] and [suffix] using code completion.
   */
  override suspend fun renameWithCodeCompletion(
    mimeType: MimeType,
    prefix: String,
    suffix: String
  ): Pair<Set<String>, GeminiModelMetricsMetadata> {
    val newSuggestions = mutableSetOf<String>()
    val metadata = GeminiModelMetricsMetadata()
    val req = SmlCodeCompletionRequest(prefix, suffix, "", mimeType, false, emptyList())
    // collectCodeCompletionNames receives the mutable set and metadata, which are returned as they
    // stand once it finishes.
    withContext(Dispatchers.IO) {
      collectCodeCompletionNames(newSuggestions, this@GeminiModelServicesImpl, req, prefix, suffix, mimeType, metadata)
    }

    return Pair(newSuggestions, metadata)
  }

  override suspend fun renameWithStudioBot(containingFile: PsiFile, mimeType: MimeType, codeContext: String, targetName: String, exclusions: Collection<String>): Pair<Set<String>, GeminiModelMetricsMetadata>{
    val newSuggestions = mutableSetOf<String>()
    val metadata = GeminiModelMetricsMetadata()
    withContext(Dispatchers.IO) {
      // The prompt is built inside a read action because it reads the PSI file's virtual file.
      val prompt = readAction {
        val builtPrompt = PromptBuilderImpl(project).apply {
          systemMessage {
            // The excluded names follow the exclusion preamble, joined by newlines.
            text(AIPreambles.RENAME + "\n" + AIPreambles.RENAME_EXCLUDE + "\n" + exclusions.joinToString("\n", prefix = "  "), emptyList())
          }
          userMessage { text(AIPreambles.RENAME_TARGET + " `$targetName`", emptyList())}
          userMessage {
            text(AIPreambles.TRAILING_CODE, emptyList())
            // The code context is wrapped in Markdown fences inside the same user message.
            text("```", emptyList())
            code(codeContext, mimeType, listOfNotNull(containingFile.virtualFile))
            text("```", emptyList())
          }
        }.build()
        // Prompts that carry files as context need the user's consent to context sharing.
        val usedAnyFiles = builtPrompt.messages.any { message ->
          message.chunks.any { it.filesUsed.isNotEmpty() } ||
            (message is Prompt.ContextMessage && message.files.isNotEmpty())
        }
        check(!usedAnyFiles || StudioBot.getInstance().isContextAllowed(project)) {
          "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }
        builtPrompt
      }
      val startTime = timeSource.markNow()
      val results = StudioBot.getInstance().model(project).generateContent(prompt).collectToLines()
      val duration = startTime.elapsedNow()
      metadata.promptHash = hash(prompt.messages)
      metadata.promptSize = textSize(prompt.messages)
      metadata.latency = duration.inWholeMilliseconds
      LOGGER.info("Gemini time taken: ${duration}" )

      // Each reply line is one candidate name, and names that fail the language check are dropped.
      // The set removes duplicates.
      for (newName in results) {
        if (GeminiModelServices.isValidName(mimeType, newName)) {
          LOGGER.info("Gemini suggestion: $newName")
          newSuggestions.add(newName)
        }
      }
    }

    return Pair(newSuggestions, metadata)
  }

  /**
   * Expects reply lines of the form "old,new". For example, "count, total" yields count to total.
   * "a,b,c" is skipped for having three parts, and "x, x" is skipped as a no-op. A later line for
   * the same old name overwrites an earlier one. For languages other than Java and Kotlin, nothing
   * is added.
   */
  private fun getRefactorMapFromRethinkVariableNameResult(lines: List<String>, language: MimeType): Map<String, String> {
    val map = buildMap<String, String> {
      for (line in lines) {
        LOGGER.debug("# $line")

        // Skip code fence lines.
        if (line.contains("```")) continue

        // The line is split on every comma, so any extra comma makes the line unusable.
        val parts = line.split(",")
        if (parts.size != 2) {
          LOGGER.debug("Rename Unexpected Output: $line")
          continue
        }
        val oldName = parts[0].trim()
        val newName = parts[1].trim()

        if (oldName.isNotEmpty() && newName.isNotEmpty() && oldName != newName) {
          // SourceVersion.isName accepts only Java identifiers that are not keywords or literals.
          // Kotlin names go through the service's own check.
          if ((language.isJava() && SourceVersion.isName(newName)) ||
              (language.isKotlin() && GeminiModelServices.isKotlinName(newName))) {
              put(oldName, newName)
              LOGGER.debug("Rename: $parts")
            } else {
              LOGGER.debug("New name: $newName isn't a valid identifier or is a keyword.")
            }
        }
      }
    }

    return map
  }

  /**
   * Counts characters of text and code chunks only. Any other chunk kind counts as zero.
   */
  private fun textSize(messages: List<Prompt.Message>) =
    messages.sumOf { it ->
      it.chunks.sumOf { chunk ->
        when (chunk) {
          is Prompt.TextChunk -> chunk.text.length
          is Prompt.CodeChunk -> chunk.text.length
          else -> 0
        }
      }
    }

  /**
   * Joins chunk texts with the default ", " separator and takes String.hashCode. Identical prompt
   * text therefore always gives the same value, but different prompts may collide.
   */
  private fun hash(messages: List<Prompt.Message>) =
    messages.joinToString { message ->
      message.chunks.joinToString { chunk ->
        when (chunk) {
          is Prompt.TextChunk -> chunk.text
          is Prompt.CodeChunk -> chunk.text
          else -> ""
        }
      }
    }.hashCode()

  // Concatenates the streamed content and splits it into lines.
  private suspend fun Flow<Content>.collectToLines(): List<String> =
    fold(StringBuilder()) { accumulator, content -> accumulator.append(content.text) }
      .toString()
      .split("\n")

  companion object {
    // A single logger is shared by all instances.
    private val LOGGER = thisLogger()
  }
}
