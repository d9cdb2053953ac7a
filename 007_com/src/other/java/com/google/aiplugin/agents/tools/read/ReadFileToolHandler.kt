/*
 * Resolves a path to a file, first in the injected file system and then in the jar file system. It
 * returns the file's document text only after the file passes the aiexclude check and lies in the
 * project's all-scope. Each failure maps to its own status and message.
 */
package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.search.GlobalSearchScope

/** Tool handler to read a file. */
class ReadFileToolHandler(
  val context: ToolContext,
  private val localFileSystem: VirtualFileSystem,
  val args: ReadFileArgs,
) : ToolHandler {
  private var readFileName: String? = null

  override suspend fun handle(): Response {
    // A path found in neither file system stops here, before any read lock is taken.
    val file =
      localFileSystem.refreshAndFindFileByPath(args.absolutePath)
        ?: JarFileSystem.getInstance().refreshAndFindFileByPath(args.absolutePath)
        ?: return Response(
          status = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
          toolOutput = "file not found",
        )
    return runReadAction {
      // Exclusion is checked first, so an excluded file outside the project reports blocked rather
      // than not in project.
      if (AiExcludeService.getInstance(context.project).isFileExcluded(file)) {
        return@runReadAction Response(
          status = Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
          toolOutput = "file blocked by aiexclude",
        )
      }
      // A null document also reports ERR_FILE_NOT_FOUND, but with the message could not get
      // document.
      val document =
        runReadAction { FileDocumentManager.getInstance().getDocument(file) }
          ?: return@runReadAction Response(
            status = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
            toolOutput = "could not get document",
          )
      if (GlobalSearchScope.allScope(context.project).contains(file)) {
        // Recorded only on the OK path.
        readFileName = file.name
        Response(status = Response.ToolExecutionStatus.OK, output = document.text)
      } else {
        Response(
          status = Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
          toolOutput = "file not in project",
        )
      }
    }
  }
}
