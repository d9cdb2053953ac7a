/*
 * Models the events of a code transform as a sealed set of immutable data classes: a request, then
 * an error or success response, then whether the result was shown, accepted or rejected. All of
 * them share a kind, a phase and an optional session id.
 */
package com.android.studio.ml

import com.intellij.openapi.vfs.VirtualFile
import kotlin.time.Duration

/**
 * Because the interface is sealed, a when over TransformEvent can cover the six classes below
 * exhaustively, with no else branch.
 */
sealed interface TransformEvent {

  val kind: Kind
  val phase: Phase
  /**
   * Every event class defaults this to null, so an event built without a session id carries none.
   */
  val sessionId: String?

  enum class Kind {
    DOCUMENT,
    CUSTOM,
    INTEGRATE_CODE_BLOCK,
  }

  enum class Phase {
    INITIAL_TRANSFORM,
    REFINE,
    REGENERATE,
  }

  data class Request(
    val file: VirtualFile,
    val selectedLength: Int,
    val contextLength: Int,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent

  data class ErrorResponse(
    val status: Int,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent

  data class SuccessResponse(
    val metadata: SmlMetadata,
    val latency: Duration,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent

  data class TransformShown(
    val metadata: SmlMetadata,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent

  data class TransformAccepted(
    val metadata: SmlMetadata,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent

  data class TransformRejected(
    val metadata: SmlMetadata,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent
}
