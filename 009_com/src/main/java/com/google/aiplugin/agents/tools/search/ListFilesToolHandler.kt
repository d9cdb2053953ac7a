/*
 * Runs one `list_files` request in three steps. First it checks the path inside a read action.
 * Then it waits for the user's permission. Then it lists the allowed children inside a second read
 * action. The first read action fills the local `dir` and `outsideProject` values, and the listing
 * step reads them afterwards. Any failed check returns an error `Response` before permission is
 * asked. `_state` exposes the approval status to observers. `_searchResults` holds the entry names
 * of the last listing that found children.
 */
package com.google.aiplugin.agents.tools.search

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.permissions.FilePermission
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.search.GlobalSearchScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.util.concurrent.CancellationException

class ListFilesToolHandler(
  val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  val args: ListFilesToolArgs,
  override val approvalProvider: SettableApprovalProvider? =
    context.userApprovalProvider as? SettableApprovalProvider,
) : ToolHandlerWithApproval {
  @VisibleForTesting
  val _state = MutableStateFlow(DefaultToolStateWithApproval(isActive = true))
  override val state: StateFlow<DefaultToolStateWithApproval> = _state.asStateFlow()

  private val _searchResults = MutableStateFlow<List<String>>(emptyList())
  val searchResults: StateFlow<List<String>> = _searchResults.asStateFlow()

  /**
   * Cancellation while the user is still being asked turns the pending request into Rejected, so
   * observers do not see a prompt stuck in progress. The exception is then rethrown so that
   * cancellation still propagates.
   */
  override suspend fun handle(): Response =
    try {
      tryHandle()
    } catch (c: CancellationException) {
      val lastState = _state.value
      if (lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
        _state.value = lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      throw c
    }

  private suspend fun tryHandle(): Response {
    val aiExcludeService = AiExcludeService.getInstance(context.project)
    // Both values are assigned inside the read-action lambda below and read after it returns. The
    // lambda itself yields an error `Response`, or null when every check passes.
    var dir: VirtualFile? = null
    var outsideProject = false
    val errorResponse =
      runReadAction {
        val project = context.project
        try {
          dir =
            fileSystem.findFileByPath(args.absolutePath)
              ?: return@runReadAction Response.error(
                "directory not found",
                Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
              )

          // The project-scope test applies only when the permission model is off. When it is on,
          // directories outside the project are left to the permission request.
          if (
            !StudioBotFlags.getInstance().isPermissionModelEnabled &&
              !GlobalSearchScope.allScope(project).contains(dir!!)
          ) {
            return@runReadAction Response.error(
              "directory not in project",
              Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
            )
          }
          // This runs after the scope test, so with the permission model off, a missing directory
          // outside the project reports "not in project" rather than "not found".
          if (!dir!!.exists()) {
            return@runReadAction Response.error(
              "directory not found",
              Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
            )
          }
          if (!dir!!.isDirectory) {
            return@runReadAction Response.error(
              "$dir is not a directory",
              Response.ToolExecutionStatus.ERROR_OCCURRED,
            )
          }

          val exclusionStatus = aiExcludeService.getExclusionStatus(dir!!)
          when (exclusionStatus) {
            // Under the permission model, an out-of-project directory is allowed through and
            // marked. The marker later stops per-child exclusion checks for it.
            AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
              if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
                outsideProject = true
              } else {
                return@runReadAction Response.error(
                  "directory not in project or vcs roots",
                  Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
                )
              }
            }
            AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
              return@runReadAction Response.error(
                "directory blocked by aiexclude",
                Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
              )
            AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
              return@runReadAction Response.error(
                "directory blocked by gitignore",
                Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
              )
            AiExcludeService.ExclusionStatus.ALLOWED -> {}
          }
        } catch (e: Exception) {
          return@runReadAction Response.error(
            "Error listing directory: ${e.message}",
            Response.ToolExecutionStatus.ERR_IO_EXCEPTION,
          )
        }
        null
      }
    if (errorResponse != null) return errorResponse
    // Each approval status reported while waiting is published to `_state`.
    val approvalDecision =
      getAndWaitForPermission(
        context,
        FilePermissionRequest.request(
          context,
          File(args.absolutePath),
          FilePermission.FileOperation.LIST,
        ),
        alreadyChecked = true,
      ) {
        // A fresh state object replaces the old one, so every field except `approvalStatus` goes
        // back to its default value.
        _state.value = DefaultToolStateWithApproval(approvalStatus = it)
      }
    // Any decision other than Rejected lets the listing go ahead.
    return if (approvalDecision != UserApprovalProvider.ApprovalStatus.Rejected) {
      var anyExcluded = false
      val children =
        runReadAction {
          // The predicate drops excluded children and records that something was dropped. For an
          // out-of-project directory it keeps every child.
          VfsUtil.getChildren(dir!!) { file: VirtualFile ->
            val fileExcluded = !outsideProject && aiExcludeService.isFileExcluded(file)
            if (fileExcluded) {
              anyExcluded = true
            }
            !fileExcluded
          }
        }
      // An empty result is told apart by cause. A directory whose only child is excluded returns
      // the blocked error, while a directory with no children at all returns "directory is empty".
      if (children.isEmpty()) {
        if (anyExcluded) {
          Response.error(
            "directory is empty, and some files were blocked by gitignore or aiexclude rules",
            Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
          )
        } else {
          Response.success("directory is empty")
        }
      } else {
        // Directories get a trailing slash here, e.g. ["src/","build.gradle"], whereas the JSON
        // reply marks them with the `isDirectory` field instead.
        _searchResults.value = children.map { it.name + if (it.isDirectory) "/" else "" }
        Response.success(toJson(children))
      }
    } else {
      Response.error(
        "User rejected the proposed file read.",
        Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }
  }
}
