/*
 * Declares the agent tool "release_notes", which the annotations describe to the agent as
 * returning release notes for a library between a from version and a target version. Both
 * display-text methods build localized timeline messages from the same four argument fields.
 * createHandler passes the context and arguments to a ReleaseNotesToolHandler.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Provides release notes of a given library between from version and target version.",
  description = "Use this tool to understanding API changes between different versions of a library.",
  instructions = "Get the release notes between from version and target version."
)
@ToolResult(description = "Release notes documentation between the from and target versions.")
class ReleaseNotesTool: Tool<ReleaseNotesArgs> {
  override val name: String = "release_notes"
  
  @Nls
  override fun getRunningDisplayText(args: ReleaseNotesArgs): String {
    // Arguments go in the order group, artifact, fromVersion, targetVersion, so the bundle
    // message's placeholders must use that order.
    return SmlBundle.message("sml.studiobot.timeline.agent.tool.releaseNotes.running", args.group, args.artifact, args.fromVersion, args.targetVersion)
  }
  
  @Nls
  override fun getCompletedDisplayText(args: ReleaseNotesArgs): String {
    return SmlBundle.message("sml.studiobot.timeline.agent.tool.releaseNotes.completed", args.group, args.artifact, args.fromVersion, args.targetVersion)
  }
  
  /**
   * Each call builds a fresh handler, so per-call state belongs in the handler rather than in this
   * tool.
   */
  override fun createHandler(context: ToolContext, args: ReleaseNotesArgs): ToolHandler {
    return ReleaseNotesToolHandler(context, args)
  }
}
