// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiManager: a file's PSI, parsed by its language's parser
// definition, else plain text (read through the file's document).
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiManager private constructor(private val project: Project) {
  /** Adds [listener] until [parentDisposable] is disposed: a change of a project file's document is told to it as a
   *  change of the file's children. */
  fun addPsiTreeChangeListener(listener: PsiTreeChangeListener, parentDisposable: com.intellij.openapi.Disposable) {
    com.intellij.openapi.editor.EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : com.intellij.openapi.editor.event.DocumentListener {
      override fun documentChanged(event: com.intellij.openapi.editor.event.DocumentEvent) {
        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
        if (project.isDisposed) return
        val psi = findFile(file) ?: return
        listener.beforeChildrenChange(PsiTreeChangeEvent(psi))
        listener.childrenChanged(PsiTreeChangeEvent(psi))
      }
    }, parentDisposable)
  }

  fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid) return null
    val owner = project
    // A language's parser definition (a `lang.parserDefinition` extension) gives parsed PSI; other files are text.
    val parsers = runCatching {
      com.intellij.openapi.extensions.ExtensionPointName<com.intellij.lang.ParserDefinition>("com.intellij.lang.parserDefinition").extensionList
    }.getOrDefault(emptyList())
    parsers.firstOrNull { it.accepts(file) }?.let { return it.createFile(FileViewProvider(file, project)) }
    if (file.extension == "xml") return com.intellij.psi.impl.source.xml.XmlFileImpl(file, project)
    return object : PsiFile {
      override val name = file.name
      override val virtualFile = file
      override val project = owner
      override val parent: PsiElement? = null
      override val children = emptyArray<PsiElement>()
      override val text: String
        get() = FileDocumentManager.getInstance().getDocument(file)?.text ?: ""
      override val textOffset = 0
      override val containingFile: PsiFile
        get() = this
    }
  }

  /** The folder [file] as PSI: its parent folder, its files and folders as children. */
  fun findDirectory(file: VirtualFile): PsiDirectory? {
    if (!file.isDirectory || !file.isValid) return null
    val manager = this
    return object : PsiDirectory {
      override val virtualFile = file
      override val project = manager.project
      override val parent: PsiElement? get() = file.parent?.let { manager.findDirectory(it) }
      override val children: Array<PsiElement>
        get() = file.children.mapNotNull { manager.findDirectory(it) ?: manager.findFile(it) }.toTypedArray()
      override val text = ""
      override val textOffset = 0
      override val containingFile: PsiFile? = null
      override fun equals(other: Any?) = other is PsiDirectory && other.virtualFile == file
      override fun hashCode() = file.hashCode()
      override fun toString() = "PsiDirectory:${file.path}"
    }
  }

  /** Drops the cached PSI; this host builds each file's PSI when asked, so nothing is cached. */
  fun dropPsiCaches() {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = PsiManager(project)
  }
}
