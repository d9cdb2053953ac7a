package com.android.studio.ml

/** What the user did with a shown transform result, for the transform service's report of the session. */
sealed class TransformResultEvent(val transformResult: TransformResult) {
  /** The result was shown. */
  class Display(transformResult: TransformResult) : TransformResultEvent(transformResult)

  /** Part of the result's changes were accepted. */
  class AcceptPart(transformResult: TransformResult) : TransformResultEvent(transformResult)

  /** All of the result's changes were accepted. */
  class AcceptAll(transformResult: TransformResult) : TransformResultEvent(transformResult)
}

fun TransformResult.toAcceptPartEvent() = TransformResultEvent.AcceptPart(this)

fun TransformResult.toAcceptAllEvent() = TransformResultEvent.AcceptAll(this)
