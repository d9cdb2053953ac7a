package com.google.aiplugin.agents

import com.google.gson.Gson
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path

/** Wrapper around [VirtualFileSystem.findFileByPath] that refreshes the file system if needed */
fun findVirtualFile(
  pathOrUrl: String,
  fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  refresh: Boolean = false,
): VirtualFile? {

  // Try direct file system path
  fileSystem
    .let {
      // With refresh set, the file system is synced first, so a file created moments ago on disk
      // can still be found.
      if (refresh) {
        it.refreshAndFindFileByPath(pathOrUrl)
      } else {
        it.findFileByPath(pathOrUrl)
      }
    }
    ?.let {
      return it
    }

  // For path strings that contain "!/" and aren't already in URL format, try JarFileSystem first..
  if (pathOrUrl.contains("!/") && !pathOrUrl.startsWith("jar")) {
    JarFileSystem.getInstance().findFileByPath(pathOrUrl)?.let {
      return it
    }
  }

  // Fall back to resolving it as a URL
  return findVirtualFileByUrl(pathOrUrl)
}

/**
 * Marks a string made by encodeUrl, so decodeUrl only decodes strings that carry this prefix.
 */
private const val ENCODED_URL_PREFIX = "encoded_url://"

fun encodeUrl(url: String): String {
  if (url.urlNeedsEncoding()) {
    // Any character outside safeChars, such as a space, triggers encoding of the whole string. '%'
    // is not in safeChars, so an already percent-encoded URL is encoded again.
    return ENCODED_URL_PREFIX + URLEncoder.encode(url, Charsets.UTF_8)
  }
  return url
}

fun decodeUrl(url: String): String {
  if (url.startsWith(ENCODED_URL_PREFIX)) {
    return url
      .substring(ENCODED_URL_PREFIX.length)
      .let { runCatching { URLDecoder.decode(it, Charsets.UTF_8) }.getOrDefault(it) }
  }
  return url
}

const val safeChars =
  "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;="

private fun String.urlNeedsEncoding(): Boolean = any { it !in safeChars }

/**
 * Finds a [com.intellij.openapi.vfs.VirtualFile] by its URL.
 *
 * The given URL is expected to be encoded or transformed by any other method to use percentage
 * encoding, as [com.intellij.openapi.vfs.VirtualFileManager.findFileByUrl] requires the URL to be a
 * valid one.
 *
 * Some URLs, such as `jrt:` URLs, don't follow the URL encoding standard and their characters
 * shouldn't be encoded. In these cases, they will be decoded.
 */
fun findVirtualFileByUrl(url: String): VirtualFile? {
  return if (url.startsWith("jrt:")) {
    // `jrt:` URLs are decoded before the lookup, keeping the scheme prefix as is
    val decodedUrl =
      runCatching {
          // If decoding throws, the original URL is used as is. When ";element:" is absent,
          // substringBeforeLast keeps the whole string.
          URLDecoder.decode(url, Charsets.UTF_8)
            .substring("jrt:".length)
            .let {
              "jrt:$it"
            }
        }
        .getOrDefault(url)
        // Find the last occurrence of `;element:` and remove the rest
        .substringBeforeLast(";element:")
    VirtualFileManager.getInstance().findFileByUrl(decodedUrl)
  } else {
    VirtualFileManager.getInstance().findFileByUrl(url)
  }
}

fun navigateToPath(
  project: Project,
  pathOrUrl: String,
  line: Int = -1,
  localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  showHtmlInBrowser: Boolean = true,
): Boolean {
  var success = false
  val action =
    object : AnAction("Navigate to $pathOrUrl") {
      override fun actionPerformed(e: AnActionEvent) {
        // Inside this object the name resolves to the private member below, not the outer
        // function, so no second action is scheduled.
        success = navigateToPath(project, pathOrUrl, line, localFileSystem, showHtmlInBrowser)
      }

      private fun navigateToPath(
        project: Project,
        pathOrUrl: String,
        line: Int = -1,
        localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
        showHtmlInBrowser: Boolean = true,
      ): Boolean {
        var virtualFile = localFileSystem.findFileByPath(pathOrUrl)
        if (virtualFile == null) virtualFile = localFileSystem.refreshAndFindFileByPath(pathOrUrl)
        if (virtualFile == null) {
          if (showHtmlInBrowser && pathOrUrl.endsWith(".html")) {
            // Open link in browser
            BrowserUtil.browse(pathOrUrl)
            // Assume the browser opened the file properly
            return true
          }
          // Last ditch effort to find the file using a URL
          val decodedUrl = decodeUrl(pathOrUrl)
          virtualFile = findVirtualFileByUrl(decodedUrl) ?: return false
        }
        // Open file at line
        if (line >= 1) {
          OpenFileDescriptor(project, virtualFile, line - 1, 0).navigate(true)
        } else {
          OpenFileDescriptor(project, virtualFile).navigate(true)
        }
        return true
      }
    }
  val future =
    ActionManager.getInstance().tryToExecute(action, null, null, "Agent", true)
  // success is set only if the action ran before tryToExecute returned. Otherwise false is
  // reported.
  return success && future.isDone
}

/**
 * Determines the path of the [VirtualFile] relative to the [Project]'s root.
 *
 * This does use [VirtualFile.getPath] primarily and also tries to get the relative path to the
 * project's root.
 */
fun VirtualFile.projectRelativePath(project: Project): String {
  val path = path
  project.basePath?.let { basePath ->
    if (path.startsWith(basePath)) {
      return when {
        path == basePath -> path
        // path is longer than basePath here, so the index is in range. For basePath "/p" and path
        // "/p/src/A.kt" the result is "src/A.kt".
        path[basePath.length] == '/' || path[basePath.length] == '\\' ->
          path.substring(basePath.length + 1)
        basePath.endsWith('/') || basePath.endsWith('\\') -> path.substring(basePath.length)
        else -> path
      }
    }
  }
  // try to get the project dir and the respective relative path
  return when (val projectDir = ProjectUtil.guessProjectDir(project)) {
    null -> path
    else -> VfsUtilCore.getRelativePath(this, projectDir) ?: path // could still be null
  }
}

fun Path.getUniqueFile(baseName: String, extension: String = "txt"): Path {
  val extension = extension.removePrefix(".")
  val folder = this
  if (!Files.exists(folder)) {
    Files.createDirectories(folder)
  }
  var outputFile = folder.resolve("${baseName}.${extension}")
  // Numbering starts at 2. For baseName "log" and extension ".txt" the candidates are log.txt,
  // log2.txt, log3.txt and so on.
  var count = 2
  while (Files.exists(outputFile)) {
    outputFile = folder.resolve("${baseName}${count++}.${extension}")
  }
  return outputFile
}

fun Path.writeJsonl(list: List<Any?>) {
  Gson().let { gson ->
    Files.newOutputStream(this).bufferedWriter().use { writer ->
      list.forEach { item ->
        writer.write(gson.toJson(item))
        // One JSON value per line, as JSON Lines requires.
        writer.newLine()
      }
    }
  }
}
