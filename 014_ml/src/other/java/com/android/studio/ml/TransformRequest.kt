/*
 * Models a transform request as either a free-form query with an optional slash command or a
 * target element held by a smart pointer. Both carry file contexts and take a time mark at
 * construction; the public secondary constructors use the monotonic clock, while the
 * TimeSource-taking ones are for tests.
 */
package com.android.studio.ml

import com.android.studio.ml.transform.TransformSlashCommand
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import kotlin.time.TimeSource
import org.jetbrains.annotations.TestOnly

sealed class TransformRequest private constructor(
  val fileContexts: List<FileContext>,
  timeSource: TimeSource,
) {
  /**
   * Taken once when the request is built, so its elapsed time measures the request's age.
   */
  val creationTimeMark = timeSource.markNow()

  class CustomTransform
  @TestOnly
  constructor(
    val query: String,
    fileContexts: List<FileContext>,
    timeSource: TimeSource,
    val slashCommand: TransformSlashCommand? = null,
  ) : TransformRequest(fileContexts, timeSource) {
    constructor(
      query: String,
      fileContexts: List<FileContext>,
      slashCommand: TransformSlashCommand? = null,
    ) : this(query, fileContexts, TimeSource.Monotonic, slashCommand)
  }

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
}
