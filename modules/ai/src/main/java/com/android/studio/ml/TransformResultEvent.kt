package com.android.studio.ml

/** What the user did with a shown transform result, for the transform service's report of the session. */
sealed class TransformResultEvent(val transformResult: TransformResult) {
  /** The result was shown. */
  class Display(transformResult: TransformResult) : TransformResultEvent(transformResult)

  /** Part of the result's changes were accepted: [lineFragment]'s lines of [file], when known. */
  class AcceptPart(
    transformResult: TransformResult,
    val file: com.intellij.openapi.vfs.VirtualFile? = null,
    val lineFragment: com.intellij.diff.fragments.LineFragment? = null,
  ) : TransformResultEvent(transformResult)

  /** All of the result's changes were accepted. */
  class AcceptAll(transformResult: TransformResult) : TransformResultEvent(transformResult)
}

fun TransformResult.toAcceptPartEvent(
  file: com.intellij.openapi.vfs.VirtualFile? = null,
  lineFragment: com.intellij.diff.fragments.LineFragment? = null,
) = TransformResultEvent.AcceptPart(this, file, lineFragment)

fun TransformResult.toAcceptAllEvent() = TransformResultEvent.AcceptAll(this)
