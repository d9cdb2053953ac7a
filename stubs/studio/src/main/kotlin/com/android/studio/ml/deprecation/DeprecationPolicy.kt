// Stand-in for the assistant's service-status API (what the model's server publishes for each version of the
// assistant): the policy of one version.
package com.android.studio.ml.deprecation

/** Whether this version of the assistant may still be used, and what its banner says when it is old. */
data class DeprecationPolicy(
  val status: DeprecationStatus,
  val header: String = "",
  val description: String = "",
  val showUpdateAction: Boolean = false,
) {
  enum class DeprecationStatus {
    SUPPORTED,
    /** Still works; a banner that can be closed asks to update. */
    DEPRECATED,
    /** No longer works: the chat is replaced by the banner. */
    UNSUPPORTED,
  }
}
