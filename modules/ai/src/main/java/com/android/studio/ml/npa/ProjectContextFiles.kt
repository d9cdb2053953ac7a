package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

private val skippedDirectories = setOf("build", ".gradle", ".idea", ".git", ".agent")

/** The folders and files under [root], one a line and indented by depth; build outputs, hidden and AI-excluded ones are left out. */
fun getProjectDirectoryStructure(toolContext: ToolContext, root: VirtualFile): String = runReadAction {
  val excludes = AiExcludeService.getInstance(toolContext.project)
  buildString {
    fun visit(file: VirtualFile, depth: Int) {
      for (child in file.children.sortedBy { it.name }) {
        if (child.name in skippedDirectories || child.name.startsWith(".") || excludes.isFileExcluded(child)) continue
        append("  ".repeat(depth)).append(child.name).append(if (child.isDirectory) "/\n" else "\n")
        if (child.isDirectory) visit(child, depth + 1)
      }
    }
    visit(root, 0)
  }.trimEnd()
}

/** The files of [paths] (absolute, or relative to [root]) that exist and are not AI-excluded. */
fun getAdditionalContextFiles(toolContext: ToolContext, paths: List<String>, root: VirtualFile): List<VirtualFile> = runReadAction {
  val excludes = AiExcludeService.getInstance(toolContext.project)
  paths.mapNotNull { path ->
    (if (path.startsWith("/")) root.fileSystem.findFileByPath(path) else root.findFileByRelativePath(path))
      ?.takeIf { !it.isDirectory && !excludes.isFileExcluded(it) }
  }
}

private val imageTypes = mapOf("png" to MimeType.PNG, "jpg" to MimeType.JPEG, "jpeg" to MimeType.JPEG, "webp" to MimeType.WEBP)

/** A prompt showing the app's mockups (the images in the project's `input_images` folder), or null when there are none. */
fun readGeneratedImageAndAddToPrompt(context: InvocationContext): Prompt? {
  val images = File(context.project.basePath ?: return null, "input_images").listFiles().orEmpty()
    .filter { it.extension.lowercase() in imageTypes }.sortedBy { it.name }
  if (images.isEmpty()) return null
  return buildPrompt(context.project) {
    userMessage {
      text("The app's mockups: ${images.joinToString { it.name }}", emptyList())
      images.forEach { blob(it.readBytes(), imageTypes.getValue(it.extension.lowercase())) }
    }
  }
}
