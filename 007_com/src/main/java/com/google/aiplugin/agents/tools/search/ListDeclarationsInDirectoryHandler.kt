/*
 * Lists the declarations of each file directly inside one project directory and returns them as
 * JSON, all within a read action. The path is resolved through the injected file system, and a
 * missing, out-of-project, non-directory or aiexclude-blocked target gets an error Response. A
 * per-language summarizer is then asked for each non-excluded child file's declarations. One
 * running total caps declarations across all files at maxResults, and a trailing note reports
 * files never visited.
 */
package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

class ListDeclarationsInDirectoryHandler(
  val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  val args: ListDeclarationsArgs,
  val maxResults: Int,
) : ToolHandler {

  override suspend fun handle(): Response = readAction {
    // Serialized to JSON: the declarations found in one file
    data class DeclarationsInFile(val path: String, val declarations: List<*>)

    val project = context.project
    try {
      val dir =
        fileSystem.findFileByPath(args.absolutePath)
          ?: return@readAction Response(error = "directory not found")

      // The scope check runs before the exists check, so a stale entry outside the project is
      // reported as not in project.
      if (!GlobalSearchScope.allScope(project).contains(dir)) {
        return@readAction Response(error = "directory not in project")
      }

      if (!dir.exists()) {
        return@readAction Response(error = "directory not found")
      }
      if (!dir.isDirectory) {
        return@readAction Response(error = "$dir is not a directory")
      }

      val aiExcludeService = AiExcludeService.getInstance(project)
      if (aiExcludeService.isFileExcluded(dir)) {
        return@readAction Response(error = "directory blocked by aiexclude")
      }

      val psiDir =
        PsiManager.getInstance(project).findDirectory(dir)
          ?: return@readAction Response(error = "Could not find PsiDirectory")

      // Only direct PsiFile children are kept, so subdirectories are never entered; excluded files
      // are dropped here, so they never count as unsummarized.
      val files =
        psiDir.children.filterIsInstance<PsiFile>().filter {
          ProgressManager.checkCanceled()
          !aiExcludeService.isFileExcluded(it.virtualFile!!)
        }

      var totalDeclarationsFound = 0
      var nFilesSummarized = 0
      val result: MutableList<DeclarationsInFile> = mutableListOf()

      for (file in files) {
        ProgressManager.checkCanceled()
        val summarizer = CodeDeclarationSummarizer.getInstance(file.language)
        val declarations =
          summarizer
            .getDeclarationSummaries(file)
            .take(max(0, maxResults - totalDeclarationsFound))
        // Counted before the empty check, so a file yielding no declarations still counts as
        // summarized.
        ++nFilesSummarized

        // skip files with no results
        if (declarations.isEmpty()) continue
        totalDeclarationsFound += declarations.size

        result.add(DeclarationsInFile(file.virtualFile!!.path, declarations))

        if (totalDeclarationsFound >= maxResults) {
          // we have enough results
          break
        }
      }
      // Only files left after the break count: with 5 files and the limit hit on the 3rd, 2
      // remain; hitting it on the last file adds no note.
      val nFilesNotSummarized = files.size - nFilesSummarized
      val truncationMessage =
        if (nFilesNotSummarized > 0) {
          val limitReachedStr = "Limit of $maxResults results reached."
          val declarationsNotRetrieved =
            "Declarations not retrieved for $nFilesNotSummarized more files"
          "\n$limitReachedStr $declarationsNotRetrieved"
        } else ""
      Response(toolOutput = Gson().toJson(result) + truncationMessage)
    } catch (e: CancellationException) {
      // Rethrown so cancellation propagates instead of being logged and returned as an error.
      throw e
    } catch (e: Exception) {
      val log = Logger.getInstance(ListDeclarationsInDirectoryHandler::class.java)
      log.error(e)
      Response(error = "Error listing directory: ${e.message}")
    }
  }
}
