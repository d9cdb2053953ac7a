/*
 * Implements chat commands that drive IDE features: Gradle sync, terminal, editor splitting, undo
 * and redo, reformat, rename, navigation between test and production code, and opening files,
 * URLs, the manifest or symbols. Each public command takes an Environment, mostly uses its
 * project, and returns a Result with a message and, on failure, false. Many pass an action ID or
 * action instance plus a status message to runAction. open resolves each argument through
 * handleOpenTarget, which tries an existing absolute file, then a URL, then the manifest, then a
 * project symbol search, in that order.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.bot.getCurrentModule
import com.android.studio.ml.bot.getFileEditor
import com.android.studio.ml.bot.parse.resolve.ProjectSearcherUtils
import com.intellij.codeInsight.actions.ReformatCodeAction
import com.intellij.ide.BrowserUtil
import com.intellij.ide.actions.GotoFileAction
import com.intellij.ide.actions.RedoAction
import com.intellij.ide.actions.UndoAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.EditorsSplitters
import com.intellij.openapi.ui.Splitter
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.refactoring.rename.PsiElementRenameHandler
import com.intellij.testIntegration.GotoTestOrCodeAction
import com.intellij.util.PsiNavigateUtil
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import javax.swing.JPanel

/**
 * IntelliJ IDEA specific commands
 */
object IdeCommands : Commands {

  fun gradleSync(environment: Environment): Result {
    return runAction(environment, "Android.SyncProject", "Performing a Gradle Sync")
  }

  fun terminal(environment: Environment): Result {
    return runAction(environment, "ActivateTerminalToolWindow", "Opening terminal")
  }

  fun split(environment: Environment, arguments: List<String>): Result {
    // Only a lone argument counts as a direction; with zero or several arguments it is null and
    // the existing-split check below applies.
    val argument = if (arguments.size == 1) arguments[0] else null
    var vertical = argument == "down" || argument == "vertically"

    if (argument == null) {
      // "split" on its own keeps the orientation of an existing split, if any.
      getFileEditor(environment.project) ?: return Result("No editor to split", false)
      // Looks at the first child of the splitters' first panel; if that is a Splitter, the editors
      // are already split.
      val splitter: EditorsSplitters = FileEditorManagerEx.getInstanceEx(environment.project).splitters
      val windowPanel: JPanel? = if (splitter.componentCount > 0) splitter.getComponent(0) as JPanel else null
      if (windowPanel != null && windowPanel.componentCount > 0) {
        val root = windowPanel.getComponent(0)
        if (root is Splitter) {
          vertical = root.orientation
          // The old split is removed so the action below starts again from one editor, reusing the
          // old orientation.
          unsplit(environment)
        }
      }
    }

    // vertical follows Splitter.orientation, so true picks SplitHorizontally and false picks
    // SplitVertically.
    return runAction(
      environment,
      if (!vertical) "SplitVertically" else "SplitHorizontally",
      "Splitting current editor"
    )
  }

  fun unsplit(environment: Environment): Result {
    val fileEditorManager = FileEditorManagerEx.getInstanceEx(environment.project)
    fileEditorManager.unsplitAllWindow()
    return Result("Unsplitting all windows")
  }

  fun undo(environment: Environment): Result {
    val fileEditor = getFileEditor(environment.project)
    return if (fileEditor != null) {
      // Only the name of the next undoable step is used, for the status message; the undo itself
      // runs through UndoAction.
      val undoNameAndDesc = UndoManager.getInstance(environment.project)
        .getUndoActionNameAndDescription(fileEditor)
      runAction(environment, UndoAction(), "Undoing: ${undoNameAndDesc.first}")
    } else {
      Result("Can't undo", false)
    }
  }

  fun redo(environment: Environment): Result {
    val fileEditor = getFileEditor(environment.project)
    return if (fileEditor != null) {
      val redoNameAndDesc = UndoManager.getInstance(environment.project)
        .getRedoActionNameAndDescription(fileEditor)
      runAction(environment, RedoAction(), "Redoing: ${redoNameAndDesc.first}")
    } else {
      Result("Can't redo", false)
    }
  }

  fun reformat(environment: Environment, arguments: List<String>): Result {
    return runAction(environment, ReformatCodeAction(), "Reformatting code")
  }

  fun rename(environment: Environment, arguments: List<String>): Result {
    // Accepts "<symbol> to <newName>", "<symbol> <newName>" or just "<symbol>"; e.g. ["foo", "to",
    // "bar"] renames foo to bar, and ["foo"] passes a null new name.
    return if (arguments.size == 3 && arguments[1] == "to") {
      renameAction(environment, arguments[0], arguments[2])
    } else if (arguments.size == 2) {
      renameAction(environment, arguments[0], arguments[1])
    } else if (arguments.size == 1) {
      renameAction(environment, arguments[0], null)
    } else {
      Result("Unexpected or missing arguments: Use /rename <symbol> to <newName>", false)
    }
  }

  fun open(environment: Environment, arguments: List<String>): Result {
    if (arguments.isEmpty()) {
      return runAction(environment, GotoFileAction(), "Opening file")
    }

    // Try to open target of each argument. Success stays true only if every target was found.
    val sb = StringBuilder()
    var success = true
    for (arg in arguments) {
      when {
        // "test" adds nothing to the message and never clears success, because gotoTest's Result
        // is dropped.
        arg == "test" -> gotoTest(environment)

        handleOpenTarget(environment, arg) -> sb.append("Opening `$arg`. ")

        else -> {
          sb.append("Can't find `$arg`.")
          success = false
        }
      }
    }
    // Messages from every argument are concatenated; a single unresolved argument makes the whole
    // result unsuccessful.
    return Result(sb.toString(), success)
  }

  private fun pathToFile(path: String): File {
    // "~/src/Main.kt:12" becomes "<user.home>/src/Main.kt"; a trailing ":suffix" is removed only
    // when it parses as an Int.
    return path
      .let { if (it.startsWith("~/")) System.getProperty("user.home") + it.removePrefix("~") else it }
      .let { if (it.substringAfterLast(':').toIntOrNull() != null) it.substringBeforeLast(':') else it }
      .let { File(it) }
  }

  private fun handleOpenTarget(environment: Environment, target: String): Boolean {
    val project = environment.project
    // The same suffix pathToFile strips is read as a 1-based line: ":12" opens at line index 11,
    // and with no number -1 is passed.
    val lineColumn: Int? = target.substringAfterLast(':').toIntOrNull()
    val file = pathToFile(target)
    when {
      // File?
      file.isAbsolute && file.isFile -> {
        // Reached only for an absolute path naming an existing file, so relative names fall
        // through to the URL, manifest and symbol checks.
        val virtualFile = VfsUtil.findFileByIoFile(file, true) ?: return false
        val fileDescriptor = OpenFileDescriptor(project, virtualFile, lineColumn?.minus(1) ?: -1, -1)
        FileEditorManager.getInstance(project).openEditor(fileDescriptor, true)
        return true
      }
      // URL?
      isUrl(target) -> {
        // Any string java.net.URL accepts, which requires a protocol it knows such as https, is
        // handed to the system browser.
        BrowserUtil.open(target)
        return true
      }
      // Manifest?
      target == "manifest" -> {
        val module = getCurrentModule(environment.project) ?: return false
        // Fails when there is no current module, no AndroidPluginServices, or no primary manifest
        // for the module.
        val manifest = AndroidPluginServices.current()?.getPrimaryManifest(module) ?: return false
        PsiNavigateUtil.navigate(manifest.navigationElement)
        return true
      }
      // Arbitrary PSI element?
      else -> {
        // Any remaining text is looked up as a project symbol; a miss makes open report "Can't
        // find".
        val element = ProjectSearcherUtils.findElement(project, target, true, false) ?: return false
        PsiNavigateUtil.navigate(element.navigationElement)
        return true
      }
    }
  }

  private fun isUrl(arg: String): Boolean {
    return try {
      URL(arg)
      true
    } catch (_: MalformedURLException) {
      false
    }
  }

  fun gotoTest(environment: Environment): Result {
    return runAction(environment, GotoTestOrCodeAction(), "Navigating between test code and production code")
  }

  private fun renameAction(environment: Environment, from: String, to: String?): Result {
    val project = environment.project
    val element = ProjectSearcherUtils.findElement(project, from, false)
    if (element == null) {
      return Result("Can't find `$from`", false)
    }

    // The element found for from is passed to the rename handler, with to as the new name or null
    // when none was given.
    PsiElementRenameHandler.rename(element, project, element, null, to)
    // Reports that the refactoring was started, not that the rename finished.
    return Result("Initiated rename refactoring")
  }
}
