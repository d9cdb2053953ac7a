package com.android.studio.ml.bot

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.util.selectModule
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/** The text editor the user has selected in this project, if any. */
fun Project.getTextEditor(): Editor? = FileEditorManager.getInstance(this).selectedTextEditor

/** The file editor the user has selected in this project, if any. */
fun getFileEditor(project: Project): com.intellij.openapi.fileEditor.FileEditor? = FileEditorManager.getInstance(project).selectedEditor

/** The module of the selected editor's file. */
fun getCurrentModule(project: Project): com.intellij.openapi.module.Module? =
  FileEditorManager.getInstance(project).selectedEditor?.file
    ?.let { com.intellij.openapi.module.ModuleUtilCore.findModuleForFile(it, project) }

/**
 * The module of [contextFile] (or of the selected editor's file) if it passes [filter]; else the project's only module
 * that passes it.
 */
fun getCurrentModule(project: Project, contextFile: PsiFile?, filter: (com.intellij.openapi.module.Module) -> Boolean): com.intellij.openapi.module.Module? {
  val module = contextFile?.let { com.intellij.openapi.module.ModuleUtilCore.findModuleForPsiElement(it) } ?: getCurrentModule(project)
  return module?.takeIf(filter) ?: com.intellij.openapi.module.ModuleManager.getInstance(project).modules.filter(filter).singleOrNull()
}

/** Passes the modules that have a source root of one of [rootTypes]. */
fun getModuleFilter(rootTypes: List<org.jetbrains.jps.model.module.JpsModuleSourceRootType<*>>): (com.intellij.openapi.module.Module) -> Boolean =
  { module -> rootTypes.any { com.intellij.openapi.roots.ModuleRootManager.getInstance(module).getSourceRoots(it).isNotEmpty() } }

/** This folder as PSI. */
fun VirtualFile.getPsiDirectory(project: Project): com.intellij.psi.PsiDirectory? = PsiManager.getInstance(project).findDirectory(this)

/** The syntax tree of the selected editor's file. */
fun getCurrentEditorPsiFile(project: Project): PsiFile? {
  val editor = project.getTextEditor() ?: return null
  return runReadAction { PsiDocumentManager.getInstance(project).getPsiFile(editor.document) }
}

/** The syntax tree of the file of the project's selected editor. */
@JvmName("currentEditorPsiFile")
fun Project.getCurrentEditorPsiFile(): PsiFile? = getCurrentEditorPsiFile(this)

/** This file's syntax tree in [project]. */
fun VirtualFile.getPsiFile(project: Project): PsiFile? = runReadAction { PsiManager.getInstance(project).findFile(this) }

/**
 * After code was inserted, asks whether to add the [dependencies] it needs to a module of the project (the Android
 * plug-in adds them); [action] names the insertion.
 */
fun suggestAddProjectDependencies(project: Project, dependencies: List<DependencyInfo>, action: ChunkAction) {
  val services = AndroidPluginServices.current() ?: return
  val list = dependencies.joinToString("\n") { it.coordinate }
  val answer = Messages.showYesNoDialog(
    project,
    SmlBundle.message("sml.studiobot.codeBlock.action.insertDependencies.suggestion", list),
    action.text,
    null,
  )
  if (answer != Messages.YES) return
  val module = selectModule(project) ?: return
  services.addDependencies(module, dependencies)
}
