// Stand-in for the IntelliJ Platform's com.intellij.openapi.project project utility functions (ProjectUtil.kt).
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** The project's folder. */
fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
