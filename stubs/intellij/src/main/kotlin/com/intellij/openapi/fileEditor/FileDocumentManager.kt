// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileDocumentManager: the document of a file
// (an in-memory file's content, or a local file's text), one per file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.nio.file.Files
import java.util.WeakHashMap

class FileDocumentManager private constructor() {
  private val documents = WeakHashMap<VirtualFile, Document>()

  fun getDocument(file: VirtualFile): Document? = synchronized(this) {
    documents.getOrPut(file) {
      when {
        file is LightVirtualFile -> TextDocument(file.content.toString(), file.isWritable, file)
        file.isDirectory -> return null
        else -> TextDocument(Files.readString(file.toNioPath()), true, file)
      }
    }
  }.also { reloadIfUnmodified(it) }

  /** As the platform does on a refresh of [paths] (or the files below them) and on a write through the file system:
   *  each document of theirs made so far and not edited since it was read takes its file's new text. */
  internal fun reloadUnmodified(paths: Collection<java.nio.file.Path>) {
    val roots = paths.map { it.toAbsolutePath().normalize() }
    synchronized(this) { documents.values.toList() }.filter { document ->
      val path = (document as? TextDocument)?.file?.takeIf { it !is LightVirtualFile }?.let { runCatching { it.toNioPath() }.getOrNull() }
      path != null && roots.any(path::startsWith)
    }.forEach(::reloadIfUnmodified)
  }

  /** An unedited document whose file's text changed on disk takes the new text; its listeners (the editors) are told. */
  private fun reloadIfUnmodified(document: Document) {
    val doc = document as? TextDocument ?: return
    if (doc.file is LightVirtualFile || doc.text != doc.savedText) return
    val disk = runCatching { Files.readString(doc.file.toNioPath()) }.getOrNull() ?: return
    if (disk != doc.text) {
      doc.reload(disk)
      contentChanged(doc.file)
    }
  }

  /** Tells the application's VFS listeners (the project buses' too) that [file]'s content changed. */
  private fun contentChanged(file: VirtualFile) = com.intellij.openapi.vfs.LocalFileSystem.getInstance()
    .publish(listOf(com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent(this, file, -1, file.modificationStamp)))

  /** [document] takes its file's text on disk, its edits dropped. */
  fun reloadFromDisk(document: Document, project: com.intellij.openapi.project.Project?) {
    val doc = document as? TextDocument ?: return
    if (doc.file is LightVirtualFile) return
    val disk = runCatching { Files.readString(doc.file.toNioPath()) }.getOrNull() ?: return
    if (disk != doc.text) {
      doc.reload(disk)
      contentChanged(doc.file)
    }
  }

  /** Writes [document]'s text to its file when it differs and was edited since it was read (a file changed on disk keeps its text). */
  fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    if (file is LightVirtualFile || !document.isWritable) return
    if (document is TextDocument && document.text == document.savedText) return
    val path = file.toNioPath()
    if (!Files.exists(path) || Files.readString(path) != document.text) Files.writeString(path, document.text)
    (document as? TextDocument)?.savedText = document.text
    contentChanged(file)
  }

  fun saveAllDocuments() = synchronized(this) { documents.values.toList() }.forEach(::saveDocument)

  /** The documents whose text differs from their file's. */
  val unsavedDocuments: Array<Document>
    get() = synchronized(this) { documents.values.toList() }.filter(::isDocumentUnsaved).toTypedArray()

  /** The document of [file], if one was made. */
  @Synchronized
  fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  fun isDocumentUnsaved(document: Document): Boolean {
    val file = getFile(document) ?: return false
    if (file is LightVirtualFile) return false
    val path = file.toNioPath()
    return !Files.exists(path) || Files.readString(path) != document.text
  }

  /** The file whose document [document] is, if it is one of them. */
  @Synchronized
  fun getFile(document: Document): VirtualFile? =
    (document as? TextDocument)?.file ?: documents.entries.firstOrNull { it.value === document }?.key

  /** [file] is kept by its document, so the map's entry lives as long as the document does (and the document can be saved). */
  private class TextDocument(override var text: String, override val isWritable: Boolean, val file: VirtualFile) : Document {
    /** The text as last read from or written to the file. */
    var savedText: String = text

    private val listeners = java.util.concurrent.CopyOnWriteArrayList<com.intellij.openapi.editor.event.DocumentListener>()

    private val userData = com.intellij.openapi.util.UserDataHolderBase()
    private var stampedText = text
    private var stamp = 0L

    /** A new stamp each time the text was replaced (by an edit or a reload from disk). */
    override val modificationStamp: Long
      get() = synchronized(this) { if (stampedText !== text) { stampedText = text; stamp++ }; stamp }

    override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = userData.getUserData(key)

    override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) = userData.putUserData(key, value)

    override fun setText(text: CharSequence) {
      check(isWritable) { "Document is read-only" }
      replaceText(text.toString())
    }

    /** Takes [disk], its file's new text, as unedited. */
    fun reload(disk: String) {
      savedText = disk
      replaceText(disk)
    }

    private fun replaceText(text: String) {
      val event = com.intellij.openapi.editor.event.DocumentEvent(this, 0, this.text, text)
      val told = listeners + com.intellij.openapi.editor.EditorFactory.getInstance().eventMulticaster.listeners
      told.forEach { it.beforeDocumentChange(event) }
      this.text = text
      told.forEach { it.documentChanged(event) }
    }

    override fun addDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener, parentDisposable: com.intellij.openapi.Disposable) {
      listeners += listener
      com.intellij.openapi.util.Disposer.register(parentDisposable) { listeners -= listener }
    }
  }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}
