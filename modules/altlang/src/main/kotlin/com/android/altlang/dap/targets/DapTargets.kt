package com.android.altlang.dap.targets

import com.android.altlang.dap.core.session.DapRequestKind
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

/** The project's debug targets: every registered provider's, asked together (a project service). */
class DapTargets(private val project: Project) : Disposable {
  val providers: List<DapTargetsProvider> by lazy { DapTargetsProviderFactory.EP_NAME.extensionList.map { it.create(project) } }

  val changes: Flow<Unit>
    get() = providers.map { it.changes }.merge()

  suspend fun find(query: DapTargetQuery): List<DapTarget> = providers.flatMap { it.find(query) }.take(query.limit)

  suspend fun lookup(id: DapTargetId): DapTarget? = providers.firstOrNull { it.id == id.providerId }?.lookup(id)

  /** Where the target [id] is declared, by its own provider. */
  suspend fun declaration(id: DapTargetId): com.intellij.psi.PsiElement? =
    providers.firstOrNull { it.id == id.providerId }?.declaration(id)

  /** The surest match among the providers' (the first provider's on a tie). */
  suspend fun identify(query: DapIdentifyQuery): DapTargetMatch? =
    providers.mapNotNull { it.identify(query) }.maxByOrNull { it.confidence }

  /** Where work for the project's targets runs; it ends with the project. */
  val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override fun dispose() {
    scope.cancel()
  }

  private val resolutions = ConcurrentHashMap<Pair<DapTargetSelection, DapRequestKind>, Result<DapResolvedTarget>>()

  suspend fun resolve(selection: DapTargetSelection, purpose: DapRequestKind): DapResolvedTarget =
    runCatching {
      providers.firstOrNull { it.id == selection.targetId.providerId }?.resolve(selection, purpose)
        ?: throw DapTargetNotFoundException(selection.targetId)
    }.also { resolutions[selection to purpose] = it }.getOrThrow()

  /** The last resolution of [selection] for [purpose], or null when it was not resolved yet. */
  fun cachedResolution(selection: DapTargetSelection, purpose: DapRequestKind): Result<DapResolvedTarget>? = resolutions[selection to purpose]

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DapTargets = project.getService(DapTargets::class.java)
  }
}
