package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.projectRelativePath
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response

/**
 * Handles invocations of [FindFilesTool].
 */
class FindFilesHandler(val context: ToolContext, val args: FindFilesArgs) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // Set first so the step carries the query while the search runs; the cast below relies on this
    // payload being a FindFilesPayload.
    step.updatePayload(FindFilesPayload(args))

    val foundFiles = FindFilesTool.findFiles(
      context.permissionChecker,
      args.query,
      context.project,
      maxResults = 100,
      searchPath = args.directory
    )
    step.setResponse(
      Response.success(FindFilesTool.formatResponse(foundFiles))
    )

    // Results are attached after the response, each also given a project-relative path.
    step.updatePayload {
      (it as FindFilesPayload).searchResults = foundFiles.map { file ->
        SearchResult(
          file.isDirectory,
          file.path,
          file.projectRelativePath(context.project)
        )
      }
    }
  }
}
