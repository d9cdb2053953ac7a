package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.action.CodeInsertionProcessor.InsertResult
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Puts an answer's code block of a language with no insertion processor of its own into the project: at an offset of
 * an open file as it is (one undoable command, grouped by the action's [ChunkAction.writeCommandGroupId]), or into a
 * new file of the project's folder named after the block's language. The result points at what was inserted.
 */
open class DefaultAndroidInsertionProcessor(override val language: MimeType? = null) : CodeInsertionProcessor {
  override suspend fun insertCodeBlockAtOffset(
    chunk: CodeChunk,
    psiFile: PsiFile,
    offset: Int,
    project: Project,
    action: ChunkAction,
  ): InsertResult<out PsiElement>? {
    val document = readAction { PsiDocumentManager.getInstance(project).getDocument(psiFile) } ?: return null
    val text = chunk.text
    val start = offset.coerceIn(0, document.textLength)
    withContext(Dispatchers.EDT) {
      WriteCommandAction.runWriteCommandAction(project, action.text, action.writeCommandGroupId, { document.insertString(start, text) })
      PsiDocumentManager.getInstance(project).commitDocument(document)
    }
    return InsertResult(listOf(SmartPointerManager.createPointer<PsiElement>(InsertedCode(psiFile, start, text))))
  }

  /** Writes the block into a new file of the project's folder (opened in an editor if [openInEditor]). */
  override suspend fun insertCodeBlockIntoNewFile(
    chunk: CodeChunk,
    openInEditor: Boolean,
    project: Project,
    action: ChunkAction,
  ): InsertResult<out PsiFile>? {
    val folder = project.basePath?.let { Path.of(it) } ?: return null
    val extension = extensionFor(language)
    val path =
      generateSequence(1) { it + 1 }.map { folder.resolve(if (it == 1) "Snippet.$extension" else "Snippet$it.$extension") }
        .first { !Files.exists(it) }
    val file =
      withContext(Dispatchers.EDT) {
        var created: com.intellij.openapi.vfs.VirtualFile? = null
        WriteCommandAction.runWriteCommandAction(project, action.text, action.writeCommandGroupId, {
          Files.writeString(path, chunk.text)
          created = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
        })
        created?.also { if (openInEditor) FileEditorManager.getInstance(project).openFile(it, true) }
      } ?: return null
    val psiFile = readAction { PsiManager.getInstance(project).findFile(file) } ?: return null
    return InsertResult(listOf(SmartPointerManager.createPointer(psiFile)))
  }

  /** The code written into a file: its range there. */
  private class InsertedCode(private val file: PsiFile, override val textOffset: Int, override val text: String) : PsiElement {
    override val project: Project get() = file.project
    override val parent: PsiElement get() = file
    override val children: Array<PsiElement> get() = emptyArray()
    override val containingFile: PsiFile get() = file
  }

  companion object {
    private val extensions =
      listOf("kt", "java", "xml", "kts", "gradle", "toml", "json", "properties", "proto", "c", "cpp", "dart", "rs", "py",
        "js", "ts", "sh", "sql", "agsl", "aidl", "pro")

    private fun extensionFor(language: MimeType?): String =
      language?.let { lang -> extensions.firstOrNull { MimeType.fromExtension(it) == lang } } ?: "txt"
  }
}
