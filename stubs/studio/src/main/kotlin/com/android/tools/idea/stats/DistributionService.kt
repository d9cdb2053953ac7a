// Stand-in for the IDE's com.android.tools.idea.stats.DistributionService: the share of devices at each API level. The
// numbers come from the data file named by the system property studio.distributions (lines "apiLevel share"); without
// one there are none, and a refresh fails.
package com.android.tools.idea.stats

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Files
import java.nio.file.Path

@Service(Service.Level.APP)
class DistributionService {
  /** Each API level with the share of devices running it (0 to 1). */
  data class Distribution(val apiLevel: Int, val share: Double)

  private var distributions: List<Distribution>? = null

  fun getDistributions(): List<Distribution>? = distributions

  fun refresh(onSuccess: Runnable, onError: Runnable, itemsAlreadyLoaded: Boolean) {
    val file = System.getProperty("studio.distributions")?.let(Path::of)?.takeIf(Files::isRegularFile)
    if (file == null) {
      onError.run()
      return
    }
    distributions = Files.readAllLines(file).mapNotNull { line ->
      val parts = line.trim().split(Regex("\\s+"))
      parts.getOrNull(0)?.toIntOrNull()?.let { level -> parts.getOrNull(1)?.toDoubleOrNull()?.let { Distribution(level, it) } }
    }
    onSuccess.run()
  }

  companion object {
    @JvmStatic fun getInstance(): DistributionService = service()

    /** The share of devices at [apiLevel] or above, or -1 without [distributions]. */
    @JvmStatic
    fun getSupportedDistributionForApiLevel(apiLevel: Int, distributions: List<Distribution>?): Double =
      distributions?.filter { it.apiLevel >= apiLevel }?.sumOf { it.share } ?: -1.0
  }
}
