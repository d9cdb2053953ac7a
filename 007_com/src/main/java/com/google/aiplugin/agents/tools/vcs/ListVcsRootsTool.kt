/*
 * Answers a tool call by reporting the project's version-control roots as JSON: either all roots,
 * or only the root that holds a given file. The tool supplies its name, description and display
 * text, and createHandler builds a Handler bound to the tool context, file system and parsed Args.
 * Handler.handle picks a branch by whether contextFile still holds the "<null>" default. Both
 * branches pass an array of VcsRoot to createResponse, which maps each root to its path and type
 * and serializes a Result with Gson. Lookup failures come back as error Responses rather than
 * exceptions.
 */
package com.google.aiplugin.agents.tools.vcs

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsRoot
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.serialization.Serializable

/**
 * Tool that returns a list of all VCS roots in the project, along with their types (e.g., "Git").
 * If a context file is supplied, it only returns the VCS root that contains the context file
 * (or an error, if no VCS root contains the context file).
 */
class ListVcsRootsTool(
    private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
) : Tool<ListVcsRootsTool.Args> {

  override val name = "list_vcs_roots"

  override val description =
      """
        list_vcs_roots() returns all VCS roots in the current project, along with their type (e.g., Git).

        If a context file is provided, the tool returns only the VCS root containing that file (if any).

        Arguments:
          contextFile (optional): the absolute path of a file for which to find a VCS root
      """
      .trimIndent()

  /**
   * The "<null>" sentinel, not Kotlin null, marks an omitted argument, so this check and handle
   * must compare against the same string.
   */
  override fun getDisplayText(args: Args) =
    if (args.contextFile != "<null>") {
      "Finding VCS root for file"
    } else {
      "Finding VCS roots"
    }

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
      Handler(context, fileSystem, args)

  /**
   * Omitting contextFile from the serialized arguments yields "<null>", which selects the
   * all-roots branch.
   */
  @Serializable data class Args(val contextFile: String = "<null>")

  data class VcsRootInfo(val vcsRoot: String, val vcsType: String)

  data class Result(val roots: List<VcsRootInfo>)

  private class Handler(
      private val context: ToolContext,
      private val fileSystem: VirtualFileSystem,
      private val args: Args,
  ) : ToolHandler {
    override suspend fun handle(): Response {
      when {
        args.contextFile == "<null>" -> return handleWithoutContext()

        else -> return handleWithContext(args.contextFile)
      }
    }

    private fun handleWithContext(contextFile: String): Response {
      // A path the file system cannot resolve is reported as an error before any VCS lookup.
      val vFile = fileSystem.findFileByPath(contextFile) ?: return Response(error = "context file not found")
      // Yields null when no registered root contains the file, which leads to the second error
      // case.
      val vcsRoot = ProjectLevelVcsManager.getInstance(context.project).getVcsRootObjectFor(vFile)
      if (vcsRoot == null) {
        return Response(error = "VCS root not found for context file")
      }
      return createResponse(arrayOf(vcsRoot))
    }

    private fun handleWithoutContext(): Response {
      val allVcsRoots = ProjectLevelVcsManager.getInstance(context.project).allVcsRoots
      return createResponse(allVcsRoots)
    }

    private fun createResponse(vcsRoots: Array<VcsRoot>): Response {
      val vcsRootInfos =
        vcsRoots.map { root ->
          val path = root.path.path
          // A root with no VCS attached is labeled "<Unknown>" rather than dropped.
          val vcsType = root.vcs?.displayName ?: "<Unknown>"
          VcsRootInfo(vcsRoot = path, vcsType = vcsType)
        }
      // An empty roots array still succeeds and produces JSON such as {"roots":[]}.
      return Response(toolOutput = Gson().toJson(Result(vcsRootInfos)))
    }
  }
}
