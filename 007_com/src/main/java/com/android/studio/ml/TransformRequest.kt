/*
 * Models the kinds of transform request as a sealed hierarchy, so a when over TransformRequest can
 * cover every subtype. Each request carries its file contexts and takes a creation time mark from
 * its time source when it is built. DocumentElement and CustomTransform have a test-only
 * constructor that takes an explicit TimeSource, while their public constructors use the monotonic
 * clock. The multimodal, Compose preview and suggested fix requests always use the monotonic
 * clock, and IntegrateCodeBlock uses it only as a default parameter.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.transform.TransformSlashCommand
import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import org.jetbrains.annotations.TestOnly

/**
 * Abstraction of the types of transform requests Studio Bot can fulfill.
 */
sealed class TransformRequest(
  val fileContexts: List<FileContext>,
  timeSource: TimeSource,
) {
  /**
   * The mark is taken once in the base initializer, so elapsedNow() on it measures time since the
   * request was built, using the source the subclass passed.
   */
  val creationTimeMark: TimeMark = timeSource.markNow()

  class DocumentElement
  @TestOnly
  constructor(
    val target: SmartPsiElementPointer<PsiElement>,
    fileContexts: List<FileContext>,
    timeSource: TimeSource,
  ) : TransformRequest(fileContexts, timeSource) {
    constructor(
      target: SmartPsiElementPointer<PsiElement>,
      fileContexts: List<FileContext>,
    ) : this(target, fileContexts, TimeSource.Monotonic)
  }

  class CustomTransform
  @TestOnly
  constructor(
    val query: String,
    fileContexts: List<FileContext>,
    timeSource: TimeSource,
    val slashCommand: TransformSlashCommand? = null,
    val blob: Blob? = null,
  ) : TransformRequest(fileContexts, timeSource) {
    constructor(
      query: String,
      fileContexts: List<FileContext>,
      slashCommand: TransformSlashCommand? = null,
      blob: Blob? = null,
    ) : this(query, fileContexts, TimeSource.Monotonic, slashCommand, blob)
  }

  /**
   * displayQuery defaults to query, so callers set it only when the text shown differs from the
   * text sent.
   */
  class MultimodalPreviewTransform(
    val query: String,
    fileContexts: List<FileContext>,
    val blob: Blob?,
    val displayQuery: String = query,
  ) : TransformRequest(fileContexts, TimeSource.Monotonic)

  class GenerateComposePreviewTransform(
    val query: String,
    fileContexts: List<FileContext>,
  ) : TransformRequest(fileContexts, TimeSource.Monotonic)

  class SuggestedFixTransform(
    val query: String,
    files: List<FileContext>
  ) : TransformRequest(files, TimeSource.Monotonic)


  /**
   * TransformRequest for integrating a code block.
   */
  class IntegrateCodeBlock(
    val project: Project,
    val chunk: CodeBlock,
    val metadata: List<IntegrateCodeBlockMetadata> = emptyList(),
    val botDiffLauncher: BotDiffLauncher? = null,
    val showDiffViewer: Boolean = true,
    fileContexts: List<FileContext> = emptyList(),
    timeSource: TimeSource = TimeSource.Monotonic,
  ) : TransformRequest(fileContexts, timeSource) {

    data class CodeBlock(
      val text: String,
      val index: Long,
      val language: MimeType? = null,
    )
  }
}
