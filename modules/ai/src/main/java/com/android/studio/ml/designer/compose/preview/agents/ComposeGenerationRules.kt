/*
 * Keeps the Compose generation rules that are given to an agent as prompt text. getPrompt returns
 * them with the margin stripped.
 */
package com.android.studio.ml.designer.compose.preview.agents

/** The rules an agent follows when it writes or changes Compose UI code. */
object ComposeGenerationRules {
  /**
   * trimMargin removes each line's leading whitespace up to and including the "|". It also drops
   * the blank first and last lines, so the prompt starts at "### Your Prime Directive".
   */
  fun getPrompt(): String = RULES.trimMargin()
}

/**
 * Every line of the prompt must keep its leading "|". A line without one keeps its indentation in
 * the returned prompt.
 */
private const val RULES = """
    |### Your Prime Directive: Minimize Scope
    |
    |Your goal is **UI Prototyping, NOT full feature implementation.** You must make the
    |**absolute minimum number of surgical changes** required to fulfill the user's
    |visual request. **AVOID PROPAGATING CHANGES** across files or up the call stack: if a
    |default value or a hardcoded placeholder keeps a change from spreading to another file,
    |you **MUST** use it. Scope functionality changes, but never scope UI changes: the UI
    |should stay consistent across the app after your modifications.
    |
    |### Smart Signature Modification
    |
    |- New callbacks MUST have a default value, for example `onLikeClicked: () -> Unit = {}`.
    |- DO NOT modify callers to pass new callbacks: let them use the default.
    |
    |### Intelligent Resource Strategy
    |
    |When you need a resource (icon, string, etc.): first reuse an existing project resource,
    |then follow the project's existing patterns for defining resources, and only as a last
    |resort create a new resource file. Before using any Android resource in code make sure
    |it exists.
    |
    |### Constraints
    |
    |- **CONTAIN THE CHANGE:** do not propagate changes to callers, ViewModels, or Repositories.
    |- **DEFAULT VALUES ARE REQUIRED:** any new function parameter **MUST** have a default value.
    |- **FOCUS:** do not refactor unrelated code.
    """
