package com.android.altlang.dap.targets

import com.android.altlang.dap.core.session.DapRequestKind
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.Flow

/** One source of debug targets (e.g. a build system's modules), known by [id]. */
interface DapTargetsProvider {
  val id: String

  /** Emits when the provider's targets changed. */
  val changes: Flow<Unit>

  suspend fun find(query: DapTargetQuery): List<DapTarget>

  suspend fun lookup(id: DapTargetId): DapTarget?

  /** The choices [target] offers, given the values already picked in [partial]. */
  suspend fun axes(target: DapTarget, partial: Map<String, String>): List<DapTargetAxis>

  /** The places in [file] that targets run from. */
  fun anchorsIn(file: PsiFile): List<DapTargetAnchor>

  suspend fun identify(query: DapIdentifyQuery): DapTargetMatch?

  /** Where the target is declared. */
  suspend fun declaration(id: DapTargetId): PsiElement?

  /** Makes [selection] ready for a [purpose] request; throws [DapTargetNotFoundException] for an unknown target. */
  suspend fun resolve(selection: DapTargetSelection, purpose: DapRequestKind): DapResolvedTarget
}
