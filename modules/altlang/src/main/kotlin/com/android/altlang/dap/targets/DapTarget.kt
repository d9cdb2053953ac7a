package com.android.altlang.dap.targets

/**
 * A thing the user can debug: its [id], name, [kind], the language profiles it is compatible with, the adapter
 * it prefers, and attributes its provider keeps for it.
 */
interface DapTarget {
  val id: DapTargetId
  val displayName: String
  val kind: DapTargetKind
  val compatibleProfileIds: Set<String>
  val preferredAdapterId: String?
  val hostAttributes: Map<String, String>

  /** The languages it is written in: its compatible profiles' ids. */
  val languageIds: Set<String>
    get() = compatibleProfileIds
}

data class DapPlainTarget(
  override val id: DapTargetId,
  override val displayName: String,
  override val kind: DapTargetKind,
  override val compatibleProfileIds: Set<String> = emptySet(),
  override val preferredAdapterId: String? = null,
  override val hostAttributes: Map<String, String> = emptyMap(),
) : DapTarget
