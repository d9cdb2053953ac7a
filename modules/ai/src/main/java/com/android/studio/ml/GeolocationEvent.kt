package com.android.studio.ml

import aida.io.grpc.Status

/** A usage event reported to [MetricsReporter]; the reporters log it as it is. */
interface GeolocationEvent {
  /** The model whose geo-lock was probed. */
  val modelId: String

  /** Whether the probe was answered. */
  val isSuccessful: Boolean
    get() = this is Succeeded

  /** The geo-lock probe of [modelId] was answered: not geo-locked. */
  data class Succeeded(override val modelId: String) : GeolocationEvent

  /** The geo-lock probe of [modelId] failed, with the service's [status] when it gave one. */
  data class Failed(override val modelId: String, val status: Status?) : GeolocationEvent
}
