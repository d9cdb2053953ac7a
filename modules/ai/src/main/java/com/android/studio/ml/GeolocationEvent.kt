package com.android.studio.ml

import aida.io.grpc.Status

/** A usage event reported to [MetricsReporter]; the reporters log it as it is. */
interface GeolocationEvent {
  /** The geo-lock probe of [modelId] was answered: not geo-locked. */
  data class Succeeded(val modelId: String) : GeolocationEvent

  /** The geo-lock probe of [modelId] failed, with the service's [status] when it gave one. */
  data class Failed(val modelId: String, val status: Status?) : GeolocationEvent
}
