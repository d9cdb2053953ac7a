/*
 * Resolves a path from the tool arguments to a virtual file and its PSI file, rejects files
 * outside the project or excluded by aiexclude or gitignore, then runs FileCritic and returns its
 * warnings as JSON. Each rejection or failed step ends in an error Response with its own status.
 * Cancellation is rethrown, while any other throwable is logged and becomes an error response.
 */
package com.google.aiplugin.agents.tools.analyze

import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiManager
import java.util.concurrent.CancellationException

/** Tool for analyzing a file */
class AnalyzeFileToolHandler(
  val context: ToolContext, private val fileSystem: VirtualFileSystem, val args: AnalyzeFileToolArgs
) : ToolHandler {

  override suspend fun handle(): Response {
    val project = context.project
    return try {
      // Refreshing before lookup lets a file written to disk since the last sync still be found.
      val vFile = fileSystem.refreshAndFindFileByPath(args.absolutePath)
      // PSI lookup needs read access; the pair keeps the virtual file so a missing file and a
      // missing PSI file get different errors.
      val (file, psiFile) = runReadAction {
        vFile to vFile?.let { PsiManager.getInstance(project).findFile(it) }
      }
      if (file == null) {
        return Response.error("file not found: ${args.absolutePath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      }

      if (psiFile == null) {
        return Response.error("could not get PSI file", ToolExecutionStatus.ERROR_OCCURRED)
      }

      // The when covers every status, and only ALLOWED yields null, letting analysis proceed.
      val exclusionResponse = readAction {
        when (AiExcludeService.getInstance(context.project).getExclusionStatus(file)) {
          ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
            Response.error("file not in project or vcs roots", ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)

          ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
            Response.error("file blocked by aiexclude", ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)

          ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
            Response.error("file blocked by gitignore", ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)

          // Continue with FileCritic analysis
          ExclusionStatus.ALLOWED -> null
        }
      }
      if (exclusionResponse != null) {
        return exclusionResponse
      }

      val fileAnalysis = FileCritic.analyzeFile(project, psiFile.virtualFile!!)
      // A null analysis or null warnings both fall to the timed-out error, but an empty warnings
      // list still succeeds as "[]".
      fileAnalysis?.warnings?.let { warnings -> Response.success(Gson().toJson(warnings)) }
        ?: Response.error("Failed to analyze file", ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT)
    } catch (t: Throwable) {
      // Rethrowing keeps coroutine cancellation from being logged and reported as a tool error.
      if (t is CancellationException) throw t
      thisLogger().error(t)
      Response.error("Error analyzing file: ${t.message}", ToolExecutionStatus.ERROR_OCCURRED)
    }
  }
}
