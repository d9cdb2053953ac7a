// Stand-in for the analytics message com.google.wireless.android.sdk.stats.JourneyEngineErrorEvent: the journey engine
// failed for a reason, with a builder in the protobuf style (nothing is sent anywhere).
package com.google.wireless.android.sdk.stats

class JourneyEngineErrorEvent private constructor(val errorType: ErrorType) {
  enum class ErrorType {
    UNKNOWN_ERROR, ROBO_PORT_EXTRACTION_FAILED, AUTHENTICATION_FAILED, INSTRUMENTATION_FAILED, JOURNEY_READ_FAILED,
    ADB_FORWARDING_FAILED, ADB_INSTALL_FAILED,
  }

  class Builder {
    private var errorType = ErrorType.UNKNOWN_ERROR

    fun setErrorType(value: ErrorType) = apply { errorType = value }
    fun build() = JourneyEngineErrorEvent(errorType)
  }

  override fun toString() = "JourneyEngineErrorEvent(errorType=$errorType)"

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
