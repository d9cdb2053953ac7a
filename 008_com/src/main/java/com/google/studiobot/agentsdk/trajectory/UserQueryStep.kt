package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob
import kotlinx.serialization.Serializable

/**
 * Defines the common interface for all User Query steps.
 */
interface UserQueryStep : TextBaseStep {
  /** The type of the user query. */
  val queryType: UserQueryType

  /** The blobs attached to the user query. */
  val blobs: List<Blob>

  /**
   * Typed payloads attached to the user query.
   */
  val payloads: List<UserQueryPayload>

  /** A sealed interface representing the different types of payloads for a user query. */
  @Serializable
  sealed interface UserQueryPayload {
    /** A reference to content within a prompt. */
    @Serializable
    data class Reference(
      val promptString: String,  // The prompt string
      val textRangeStart: Int,   // Start offset to the prompt string
      val textRangeEnd: Int,     // End offset to the prompt string
    ) : UserQueryPayload
  }
}
