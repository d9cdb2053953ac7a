package com.android.studio.ml.bot

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/** The PSI of [file] in [project], or null when it has none (a folder, a deleted file). */
fun getPsiFile(file: VirtualFile, project: Project): PsiFile? = runReadAction { PsiManager.getInstance(project).findFile(file) }
