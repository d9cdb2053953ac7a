// Stand-in for the analytics message com.google.wireless.android.sdk.stats.TestScenarioEvent: a request for test
// scenarios or what became of them, with builders in the protobuf style.
package com.google.wireless.android.sdk.stats

/**
 * An unset request or result is null here, where protobuf getters return the default instance.
 */
data class TestScenarioEvent(val request: TestScenarioRequest?, val testScenarioResult: TestScenarioResult?) {
  enum class GenerationType { GENERATION_TYPE_UNDEFINED, NEW_FILE, EXISTING_FILE }

  data class TestScenarioRequest(val contextLength: Int, val targetFileLanguage: EditorFileType, val testFileLanguage: EditorFileType) {
    class Builder {
      private var contextLength = 0
      private var targetFileLanguage = EditorFileType.UNKNOWN
      private var testFileLanguage = EditorFileType.UNKNOWN

      fun setContextLength(value: Int) = apply { contextLength = value }
      fun setTargetFileLanguage(value: EditorFileType) = apply { targetFileLanguage = value }
      fun setTestFileLanguage(value: EditorFileType) = apply { testFileLanguage = value }
      fun build() = TestScenarioRequest(contextLength, targetFileLanguage, testFileLanguage)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class TestScenarioResult(
    val misformattedResponseCount: Int, val generationType: GenerationType, val numAccept: Int, val numDecline: Int,
  ) {
    class Builder {
      private var misformattedResponseCount = 0
      private var generationType = GenerationType.GENERATION_TYPE_UNDEFINED
      private var numAccept = 0
      private var numDecline = 0

      fun setMisformattedResponseCount(value: Int) = apply { misformattedResponseCount = value }
      fun setGenerationType(value: GenerationType) = apply { generationType = value }
      fun setNumAccept(value: Int) = apply { numAccept = value }
      fun setNumDecline(value: Int) = apply { numDecline = value }
      fun build() = TestScenarioResult(misformattedResponseCount, generationType, numAccept, numDecline)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var request: TestScenarioRequest? = null
    private var testScenarioResult: TestScenarioResult? = null

    /**
     * Takes only built messages; protobuf builders also accept a Builder for each message field.
     */
    fun setRequest(value: TestScenarioRequest) = apply { request = value }
    fun setTestScenarioResult(value: TestScenarioResult) = apply { testScenarioResult = value }
    fun build() = TestScenarioEvent(request, testScenarioResult)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
