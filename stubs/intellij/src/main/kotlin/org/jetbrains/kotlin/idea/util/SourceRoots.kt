// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.util.getSourceRoots: a module's source roots, those of
// its content roots in the workspace model that exist on disk.
package org.jetbrains.kotlin.idea.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity

fun getSourceRoots(module: Module): Array<VirtualFile> =
  WorkspaceModel.getInstance(module.project).currentSnapshot.entities(ModuleEntity::class.java)
    .filter { it.name == module.name }
    .flatMap { entity -> entity.contentRoots.flatMap { it.sourceRoots } }
    .mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it.url.toPath()) }
    .toList().toTypedArray()
