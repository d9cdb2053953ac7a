/*
 * Models a vitals metric identifier as a closed set: two known metrics with readable labels, plus
 * a fallback that keeps any other string and shows it as it is.
 */
package com.android.tools.idea.findings.model

sealed interface VitalsMetric {
  val raw: String
  val displayName: String

  data object UserPerceivedCrashRate : VitalsMetric {
    override val raw = "userPerceivedCrashRate"
    override val displayName = "User-perceived crash rate"
  }

  data object UserPerceivedAnrRate : VitalsMetric {
    override val raw = "userPerceivedAnrRate"
    override val displayName = "User-perceived ANR rate"
  }

  data class Unknown(override val raw: String) : VitalsMetric {
    override val displayName: String
      get() = raw
  }

  companion object {
    /**
     * The match is exact and case-sensitive: "userPerceivedAnrRate" yields the singleton, while
     * "UserPerceivedAnrRate" becomes Unknown.
     */
    fun fromProto(metric: String): VitalsMetric =
      when (metric) {
        UserPerceivedCrashRate.raw -> UserPerceivedCrashRate
        UserPerceivedAnrRate.raw -> UserPerceivedAnrRate
        else -> Unknown(metric)
      }
  }
}
