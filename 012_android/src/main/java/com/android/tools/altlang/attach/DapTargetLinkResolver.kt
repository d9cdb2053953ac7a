/*
 * Maps DAP target ids and identify queries to links that hold smart pointers to PSI declarations,
 * and memoizes both hits and misses in two concurrent maps. A query resolves through identify,
 * then lookup, then resolveForTarget, so it also fills the target map. The coroutine started at
 * construction runs for the lifetime of the given scope. A cached link is returned only while its
 * element is still valid; otherwise it is resolved again.
 */
package com.android.tools.altlang.attach

import com.android.altlang.dap.targets.DapIdentifyQuery
import com.android.altlang.dap.targets.DapTargetId
import com.android.altlang.dap.targets.DapTargetMatch
import com.android.altlang.dap.targets.DapTargets
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Caches DAP target → PSI mappings. The cache is cleared whenever the
 * [DapTargets.changes] flow emits; cached lookups also re-check [PsiElement.isValid]
 * before returning a link.
 */
class DapTargetLinkResolver(
  private val project: Project,
  private val dapTargets: DapTargets,
  scope: CoroutineScope,
) {
  /**
   * Optional.empty() marks a known miss, because ConcurrentHashMap cannot store null values. An
   * absent key means the entry has not been resolved since the last clear.
   */
  private val byTargetId = ConcurrentHashMap<DapTargetId, Optional<DapTargetLink>>()
  private val byIdentifyQuery = ConcurrentHashMap<DapIdentifyQuery, Optional<DapTargetLink>>()

  init {
    scope.launch(Dispatchers.Default) {
      dapTargets.changes.collect {
        clearCache()
      }
    }
  }

  fun clearCache() {
    byTargetId.clear()
    byIdentifyQuery.clear()
  }

  /**
   * A cached miss returns null without asking dapTargets again until the cache is cleared. A stale
   * link is re-resolved, and the new result overwrites the entry.
   */
  suspend fun resolveForTarget(targetId: DapTargetId, displayName: String): DapTargetLink? {
    val cached = byTargetId[targetId]
    if (cached != null) {
      if (cached.isEmpty) return null
      val link = cached.get()
      // The pointer yields null once its element is gone, and that counts as stale just like an
      // invalid element.
      val valid = readAction { link.pointer.element?.isValid ?: false }
      if (valid) return link
      // Stale; fall through and re-resolve.
    }

    val element = dapTargets.declaration(targetId)
    val link = element?.let {
      readAction {
        // The declaration can become invalid before the read action runs. In that case null is
        // returned and cached as a miss.
        if (!it.isValid) return@readAction null
        DapTargetLink(targetId, displayName, SmartPointerManager.getInstance(project).createSmartPsiElementPointer(it))
      }
    }
    byTargetId[targetId] = Optional.ofNullable(link)
    return link
  }

  suspend fun resolveForQuery(query: DapIdentifyQuery): DapTargetLink? {
    val cached = byIdentifyQuery[query]
    if (cached != null) {
      if (cached.isEmpty) return null
      val link = cached.get()
      val valid = readAction { link.pointer.element?.isValid ?: false }
      if (valid) return link
    }

    val match = dapTargets.identify(query)
    // Matches ranked below LIKELY are cached as misses, so an uncertain identification never
    // produces a link.
    if (match == null || match.confidence < DapTargetMatch.Confidence.LIKELY) {
      byIdentifyQuery[query] = Optional.empty()
      return null
    }
    val targetId = match.selection.targetId
    val target = dapTargets.lookup(targetId)
    if (target == null) {
      byIdentifyQuery[query] = Optional.empty()
      return null
    }
    // Resolving through resolveForTarget fills the target map as well and takes the display name
    // from the looked-up target. A miss there is cached as a miss for this query too.
    val link = resolveForTarget(target.id, target.displayName)
    byIdentifyQuery[query] = Optional.ofNullable(link)
    return link
  }
}
