package com.android.altlang.dap.runkit.cards

/** What a provider offers an editor: command phases, cards, editor contributions, tokens and launch scopes. */
data class DapCardSet(
  val phases: List<DapCommandPhase> = emptyList(),
  val cards: List<DapCardDescriptor> = emptyList(),
  val symbolDirectories: List<DapEditorContribution> = emptyList(),
  val optionsGroupTitle: String = "Options",
  val launchTokens: List<DapLaunchToken> = emptyList(),
  val scopes: List<DapLaunchScope> = emptyList(),
) {
  /** The editor contributions: the symbol directories. */
  val editors: List<DapEditorContribution> get() = symbolDirectories
}
