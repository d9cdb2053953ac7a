// Stand-in for the analytics message com.google.wireless.android.sdk.stats.JourneyFinishedEvent: a journey run ended,
// with its result, and a builder in the protobuf style (nothing is sent anywhere).
package com.google.wireless.android.sdk.stats

class JourneyFinishedEvent private constructor(val testResult: TestResult) {
  enum class TestResult { UNKNOWN, PASSED, FAILED, CANCELED, ABORTED }

  class Builder {
    private var testResult = TestResult.UNKNOWN

    fun setTestResult(value: TestResult) = apply { testResult = value }
    fun build() = JourneyFinishedEvent(testResult)
  }

  override fun toString() = "JourneyFinishedEvent(testResult=$testResult)"

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
