/*
 * Wraps a backend ModelProvider and records and replays its code completions and transforms
 * through DevModeCache. On each completion or transform call, a cache hit goes to
 * DevModePlayback.behavior.replayWait with the recorded latency and then returns the stored
 * result. A miss calls the backend, times the call in milliseconds and stores the result with that
 * duration. The backend is resolved from getDevModeBackendModel on first access and can be swapped
 * with setBackendModel, which also rewraps the model. Many other members forward to the backend
 * through modelProvider.
 */
package com.android.studio.ml.devmode

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.CitationHandler
import com.android.studio.ml.CompletionFlags
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.PrivacyOptOutSubmitter
import com.android.studio.ml.ReferenceLookupProvider
import com.android.studio.ml.SmlCodeCompletionEventListener
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.SmlCodeEditedListener
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformService
import com.android.studio.ml.TransformSessionReport
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

class DevModeModelProvider : ModelProvider {
  override val id: String = "com.android.studio.ml.DevModeModel"

  override fun displayName(): String = super.displayName()

  @Suppress("OverridingDeprecatedMember", "DEPRECATION")
  override val welcomeTextHtmlOverride: String?
    get() = super.welcomeTextHtmlOverride

  @Suppress("OverridingDeprecatedMember", "DEPRECATION")
  override val privacyPolicyHtmlOverride: String?
    get() = super.privacyPolicyHtmlOverride

  override val transformService: TransformService = DevModeTransformService()

  override val completionModel: CompletionModel = DevModeCompletionModel()

  /**
   * Filled on the first read of backend, or earlier by setBackendModel.
   */
  private lateinit var _backend: ModelProvider

  var backend: ModelProvider
    get() {
      // The isInitialized check keeps the first read from throwing
      // UninitializedPropertyAccessException and runs getDevModeBackendModel only while the field
      // is unset.
      if (!::_backend.isInitialized) _backend = getDevModeBackendModel()
      return _backend
    }
    /**
     * Private, so outside code replaces the backend only through setBackendModel, which keeps
     * model in step.
     */
    private set(value) {
      _backend = value
    }

  private lateinit var _model: Model

  override var model: Model
    get() {
      // Return the backend model wrapped in a dev model.
      if (!::_model.isInitialized) _model = DevModeModel(backend.model)
      return _model
    }
    set(value) {
      // Replaces the wrapper alone; the backend that completions and transforms use is unchanged.
      _model = value
    }

  inner class DevModeCompletionModel : CompletionModel {
    /**
     * A cache entry pairs the recorded duration (first) with the response (second); if the backend
     * took 350 ms, a later identical request skips the backend and passes 350 to replayWait.
     */
    override suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse {
      val cache = DevModeCache.completionCache
      val cached = cache.get(req)
      val behavior = DevModePlayback.behavior
      cached?.run {
        behavior.replayWait(first)
        return second
      }
      // Only misses reach this point, so the behavior sees the prefix of every request that goes
      // to the backend.
      behavior.onCacheMiss(req.prefix)
      val now = System.currentTimeMillis()
      val output = completionModelBackend.complete(req)
      val elapsed = System.currentTimeMillis() - now
      // The new-completion hook runs before the entry is stored.
      cache.onNewCompletion()
      cache.put(req, output, elapsed)
      return output
    }

    /**
     * Flags and language support follow the backend, while quota and network status use the
     * interface defaults.
     */
    override fun flags(): CompletionFlags = completionModelBackend.flags()

    override val quotaStatus: StateFlow<CompletionModel.QuotaStatus>
      get() = super.quotaStatus

    override val networkStatus: StateFlow<CompletionModel.NetworkStatus>
      get() = super.networkStatus

    override fun isSupportedLanguage(mimeType: MimeType): Boolean =
      completionModelBackend.isSupportedLanguage(mimeType)
  }

  inner class DevModeTransformService : TransformService {

    /**
     * Shared path for transform, refine and regenerate; which backend call runs depends on which
     * arguments are non-null.
     */
    private suspend fun handleTransformation(
      request: TransformRequest? = null,
      refineQuery: String? = null,
      previousResult: TransformResult? = null,
      project: Project? = null,
    ): Result<TransformResult> {
      val cacheBehavior = DevModePlayback.behavior

      // In case of refine or regenerate, the original request is in the previous result.
      val keyRequest = request ?: previousResult?.originalRequest
      val keyRefine = refineQuery ?: ""
      // With no request and no originalRequest, both the lookup and the store are skipped and the
      // backend is always called.
      if (keyRequest != null) {
        val cache = DevModeCache.transformCache
        // Cache reads and writes on this path run inside readAction.
        val entry = readAction { cache.get(keyRequest, keyRefine) }
        if (entry != null) {
          cacheBehavior.replayWait(entry.first)
          return Result.success(entry.second)
        }
        cacheBehavior.onCacheMiss()
      }
      val now = System.currentTimeMillis()
      // Order matters: a transform needs both request and project; refine needs a query and
      // previous result; a previous result alone means regenerate; anything else throws
      // IllegalStateException.
      val result =
        when {
          request != null && project != null -> transformServiceBackend.transform(request, project)
          refineQuery != null && previousResult != null ->
            transformServiceBackend.refine(refineQuery, previousResult)
          previousResult != null -> transformServiceBackend.regenerate(previousResult)
          else -> error("Unexpected missing data")
        }
      val end = System.currentTimeMillis()
      // Only successes are recorded, so a failed call returns as is and is retried on the next
      // identical request.
      if (result.isSuccess && keyRequest != null) {
        val cache = DevModeCache.transformCache
        cache.onNewTransform()
        readAction { cache.put(keyRequest, keyRefine, result.getOrThrow(), end - now) }
      }
      return result
    }

    override suspend fun transform(
      request: TransformRequest,
      project: Project,
    ): Result<TransformResult> {
      return handleTransformation(request = request, project = project)
    }

    override suspend fun refine(
      query: String,
      previousResult: TransformResult,
    ): Result<TransformResult> {
      return handleTransformation(refineQuery = query, previousResult = previousResult)
    }

    override suspend fun regenerate(previousResult: TransformResult): Result<TransformResult> {
      return handleTransformation(previousResult = previousResult)
    }

    override fun supportsFeature(feature: TransformService.Feature): Boolean =
      transformServiceBackend.supportsFeature(feature)

    override fun supportsLanguage(language: MimeType): Boolean =
      transformServiceBackend.supportsLanguage(language)

    /**
     * Slash commands, quota, integration support and the remaining defaults come from the
     * interface, not the backend.
     */
    override fun slashCommands(project: Project) = super.slashCommands(project)

    override fun hasExceededQuota() = super.hasExceededQuota()

    override suspend fun integrateCodeBlock(request: TransformRequest.IntegrateCodeBlock) =
      throw NotImplementedError()

    override fun canIntegrateCodeBlock(request: TransformRequest.IntegrateCodeBlock) =
      super.canIntegrateCodeBlock(request)

    /**
     * Reports are dropped here rather than forwarded to the backend.
     */
    override fun reportSession(transformSessionReport: TransformSessionReport) {
      // Sessions are not reported in dev mode.
    }
  }

  /**
   * Re-read from backend on each access, so both delegates follow a later setBackendModel.
   */
  private val completionModelBackend: CompletionModel
    get() = backend.completionModel

  private val transformServiceBackend: TransformService
    get() = backend.transformService

  /**
   * modelProvider is the backend, so these members forward to whichever backend is current.
   */
  override val citationHandler: CitationHandler
    get() = modelProvider.citationHandler

  /** Returns the reference lookup providers of the backend provider. */
  override val referenceLookupProviders: List<ReferenceLookupProvider>
    get() = backend.referenceLookupProviders

  override val isEnabled: Boolean
    get() = modelProvider.isEnabled
  override val state: ModelProvider.State
    get() = modelProvider.state
  override val supportsEnterpriseTier: Boolean
    get() = modelProvider.supportsEnterpriseTier
  override val modelIssueFlow: Flow<ModelIssue>
    get() = modelProvider.modelIssueFlow

  override fun createOnboardingProvider(project: Project) =
    modelProvider.createOnboardingProvider(project)

  override fun configurableContributors() = modelProvider.configurableContributors()

  override fun getStatusBarActions(
    project: Project,
    coroutineScope: CoroutineScope,
  ): List<AnAction> = modelProvider.getStatusBarActions(project, coroutineScope)

  override val codeEditedListener: SmlCodeEditedListener?
    get() = modelProvider.codeEditedListener

  override val completionEventListener: SmlCodeCompletionEventListener?
    get() = modelProvider.completionEventListener

  override val errorHandler: ErrorHandler
    get() = modelProvider.errorHandler

  override val privacyOptOutSubmitter: PrivacyOptOutSubmitter?
    get() = modelProvider.privacyOptOutSubmitter

  override fun metricsReporter(): MetricsReporter = modelProvider.metricsReporter()

  override fun reportClientEvent(event: ChatBotEvent) {
    modelProvider.reportClientEvent(event)
  }

  /**
   * Alias for backend, used by the forwarding members.
   */
  internal val modelProvider: ModelProvider
    get() = backend

  /**
   * Sets the backend first, then wraps the new backend's model, so model and the delegates refer
   * to the same provider.
   */
  internal fun setBackendModel(newBackendModel: ModelProvider) {
    backend = newBackendModel
    model = DevModeModel(newBackendModel.model)
  }
}
