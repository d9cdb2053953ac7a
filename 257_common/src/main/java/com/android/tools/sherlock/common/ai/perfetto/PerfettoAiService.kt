/*
 * Contract for AI help on Perfetto traces: callers watch availability and send query or analysis
 * prompts with a trace path.
 */
package com.android.tools.sherlock.common.ai.perfetto

import com.android.tools.sherlock.common.system.utils.FeatureFlags
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

interface PerfettoAiService {
  val availability: StateFlow<Boolean>

  fun generateQuery(prompt: String, traceFilePath: String)

  fun analyzeTrace(prompt: String, traceFilePath: String)

  companion object {
    fun getInstance(project: Project): PerfettoAiService? {
      // Returns null when the Gemini flag is off, before any project service lookup.
      if (!FeatureFlags.geminiEnabled.get()) return null
      return project.getService(PerfettoAiService::class.java)
    }
  }
}
