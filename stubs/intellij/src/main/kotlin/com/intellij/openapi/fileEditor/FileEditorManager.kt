// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorManager: the files open in a project's
// editor tabs (this host has no editor: they are kept in the list).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class FileEditorManager(val project: Project) {
  private val files = mutableListOf<VirtualFile>()

  /** The editors the registered FileEditorProviders made for each open file. */
  private val editors = linkedMapOf<VirtualFile, List<FileEditor>>()

  /** The editor last selected (the one a provider made for the file opened last). */
  var selectedEditor: FileEditor? = null
    private set

  /** The editor of the selected text editor (a TextEditor), if the selected file editor is one. */
  var selectedTextEditor: com.intellij.openapi.editor.Editor? = null

  val allEditors: Array<FileEditor>
    get() = editors.values.flatten().toTypedArray()

  val selectedEditors: Array<FileEditor>
    get() = listOfNotNull(selectedEditor).toTypedArray()

  fun getEditors(file: VirtualFile): Array<FileEditor> = editors[file].orEmpty().toTypedArray()

  /** The components (banners) shown above each editor. */
  private val topComponents = mutableMapOf<FileEditor, MutableList<javax.swing.JComponent>>()

  fun addTopComponent(editor: FileEditor, component: javax.swing.JComponent) {
    topComponents.getOrPut(editor) { mutableListOf() } += component
  }

  fun removeTopComponent(editor: FileEditor, component: javax.swing.JComponent) {
    topComponents[editor]?.remove(component)
  }

  /** Selects [editor] and tells the project's FILE_EDITOR_MANAGER listeners. */
  fun setSelectedEditor(editor: FileEditor) {
    val old = selectedEditor
    if (old === editor) return
    selectedEditor = editor
    selectedTextEditor = (editor as? TextEditor)?.editor
    val file = editors.entries.firstOrNull { editor in it.value }?.key
    val oldFile = old?.let { o -> editors.entries.firstOrNull { o in it.value }?.key }
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
      .selectionChanged(FileEditorManagerEvent(this, oldFile, old, file, editor))
  }

  /** Editors from the providers that accept [file] (when none does, a TextEditor of its text); the first is selected. */
  private fun createEditors(file: VirtualFile) {
    val made = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList
      .filter { runCatching { it.accept(project, file) }.getOrDefault(false) }
      .map { it.createEditor(project, file) }
      .ifEmpty { listOfNotNull(if (file.isDirectory) null else TextEditor.create(project, file)) }
    if (made.isEmpty()) return
    editors[file] = made
    setSelectedEditor(made.first())
  }

  val openFiles: Array<VirtualFile>
    get() = files.toTypedArray()

  fun openFile(file: VirtualFile, focusEditor: Boolean): List<Any> {
    if (file !in files) {
      files += file
      com.intellij.platform.lsp.api.LspServerManager.getInstance(project).fileOpened(file)
      createEditors(file)
      project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
    }
    return editors[file].orEmpty()
  }

  fun openFile(file: VirtualFile): List<Any> = openFile(file, true)

  /** Opens the descriptor's file, selects its text editor and puts the caret at the descriptor's offset. */
  fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): com.intellij.openapi.editor.Editor? {
    val textEditor = openFile(descriptor.file, focusEditor).filterIsInstance<TextEditor>().firstOrNull() ?: return null
    setSelectedEditor(textEditor)
    textEditor.editor.caretModel.moveToOffset(descriptor.offset.coerceIn(0, textEditor.editor.document.textLength))
    return textEditor.editor
  }

  /** Opens the descriptor's file at its place; the file's editors. */
  fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
    openTextEditor(descriptor, focusEditor)
    return getEditors(descriptor.file).toList()
  }

  fun closeFile(file: VirtualFile) {
    if (files.remove(file)) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    editors.remove(file)?.forEach { editor ->
      if (selectedEditor === editor) {
        selectedEditor = null
        selectedTextEditor = null
      }
      com.intellij.openapi.util.Disposer.dispose(editor)
    }
  }

  fun isFileOpen(file: VirtualFile?): Boolean = file != null && file in files

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
