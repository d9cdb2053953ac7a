// Stand-in for the IntelliJ Platform's com.intellij.openapi.project project utility functions (ProjectUtil.kt).
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** A folder [cacheDirName] under the IDE's system folder that holds this project's caches. */
fun Project.getProjectCachePath(cacheDirName: String): java.nio.file.Path =
  java.nio.file.Path.of(com.intellij.openapi.application.PathManager.getSystemPath(), cacheDirName, "$name.${Integer.toHexString((basePath ?: "").hashCode())}")

/** The same folder; [isForceNameUse] (use [cacheDirName] as given) changes nothing here. */
fun Project.getProjectCachePath(cacheDirName: String, isForceNameUse: Boolean): java.nio.file.Path = getProjectCachePath(cacheDirName)

/** The project's folder. */
fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

/** The project's modules. */
val Project.modules: Array<com.intellij.openapi.module.Module>
  get() = com.intellij.openapi.module.ModuleManager.getInstance(this).modules

object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = project.guessProjectDir()

  @JvmStatic fun getModules(project: Project): Array<com.intellij.openapi.module.Module> = project.modules

  /** A folder [dataDirName] under the IDE's system folder that holds this project's data. */
  @JvmStatic fun getProjectDataPath(project: Project, dataDirName: String): java.nio.file.Path =
    java.nio.file.Path.of(com.intellij.openapi.application.PathManager.getSystemPath(), "projects",
      "${project.name}.${Integer.toHexString((project.basePath ?: "").hashCode())}", dataDirName)
}
