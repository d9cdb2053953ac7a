/*
 * Supplies chat-context attachments made of GEMINI.md or AGENT.md files and the markdown files
 * they mention with @path tokens. getContext first climbs from the selected editor's directory
 * through project directories, then checks the project base directory. Both searches feed one
 * shared set through processAgentMdFile, which keeps canonical files only once and adds their
 * @-referenced files. The set is then filtered through the AI exclude service and mapped to text
 * attachments. One feature flag gates both the context drawer entry and the context itself.
 */
package com.android.studio.ml.bot.context

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.util.projectRelativePath
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.project.stateStore
import icons.SmlIconsCompose
import java.io.IOException
import java.nio.file.InvalidPathException
import java.nio.file.Paths

private const val GEMINI_MD = "GEMINI.md"

/**
 * Used only when a directory has no GEMINI_MD child, so a directory contributes at most one of the
 * two names directly.
 */
private const val AGENT_MD = "AGENT.md"

/**
 * Provides the content of GEMINI.md/AGENT.md files relevant to the opened file.
 *
 * These are context-specific instructions generally for guiding the coding agent. This class
 * searches the current directory and all parent directories for GEMINI.md/AGENT.md files and @ mentioned
 * files to gather relevant context for the Agent.
 */
class AgentMdContextProvider : ChatContextProvider {
  private val logger = Logger.getInstance(AgentMdContextProvider::class.java)

  /**
   * Returning null when the flag is off hides this provider from the context drawer.
   */
  override suspend fun getContextDrawerDisplayInfo(project: Project): ContextDrawerDisplayInfo? =
    if (StudioBotFlags.instance.useAgentMdContext()) {
      ContextDrawerDisplayInfo(
        SmlBundle.message("sml.studiobot.context.provider.agent.md.files"),
        null,
        SmlIconsCompose.agentContext,
        0,
        true,
        SmlBundle.message("sml.studiobot.context.provider.agent.md.tooltip"),
      )
    } else {
      null
    }

  /**
   * Exclusion is checked per collected file, so a referenced file is kept even if the agent md
   * that mentions it is excluded, unless it is excluded itself.
   */
  override suspend fun getContext(project: Project): Collection<Attachment> =
    if (
      StudioBotFlags.instance.useAgentMdContext() &&
        service<StudioBotAppSettings>().isContextSharingEnabled(project)
    ) {
      val fileEditorManager = FileEditorManager.getInstance(project)
      // With no selected editor this is null and only the project base directory is searched.
      val currentFile = fileEditorManager.selectedEditor?.file
      val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)
      collectAgentMds(project, currentFile)
        .filterNot { aiExcludeService.isFileExcluded(it) }
        .map { agentMd ->
          Attachment.TextFile(
            file = agentMd.toNioPath(),
            isShortened = false,
            displayName = agentMd.projectRelativePath(project),
            isForCurrentActiveEditor = true,
          )
        }
    } else {
      emptyList()
    }

  private fun collectAgentMds(project: Project, startFile: VirtualFile?): List<VirtualFile> {
    // mutableSetOf keeps insertion order, so files from the nearest directory come first and root
    // results come last; canonical entries keep symlinked duplicates out.
    val agentMds = mutableSetOf<VirtualFile>()

    // Collect from the file's parent (abstract representation of FileEditorManager.currentFile)
    if (startFile != null) {
      collectAgentMdsInCurrentFileHierarchy(project, startFile, agentMds)
    }

    // Collect from the "Project Root" (abstract representation of Workspace directories / Projects
    // config)
    collectAgentMdsFromRoot(project, agentMds)

    return agentMds.toList()
  }

  private fun collectAgentMdsInCurrentFileHierarchy(
    project: Project,
    startFile: VirtualFile,
    agentMds: MutableSet<VirtualFile>,
  ) {
    // A directory start is searched itself, a file start from its parent; canonicalFile resolves
    // symlinks so the set compares real files.
    var currentDirectory = (if (startFile.isDirectory) startFile else startFile.parent)?.canonicalFile
    runReadAction {
      while (true) {
        val directory = currentDirectory ?: break
        // The climb ends at the first directory that is not in the project, so it never reads
        // above the project content.
        if (!ProjectFileIndex.getInstance(project).isInProject(directory)) break
        val agentMd = directory.findChild(GEMINI_MD) ?: directory.findChild(AGENT_MD)
        if (agentMd == null) {
          // Directories with neither file are passed over and the climb continues upward.
          currentDirectory = directory.parent?.canonicalFile
          continue
        }
        // A false result means this file was already in the set, so the climb stops there.
        if (processAgentMdFile(project, agentMd, agentMds)) {
          currentDirectory = directory.parent?.canonicalFile
        } else {
          // Already added the md file
          break
        }
      }
    }
  }

  private fun collectAgentMdsFromRoot(project: Project, agentMds: MutableSet<VirtualFile>) {
    val projectDir = findProjectBaseDir(project)?.canonicalFile
    runReadAction {
      if (projectDir != null && ProjectFileIndex.getInstance(project).isInProject(projectDir)) {
        val agentMd = projectDir.findChild(GEMINI_MD) ?: projectDir.findChild(AGENT_MD)
        if (agentMd != null) {
          // The result is ignored because only this one directory is checked here.
          processAgentMdFile(project, agentMd, agentMds)
        }
      }
    }
  }

  // Returns whether we should continue searching upward from the current directory.
  private fun processAgentMdFile(
    project: Project,
    agentMd: VirtualFile,
    agentMds: MutableSet<VirtualFile>,
  ): Boolean {
    val canonicalAgentMd = agentMd.canonicalFile ?: agentMd
    // A directory named like an agent md is skipped, but the upward search goes on.
    if (canonicalAgentMd.isDirectory) {
      return true
    }
    if (!agentMds.add(canonicalAgentMd)) {
      // Since we already had it, higher directories would have added it already (ie. this is a
      // symlink)
      // so return false which means to stop searching (cuz we would only find an already-added
      // directory)
      return false
    }
    // Referenced files are added but not processed, so their own @ tokens are not followed.
    val referencedFiles = findReferencedFiles(project, canonicalAgentMd)
    agentMds.addAll(referencedFiles)
    return true
  }

  private fun findReferencedFiles(project: Project, file: VirtualFile): List<VirtualFile> {
    val content =
      try {
        runReadAction { FileDocumentManager.getInstance().getDocument(file)?.text }
      } catch (e: IOException) {
        logger.warn("Could not read ${file.path}", e)
        return emptyList()
      }
    // A file with no document gives no references.
    if (content == null) return emptyList()

    val referencedFiles = mutableListOf<VirtualFile>()
    var currentIndex = 0
    while (currentIndex < content.length) {
      val atIndex = content.indexOf('@', currentIndex)
      if (atIndex == -1) break

      // For "see @docs/a.md now", atIndex is 4, potentialPath is "docs/a.md", and currentIndex
      // becomes 14, just past the token; a bare "@ " gives an empty path and moves on by one
      // character.
      val potentialPath = content.drop(atIndex + 1).takeWhile { !it.isWhitespace() }
      currentIndex = atIndex + potentialPath.length + 1

      if (potentialPath.isNotEmpty()) {
        val pathFile =
          try {
            Paths.get(potentialPath)
          } catch (exp: InvalidPathException) {
            logger.warn("Failed to parse file path", exp)
            continue
          }

        val absPath =
          try {
            // Relative paths resolve against the agent md's own directory; any failure here skips
            // just this token.
            file.parent.toNioPath().resolve(pathFile)
          } catch (exp: Exception) {
            logger.warn("Failed to resolve absolute path", exp)
            continue
          }

        // No refresh is requested, since this lookup runs inside a read action.
        val referencedFile = VfsUtil.findFileByIoFile(absPath.toFile(), false)
        // Only existing regular .md files inside the project are kept, so "@build.gradle" or
        // "@someone" are dropped, as is "@a.md," because the trailing comma becomes part of the
        // name.
        if (
          referencedFile != null &&
            VirtualFileUtil.isFile(referencedFile) &&
            referencedFile.extension == "md" &&
            ProjectFileIndex.getInstance(project).isInProject(referencedFile)
        ) {
          // Stored in canonical form so it deduplicates with files found by the directory climb.
          referencedFiles.add(referencedFile.canonicalFile ?: referencedFile)
        }
      }
    }
    return referencedFiles
  }

  private fun findProjectBaseDir(project: Project): VirtualFile? {
    // The base path comes from the project's state store; project.baseDir is used only when no
    // virtual file is found for it.
    val configFile = project.stateStore.projectBasePath.toFile()
    return VfsUtil.findFileByIoFile(configFile, true) ?: project.baseDir
  }
}
