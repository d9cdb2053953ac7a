package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.ChunkAction
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Puts an answer's code block into a new scratch file (under `<config>/scratches`, named after the block's language)
 * and opens it, so the code can be tried without touching the project.
 */
class ScratchFileHandler private constructor(private val language: MimeType?) {
  suspend fun insertIntoScratchFile(chunk: CodeChunk, project: Project, action: ChunkAction) {
    val folder = Path.of(PathManager.getConfigPath(), "scratches")
    val extension = extensions.firstOrNull { language != null && MimeType.fromExtension(it) == language } ?: "txt"
    withContext(Dispatchers.EDT) {
      WriteCommandAction.runWriteCommandAction(project, action.text, action.writeCommandGroupId, {
        Files.createDirectories(folder)
        val path = generateSequence(1) { it + 1 }.map { folder.resolve("scratch_$it.$extension") }.first { !Files.exists(it) }
        Files.writeString(path, chunk.text)
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)?.let { FileEditorManager.getInstance(project).openFile(it, true) }
      })
    }
  }

  companion object {
    private val extensions =
      listOf("kt", "java", "xml", "kts", "gradle", "toml", "json", "properties", "proto", "c", "cpp", "dart", "rs", "py",
        "js", "ts", "sh", "sql")

    /** The handler for code of [language] (null: plain text). */
    fun getInstance(language: MimeType?): ScratchFileHandler = ScratchFileHandler(language)
  }
}
