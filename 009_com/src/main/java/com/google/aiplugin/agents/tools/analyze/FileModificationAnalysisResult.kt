package com.google.aiplugin.agents.tools.analyze

/** What an edit changed in a file's warnings: those it fixed and those it introduced. */
data class FileModificationAnalysisResult(val warningsFixed: List<Warning>, val warningsIntroduced: List<Warning>) {
  val introduced: List<Warning>
    get() = warningsIntroduced

  val fixed: List<Warning>
    get() = warningsFixed

  /** [successOutput], then a summary and the list of the introduced warnings, for the model to fix them. */
  fun describe(successOutput: String): String =
    if (introduced.isEmpty()) successOutput
    else "$successOutput\n${introduced.summarize()}:\n${introduced.describe(null)}"
}
