// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SmlTransformEvent: one step of an AI code
// transformation session (request, response, shown, accepted or rejected), with builders in the protobuf style.
package com.google.wireless.android.sdk.stats

/**
 * Every unset field is null here, where protobuf getters give the default value or the default
 * instance.
 */
data class SmlTransformEvent(
  val sessionId: String?, val transformKind: TransformKind?, val transformPhase: TransformPhase?,
  val request: TransformRequest?, val response: TransformResponse?, val shown: TransformShown?,
  val accepted: TransformAccepted?, val rejected: TransformRejected?,
) {
  enum class TransformKind { UNKNOWN_KIND, CUSTOM, DOCUMENT, INTEGRATE_CODE_BLOCK }

  enum class TransformPhase { UNKNOWN_PHASE, INITIAL_TRANSFORM, REFINE, REGENERATE }

  data class TransformRequest(val contextLength: Int, val selectionLength: Int) {
    class Builder {
      private var contextLength = 0
      private var selectionLength = 0

      fun setContextLength(value: Int) = apply { contextLength = value }
      fun setSelectionLength(value: Int) = apply { selectionLength = value }
      fun build() = TransformRequest(contextLength, selectionLength)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class TransformError(val statusCode: Int) {
    class Builder {
      private var statusCode = 0

      fun setStatusCode(value: Int) = apply { statusCode = value }
      fun build() = TransformError(statusCode)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class TransformResult(val metadata: SmlResponseMetadata?, val latencyMs: Long) {
    class Builder {
      private var metadata: SmlResponseMetadata? = null
      private var latencyMs = 0L

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun setLatencyMs(value: Long) = apply { latencyMs = value }
      fun build() = TransformResult(metadata, latencyMs)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class TransformResponse(val backendError: TransformError?, val result: TransformResult?) {
    class Builder {
      private var backendError: TransformError? = null
      private var result: TransformResult? = null

      fun setBackendError(value: TransformError.Builder) = apply { backendError = value.build() }
      fun setResult(value: TransformResult.Builder) = apply { result = value.build() }
      fun build() = TransformResponse(backendError, result)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class TransformShown(val metadata: SmlResponseMetadata?) {
    class Builder {
      private var metadata: SmlResponseMetadata? = null

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun build() = TransformShown(metadata)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class TransformAccepted(val metadata: SmlResponseMetadata?) {
    class Builder {
      private var metadata: SmlResponseMetadata? = null

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun build() = TransformAccepted(metadata)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class TransformRejected(val metadata: SmlResponseMetadata?) {
    class Builder {
      private var metadata: SmlResponseMetadata? = null

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun build() = TransformRejected(metadata)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var sessionId: String? = null
    private var transformKind: TransformKind? = null
    private var transformPhase: TransformPhase? = null
    private var request: TransformRequest? = null
    private var response: TransformResponse? = null
    private var shown: TransformShown? = null
    private var accepted: TransformAccepted? = null
    private var rejected: TransformRejected? = null

    /**
     * Accepts null and stores it, whereas a protobuf setter throws NullPointerException on null
     * and clearSessionId() is the protobuf way to unset.
     */
    fun setSessionId(value: String?) = apply { sessionId = value }
    fun setTransformKind(value: TransformKind) = apply { transformKind = value }
    fun setTransformPhase(value: TransformPhase) = apply { transformPhase = value }
    /**
     * Takes only a built message, and setResponse, setShown, setAccepted and setRejected take only
     * a Builder; protobuf builders offer both overloads for each message field.
     */
    fun setRequest(value: TransformRequest) = apply { request = value }
    fun setResponse(value: TransformResponse.Builder) = apply { response = value.build() }
    fun setShown(value: TransformShown.Builder) = apply { shown = value.build() }
    fun setAccepted(value: TransformAccepted.Builder) = apply { accepted = value.build() }
    fun setRejected(value: TransformRejected.Builder) = apply { rejected = value.build() }
    fun build() = SmlTransformEvent(sessionId, transformKind, transformPhase, request, response, shown, accepted, rejected)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
