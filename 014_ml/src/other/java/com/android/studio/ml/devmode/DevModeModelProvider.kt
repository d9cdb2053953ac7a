/*
 * Wraps a backend ModelProvider so that transform and completion calls check DevModeCache first. A
 * hit is replayed after the wait chosen by DevModePlayback. A miss goes to the backend, and the
 * result is stored with its measured latency. The backend is created on first use and kept in
 * _backend, and the model wraps the backend's model in DevModeModel. The status flags and
 * onboarding are passed straight to the backend. The test hook swaps the backend and the model
 * together.
 */
package com.android.studio.ml.devmode

import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformService
import com.android.studio.ml.TransformSessionReport
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.VisibleForTesting

class DevModeModelProvider : ModelProvider {
  override val id: String
    get() = "com.android.studio.ml.DevModeModel"

  private var _backend: ModelProvider? = null
  private var _model: Model? = null
  val backend: ModelProvider
    get() {
      // Created on first access through getDevModeBackendModel and then reused until
      // setBackendModel replaces it.
      return _backend ?: getDevModeBackendModel().also { _backend = it }
    }

  private fun setBackend(value: ModelProvider) {
    _backend = value
  }

  override val isGeoLocked: Boolean
    get() = modelProvider.isGeoLocked

  override val isEnabled: Boolean
    get() = modelProvider.isEnabled

  override val isReadyForUse: Boolean
    get() = modelProvider.isReadyForUse

  override val model: Model
    get() {
      return _model ?: DevModeModel(backend.model).also { _model = it }
    }

  fun setModel(value: Model) {
    _model = value
  }

  private val transformServiceBackend: TransformService
    get() = backend.transformService

  inner class DevModeTransformService : TransformService {
    override fun supportsFeature(feature: TransformService.Feature): Boolean {
      return transformServiceBackend.supportsFeature(feature)
    }

    override fun supportsLanguage(language: MimeType): Boolean {
      return transformServiceBackend.supportsLanguage(language)
    }

    private suspend fun handleTransformation(
      request: TransformRequest?,
      refineQuery: String?,
      previousResult: TransformResult?,
      project: Project?
    ): Result<TransformResult> {
      val behavior = DevModePlayback.behavior
      // Refine and regenerate pass no request, so the cache key uses the previous result's
      // originalRequest. With an empty refinement, a regenerate looks up the same entry as the
      // original transform.
      val req = request ?: previousResult?.originalRequest
      val refinement = refineQuery ?: ""

      // With no key available, both the cache lookup and the miss check are skipped.
      if (req != null) {
        DevModeCache.transformCache
          .get(req, refinement)
          ?.let { (entry, result) ->
            behavior.replayWait(entry)
            return Result.success(result)
          }
        // In TEST and TEST_FAST this throws, so the backend is never reached on a miss.
        behavior.onCacheMiss()
      }
      val time1 = System.currentTimeMillis()
      val transformService = transformServiceBackend
      // A transform needs both a request and a project, and a refine needs a query and a previous
      // result. Any other call that has a previous result is treated as a regenerate.
      val result =
        when {
          request != null && project != null -> transformService.transform(request, project)
          refineQuery != null && previousResult != null ->
            transformService.refine(refineQuery, previousResult)
          previousResult != null -> transformService.regenerate(previousResult)
          else -> throw IllegalStateException("Unexpected missing data")
        }
      val time2 = System.currentTimeMillis()
      // Only successful results that have a key are cached. The elapsed time becomes the entry's
      // delay, so a 1200 ms backend call replays after 400 ms in FAST.
      if (result.isSuccess && req != null) {
        DevModeCache.transformCache.let {
          it.onNewTransform()
          it.put(req, refinement, result.getOrThrow(), time2 - time1)
        }
      }
      return result
    }

    override suspend fun transform(request: TransformRequest, project: Project) =
      handleTransformation(request, null, null, project)

    override suspend fun refine(query: String, previousResult: TransformResult) =
      handleTransformation(null, query, previousResult, null)

    override suspend fun regenerate(previousResult: TransformResult) =
      handleTransformation(null, null, previousResult, null)

    override fun reportSession(transformSessionReport: TransformSessionReport) {}
  }

  inner class DevModeCompletionModel : CompletionModel {
    override suspend fun complete(
      req: SmlCodeCompletionRequest
    ): SmlCodeCompletionResponse {
      val cache = DevModeCache.completionCache
      // Attempt to retrieve the result from the cache first.
      val cachedResult = cache.get(req)
      // The mode is read once per call, so a hit and a miss in the same call use the same mode.
      DevModePlayback.behavior.let { behavior ->
        if (cachedResult != null) {
          val (entry, result) = cachedResult
          behavior.replayWait(entry)
          return result
        }
        // The request prefix is passed as the miss description and shows up in the test-mode
        // exception message.
        behavior.onCacheMiss(req.prefix)
      }
      // If not in cache, fetch the inline suggestion from the backend.
      val time1 = System.currentTimeMillis()
      val result = completionModelBackend.complete(req)
      val time2 = System.currentTimeMillis()
      // Cache the fetched result with the delay relative to the request timestamp.
      cache.let {
        it.onNewCompletion()
        // The latency stored here is the delay that replayWait scales when this entry is later
        // served as a hit.
        it.put(req, result, time2 - time1)
      }
      return result
    }

    override fun isSupportedLanguage(mimeType: MimeType) =
      completionModelBackend.isSupportedLanguage(mimeType)
  }

  private val completionModelBackend: CompletionModel
    get() = backend.completionModel

  /**
   * These are created once, but they reach the backend through getters on every call, so they
   * follow a later backend replacement.
   */
  override val transformService: TransformService = DevModeTransformService()
  override val completionModel: CompletionModel = DevModeCompletionModel()

  override fun createOnboardingProvider(project: Project): OnboardingProvider {
    return modelProvider.createOnboardingProvider(project)
  }

  /** Exposes the backend ModelProvider that serves the DevModeModel */
  @VisibleForTesting
  internal val modelProvider: ModelProvider
    get() = backend

  /** Changes the backend ModelProvider */
  @VisibleForTesting
  internal fun setBackendModel(newBackendModel: ModelProvider) {
    setBackend(newBackendModel)
    // The model is rebuilt so that it wraps the new backend's model instead of the one cached for
    // the old backend.
    setModel(DevModeModel(newBackendModel.model))
  }
}
