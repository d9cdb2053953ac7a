/*
 * Turns a code block from a bot response into a CodeChunk that carries editor actions. parseCode
 * settles on a language from the caller's MIME type and a recognizer, builds an empty PSI file of
 * that language as context, then hands off to parseCodeBlock. parseCodeBlock picks a registered or
 * default parser, falls back to a plain chunk when there is no result, may report a parse metric,
 * and appends any extra actions.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.android.tools.idea.studiobot.mimetype.normalize
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory

class BotCodeParserImpl constructor(
  override val project: Project,
  private val extraCodeActions: List<CodeBlockAction> = emptyList(),
  private val skipPostProcessing: Boolean = false,
) : BotCodeParser {

  private fun makeDefaultCodeChunk(text: String, metadata: SmlMetadata, language: MimeType? = null)  = SmlConversation.CodeChunk(text, conversationId = "", metadata = metadata, language = language)

  fun parseCodeBlock(
    text: String,
    language: MimeType?,
    context: PsiElement,
    metadata: SmlMetadata,
    prevChunks: List<SmlConversation.ResponseChunk> = emptyList(),
  ): SmlConversation.CodeChunk {
    val normalizedLanguage = language?.normalize()
    // A parser registered for the normalized type wins. The when only runs when none is registered
    // or the type is null, and a null choice leads to the plain chunk below.
    var codeParser = normalizedLanguage?.let { CodeBlockParser.getInstance(it) }
      ?: when (normalizedLanguage) {
        // Plain text language
        MimeType.TEXT, MimeType.UNKNOWN -> null
        // Offer insert, new file and scratch file
        MimeType.AIDL, MimeType.AGSL, MimeType.TOML, MimeType.JSON, MimeType.SVG, MimeType.PROPERTIES -> DefaultCodeParser(true, true, true)
        MimeType.PROTO -> when (language?.ideLanguage()) {
          // No parser when the IDE only knows proto as plain text
          PlainTextLanguage.INSTANCE -> null
          else -> DefaultCodeParser(true, true, true)
        }
        // JVM and Android languages
        MimeType.KOTLIN, MimeType.JAVA, MimeType.GRADLE, MimeType.GRADLE_KTS, MimeType.XML, MimeType.MANIFEST -> CodeBlockParser.getInstance(normalizedLanguage)

        // Native languages
        MimeType.C, MimeType.CPP -> null

        // These get insert and new-file actions but no scratch file.
        MimeType.PROGUARD, MimeType.RUST, MimeType.JAVASCRIPT, MimeType.TYPESCRIPT, MimeType.DART, MimeType.PYTHON, MimeType.SHELL -> DefaultCodeParser(true, true)
        // Insert and scratch file, but no new file.
        MimeType.SQL, MimeType.REGEX -> DefaultCodeParser(true, false, true)

        // Fail safe catch all
        else -> null
      }

    // Cancellation must propagate; other failures are logged and fall back to a default chunk.
    var success = true
    // threwError separates a thrown failure from a parser that is missing or returned null;
    // success ends up false in all three cases.
    var threwError = false
    val parsed = try {
      // language cannot be null here, because codeParser is only set when normalizedLanguage, and
      // so language, was non-null.
      codeParser?.parse(text, metadata, language!!, project, context, skipPostProcessing)
    } catch (e: ProcessCanceledException) {
      throw e
    } catch (t: Throwable) {
      val LOG: Logger = Logger.getInstance(BotCodeParserImpl::class.java)
      LOG.warn(t)
      threwError = true
      null
    } ?: makeDefaultCodeChunk(text, metadata, language).also {
      success = false
    }

    // The metric is logged only for multi-line blocks whose running text total stays within 6144
    // characters. For example, 5000 characters of earlier chunks plus a 1500-character block gives
    // 6500, so nothing is logged.
    val singleLine = text.lines().size == 1
    val decodeLimitRemaining = (prevChunks + parsed).sumOf { it.text?.length ?: 0 } > 2048 * 3
    if (!singleLine && !decodeLimitRemaining) {
        MetricsReporter.getInstance().logChatBotEvent(
          ChatBotEvent.ParseResult(metadata, parsed.language, success, parsed.errors.isNotEmpty(), threwError)
        )
    }

    return if (extraCodeActions.isEmpty()) {
      parsed
    } else {
      // Extra actions go after the parser's own actions, keeping their order.
      parsed.copy(actions = parsed.actions + extraCodeActions)
    }
  }


  /**
   * Recognizes the language of [code], refines it against [language] and parses the code against
   * an empty PSI file of that language. Without a language, or while indexing, a default chunk is returned.
   */
  override fun parseCode(
    code: String,
    language: MimeType?,
    metadata: SmlMetadata,
    prevChunks: List<SmlConversation.ResponseChunk>
  ): SmlConversation.CodeChunk {
    val recognizer = LanguageRecognizer()
    // The text of the last earlier chunk is passed to the recognizer as the markdown prefix.
    val lastMdPrefix = prevChunks.lastOrNull()?.text
    val recognizedLanguage = recognizer.recognize(code, lastMdPrefix)
    // A caller type is kept unless the recognizer found a type whose base equals it; then that
    // more specific recognized type is used.
    val targetLanguage = when (language) {
      null -> recognizedLanguage
      else -> if (recognizedLanguage?.base == language) recognizedLanguage else language
    }

    // No PSI context without a language or in dumb mode
    val targetFile = targetLanguage?.takeIf { !DumbService.isDumb(project) }?.let {
      // The empty file only provides a PSI context of the right IDE language. It is built in a
      // non-blocking read action that waits for smart mode, and the result is asserted non-null.
      ReadAction.nonBlocking<PsiFile> { PsiFileFactory
        .getInstance(project)
        .createFileFromText(it.ideLanguage(), "")
      }.inSmartMode(project).executeSynchronously()!!
    }

    return targetFile?.let {
        parseCodeBlock(code, targetLanguage, targetFile, metadata, prevChunks)
      } ?: makeDefaultCodeChunk(code, metadata, targetLanguage).also {
      MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.ParseResult(metadata, it.language, false, false, false))
    }
  }

  /**
   * Fallback parser that wraps the text unchanged and offers only the enabled actions, in the
   * order insert, new file, scratch file.
   */
  class DefaultCodeParser(
    private val offerInsert: Boolean = false,
    private val offerNewFile: Boolean = false,
    private val offerScratchFile: Boolean = false
  ) : CodeBlockParser {
    override val languages: List<MimeType> = listOf(MimeType.TEXT)
    override fun parse(response: String, metadata: SmlMetadata, language: MimeType, project: Project, context: PsiElement?, skipPostProcessing: Boolean): SmlConversation.CodeChunk = SmlConversation.CodeChunk(
      response,
      conversationId = "",
      metadata = metadata,
      language = language,
      actions = buildList {
        if (offerInsert) add(CodeBlockAction.INSERT_AT_CURSOR)
        if (offerNewFile) add(CodeBlockAction.NEW_FILE)
        if (offerScratchFile) add(CodeBlockAction.SCRATCH_FILE)
      }
    )
  }

}
