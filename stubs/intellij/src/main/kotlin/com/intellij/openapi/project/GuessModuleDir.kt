// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.guessModuleDir: a module's folder (its first content
// root).
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile

fun Module.guessModuleDir(): VirtualFile? = ModuleRootManager.getInstance(this).getContentRoots().firstOrNull()
