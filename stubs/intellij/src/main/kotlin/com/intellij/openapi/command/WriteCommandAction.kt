// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.WriteCommandAction: a write action (this host
// keeps no undo history); the documents are saved after it.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

object WriteCommandAction {
  @JvmStatic
  fun runWriteCommandAction(project: Project?, runnable: Runnable) {
    ApplicationManager.getApplication().runWriteAction(runnable)
    // The host keeps no unsaved documents after a command: the edits land in the files.
    com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments()
  }

  /** As above, giving [computable]'s result. */
  @JvmStatic
  fun <T> runWriteCommandAction(project: Project?, computable: com.intellij.openapi.util.Computable<T>): T {
    var result: T? = null
    runWriteCommandAction(project, Runnable { result = computable.compute() })
    @Suppress("UNCHECKED_CAST") return result as T
  }

  /** As above; [commandName] and [groupId] would name the command for undo, which this host does not keep. */
  @JvmStatic
  fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable, vararg files: com.intellij.psi.PsiFile) =
    runWriteCommandAction(project, runnable)

  /** A write command on [files] of [project], run by [Builder.run]. */
  @JvmStatic
  fun writeCommandAction(project: Project?, vararg files: com.intellij.psi.PsiFile?): Builder = Builder(project)

  class Builder internal constructor(private val project: Project?) {
    fun <E : Throwable> run(action: () -> Unit) = runWriteCommandAction(project, Runnable { action() })

    /** [name] would name the command for undo, which this host does not keep. */
    fun withName(name: String?): Builder = this

    fun <T, E : Throwable> compute(action: com.intellij.openapi.util.ThrowableComputable<T, E>): T {
      var result: Result<T>? = null
      runWriteCommandAction(project, Runnable { result = runCatching { action.compute() } })
      return result!!.getOrThrow()
    }
  }
}
