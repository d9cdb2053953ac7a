// Stand-in for the IDE's instrumented-test model JourneyActionArtifacts: what a journey step left behind, read from
// a test's additional artifacts (keys `...screenshot<N>` name the screenshot files, `...reasoning<N>` the model's
// reasoning, N counting the step's actions).
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

data class JourneyActionArtifacts(val screenshotImage: String?, val reasoning: String?) {
  companion object {
    @JvmStatic
    fun parseFromAdditionalTestArtifacts(artifacts: Map<String, String>): List<JourneyActionArtifacts> {
      fun numbered(kind: String) = artifacts.mapNotNull { (key, value) ->
        Regex("$kind(\\d+)$").find(key)?.groupValues?.get(1)?.toInt()?.let { it to value }
      }.toMap()
      val screenshots = numbered("screenshot")
      val reasonings = numbered("reasoning")
      return (screenshots.keys + reasonings.keys).sorted().map { JourneyActionArtifacts(screenshots[it], reasonings[it]) }
    }
  }
}
