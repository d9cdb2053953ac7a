package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import com.intellij.util.io.await
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for performing code completions from a model.
 */
interface CompletionModel {

  suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse

  fun isSupportedLanguage(mimeType: MimeType): Boolean

  /** The id of the model that completes, for metrics. */
  val modelId: String
    get() = ""

  fun flags(): CompletionFlags = object : CompletionFlags {}

  /** Whether the model's request quota allows completions now. */
  val quotaStatus: StateFlow<QuotaStatus>
    get() = MutableStateFlow(QuotaStatus.AVAILABLE)

  /** Whether the model could be reached by the last request. */
  val networkStatus: StateFlow<NetworkStatus>
    get() = MutableStateFlow(NetworkStatus.CONNECTED)

  enum class QuotaStatus { AVAILABLE, EXCEEDED }

  enum class NetworkStatus { CONNECTED, DISCONNECTED }


  /**
   * Simpler interface for use by adapters for java code.
   */
  abstract class JavaAdapter : CompletionModel {
    /**
     * Suspends until the future returned by completeWithFuture completes. A failed future surfaces
     * here as an exception.
     */
    final override suspend fun complete(req: SmlCodeCompletionRequest) =
      completeWithFuture(req).await()

    /**
     * The default is an already-completed future holding EMPTY, so adapters that don't override
     * this return no completions.
     */
    open fun completeWithFuture(req: SmlCodeCompletionRequest): Future<SmlCodeCompletionResponse> =
      CompletableFuture.completedFuture(SmlCodeCompletionResponse.EMPTY)

    final override fun isSupportedLanguage(mimeType: MimeType): Boolean =
      isSupportedLanguageString(mimeType.mimeType)

    /**
     * Java adapters receive only the raw MIME type string, not the MimeType object.
     */
    abstract fun isSupportedLanguageString(mimeTypeString: String): Boolean
  }
}
