/*
 * Fetches release notes for a library upgrade. The handler parses the current version and asks the
 * project's ReleaseNotesExtractor for the notes between it and the target. It joins them into one
 * Markdown text with a heading per version.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Version
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotesExtractor
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext

/** The arguments of [ReleaseNotesTool]: a library's Maven coordinates and the versions to compare. */
data class ReleaseNotesArgs(
  @ToolArgument(description = "The library's Maven group, e.g. androidx.core")
  val group: String,
  @ToolArgument(description = "The library's Maven artifact, e.g. core-ktx")
  val artifact: String,
  @ToolArgument(description = "The version the project uses now")
  val fromVersion: String,
  @ToolArgument(description = "The version to upgrade to")
  val targetVersion: String,
)

/** Answers the release notes of the versions after [ReleaseNotesArgs.fromVersion] up to the target, newest first. */
class ReleaseNotesToolHandler(private val context: ToolContext, private val args: ReleaseNotesArgs) : ToolHandler {
  override suspend fun handle(): Response {
    // Only the current version is parsed; the target goes into the query as the string given.
    val library = MavenLibrary(args.group, args.artifact, Version.parse(args.fromVersion))
    val notes = ReleaseNotesExtractor.getInstance(context.project).getReleaseNotes(ReleaseNotesQuery(library, args.targetVersion))
    // Null and empty both count as no notes and still answer success, so the agent gets a message
    // rather than a failure.
    if (notes.isNullOrEmpty()) return Response.success("No release notes found for ${args.group}:${args.artifact}")
    return Response.success(notes.sorted().joinToString("\n\n") { "## ${it.version}\n${it.text}" })
  }
}
