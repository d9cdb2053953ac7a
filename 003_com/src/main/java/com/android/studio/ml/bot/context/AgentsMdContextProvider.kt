/*
 * Gathers agent instruction files, whose names come from AGENT_FILE_NAMES, as unchecked text
 * attachments for the chat, but only when the feature flag and per-project context sharing both
 * allow it. The files come from two passes into one shared set. The first climbs from the selected
 * editor's file through its parent directories. The second covers the project base directory and
 * everything below it. Each found file is canonicalized and deduplicated, and the Markdown files
 * it references with @ tokens are added after it. VFS access runs inside read actions.
 */
package com.android.studio.ml.bot.context

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.util.projectRelativePath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isFile
import com.intellij.project.stateStore
import icons.SmlIconsCompose
import java.io.IOException
import java.nio.file.InvalidPathException
import java.nio.file.Paths

/**
 * Provides AGENTS.md file as additional context for Studio Bot.
 */
@Suppress("UnstableApiUsage")
open class AgentsMdContextProvider : ChatContextProvider {
  private val logger = Logger.getInstance(AgentsMdContextProvider::class.java)

  companion object {
    // Order matters here: during the upward walk, only the first name present in a directory is
    // used.
    val AGENT_FILE_NAMES: List<String> = com.android.tools.idea.studiobot.util.AGENT_FILE_NAMES
  }

  /**
   * Returning null when the flag is off keeps this provider out of the context drawer.
   */
  override suspend fun getContextDrawerDisplayInfo(project: Project): ContextDrawerDisplayInfo? {
    if (StudioBotFlags.getInstance().useAgentsMdContext()) {
      return ContextDrawerDisplayInfo(
        SmlBundle.message("sml.studiobot.context.provider.agents.md.files"),
        null,
        SmlIconsCompose.agentContext,
        0,
        true,
        SmlBundle.message("sml.studiobot.context.provider.agents.md.tooltip"),
      )
    }
    return null
  }

  override suspend fun getContext(project: Project): Collection<Attachment> {
    if (StudioBotFlags.getInstance().useAgentsMdContext()) {
      val enabledPerUser =
        service<StudioBotAppSettings>().isContextSharingEnabled(project)
      if (enabledPerUser) {
        val selectedEditor =
          FileEditorManager.getInstance(project).selectedEditor
        // Each attachment keeps the absolute path plus a project-relative path, and starts
        // unchecked.
        return collectAgentsMds(project, selectedEditor?.file).map {
          Attachment.TextFile(
            path = it.toNioPath(),
            checked = false,
            contentPath = it.projectRelativePath(project),
            isAgentsMd = true,
          )
        }
      }
    }
    return emptyList()
  }

  /**
   * Finds all AGENTS.md files to be included as additional context.
   */
  private suspend fun collectAgentsMds(project: Project, currentOpenFile: VirtualFile?): List<VirtualFile> {
    // Kotlin's mutableSetOf keeps insertion order, so files found near the open file come before
    // root and nested ones.
    val agentsMds = mutableSetOf<VirtualFile>()

    // Collect direct parent AGENTS.md hierarchy for the currently open file.
    if (currentOpenFile != null) {
      collectAgentsMdsInCurrentFileHierarchy(project, currentOpenFile, agentsMds)
    }
    // Collect AGENTS.md files from project root and its subdirectories.
    collectAgentsMdsFromRoot(project, agentsMds)
    return agentsMds.toList()
  }

  /**
   * Finds all AGENTS.md files from the current file up to the root directories.
   */
  private suspend fun collectAgentsMdsInCurrentFileHierarchy(
    project: Project,
    currentFile: VirtualFile,
    agentsMds: MutableSet<VirtualFile>,
  ) {
    val currentFolder = if (currentFile.isDirectory) {
      currentFile
    } else {
      currentFile.parent
    }
    // canonicalFile resolves symbolic links; a file without a parent leaves this null, so no walk
    // happens.
    var currentDirectory: VirtualFile? = currentFolder?.canonicalFile

    runReadAction {
      while (currentDirectory != null) {
        // Each directory contributes at most one agent file, picked in AGENT_FILE_NAMES order.
        val agentsMd = AGENT_FILE_NAMES.firstNotNullOfOrNull { currentDirectory?.findChild(it) }
        // Stop once a file is seen again, e.g. through a symbolic link loop.
        if (agentsMd != null && !processAgentsMdFile(project, agentsMd, agentsMds)) {
          break
        }
        // The walk does not stop at the project root; it ends only when parent is null at the
        // filesystem root.
        currentDirectory = currentDirectory?.parent?.canonicalFile
      }
    }
  }

  /**
   * Collects AGENTS.md files from the project root and all subdirectories.
   */
  private suspend fun collectAgentsMdsFromRoot(project: Project, agentsMds: MutableSet<VirtualFile>) {
    val baseDir = project.findProjectBaseDir()
    val projectDir: VirtualFile? = baseDir?.canonicalFile

    runReadAction {
      if (projectDir == null) return@runReadAction

      // The root file is handled before the recursive scan, so it precedes nested files unless the
      // upward walk already added it.
      AGENT_FILE_NAMES.firstNotNullOfOrNull { projectDir.findChild(it) }?.let { rootAgents ->
        processAgentsMdFile(project, rootAgents, agentsMds)
      }

      // Unlike the upward walk, this pass matches every name in AGENT_FILE_NAMES, so one directory
      // can contribute several files.
      VfsUtil.collectChildrenRecursively(projectDir).forEach { file ->
        if (file.name in AGENT_FILE_NAMES) {
          processAgentsMdFile(project, file, agentsMds)
        }
      }
    }
  }

  /**
   * Process an AGENTS.md file and find its referenced files.
   */
  private fun processAgentsMdFile(
    project: Project,
    agentsMd: VirtualFile,
    agentsMds: MutableSet<VirtualFile>,
  ): Boolean {
    // Returns false when no canonical file can be resolved, which callers treat like a duplicate.
    val nonSymbolicLinkAgentsMd = agentsMd.canonicalFile ?: return false

    // A directory carrying an agent file name is ignored but still returns true, so the upward
    // walk goes on.
    if (!nonSymbolicLinkAgentsMd.isDirectory) {
      // In case of a symbolic link loop, the AGENTS.md file will only be looked at once.
      if (!agentsMds.add(nonSymbolicLinkAgentsMd)) return false

      // References are followed only one level, so referenced files are not scanned for their own
      // @ tokens.
      findReferencedFiles(project, nonSymbolicLinkAgentsMd).let {
        agentsMds.addAll(it)
      }
    }
    return true
  }

  fun findReferencedFiles(project: Project, file: VirtualFile): List<VirtualFile> {
    val content = try {
      runReadAction {
        String(file.contentsToByteArray())
      }
    } catch (e: IOException) {
      logger.warn("Could not read ${file.path}", e)
      return emptyList()
    }
    if (content == null) return emptyList()

    val result = mutableListOf<VirtualFile>()
    var index = 0

    while (index < content.length) {
      val atIndex = content.indexOf('@', startIndex = index)
      if (atIndex == -1) break

      val filePath = content.drop(atIndex + /* length of @ */ 1).takeWhile { !it.isWhitespace() }
      index = atIndex + filePath.length + /* length of @ */ 1

      if (filePath.isEmpty()) continue

      val pathFile = try {
        Paths.get(filePath)
      } catch (exp: InvalidPathException) {
        logger.warn("Failed to parse file path", exp)
        continue
      }

      val path = try {
        // Relative tokens resolve against the agent file's directory, while an absolute token
        // replaces it entirely.
        file.parent!!.toNioPath().resolve(pathFile)
      } catch (exp: Exception) {
        logger.warn("Failed to resolve absolute path", exp)
        continue
      }

      // Binary files or outside file trees
      VfsUtil.findFileByIoFile(path.toFile(), !ApplicationManager.getApplication().isReadAccessAllowed)?.let { foundFile ->
        if (foundFile.isFile && foundFile.extension == "md") {
          if (ProjectFileIndex.getInstance(project).isInProject(foundFile)) {
             result.add(foundFile.canonicalFile ?: foundFile)
          }
        }
      }
    }
    return result
  }

  /**
   * Attempts to find the base directory of the project.
   */
  private fun Project.findProjectBaseDir(): VirtualFile? {
    // Falls back to Project.baseDir when the stored base path has no VFS file.
    return VfsUtil.findFileByIoFile(stateStore.projectBasePath.toFile(), true) ?: baseDir
  }
}
