@file:JvmName("AsfpProjectManagerKt")

package com.android.tools.asfp.project

import com.android.tools.asfp.config.AsfpProjectConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/**
 * These throw the manager's lazy errors when the config file or build top cannot be resolved.
 */
val Project.asfpConfigFile: VirtualFile get() = AsfpProjectManager.getInstance(this).configFile
/**
 * Returns null for a malformed config instead of throwing.
 */
val Project.asfpConfig: AsfpProjectConfig? get() = AsfpProjectManager.getInstance(this).asfpConfig

val Project.androidBuildTop: String get() = AsfpProjectManager.getInstance(this).androidBuildTop
val Project.androidBuildTopPath: Path get() = AsfpProjectManager.getInstance(this).androidBuildTopPath

/** Returns the android build top without performing migration in project dispose context. */
val Project.androidBuildTopPathOrNull: Path?
  get() = if (isDisposed) null else AsfpProjectManager.getInstance(this).getAndroidBuildTopPathOrNull()

val Project.asfpEnvironmentVariables: Map<String, String> get() = AsfpProjectManager.getInstance(this).environmentVariables
val Project.asfpBuildFlags: List<String> get() = AsfpProjectManager.getInstance(this).buildFlags

// The accessors above, under the function names their callers use (as `f(project)` and as `project.f()`).
@JvmName("androidBuildTopOf") fun getAndroidBuildTop(project: Project): String = project.androidBuildTop
@JvmName("androidBuildTopOfThis") fun Project.getAndroidBuildTop(): String = androidBuildTop
@JvmName("androidBuildTopPathOf") fun getAndroidBuildTopPath(project: Project): Path = project.androidBuildTopPath
@JvmName("androidBuildTopPathOfThis") fun Project.getAndroidBuildTopPath(): Path = androidBuildTopPath
@JvmName("androidBuildTopPathOrNullOf") fun getAndroidBuildTopPathOrNull(project: Project): Path? = project.androidBuildTopPathOrNull
@JvmName("androidBuildTopPathOrNullOfThis") fun Project.getAndroidBuildTopPathOrNull(): Path? = androidBuildTopPathOrNull
@JvmName("asfpConfigOf") fun getAsfpConfig(project: Project): AsfpProjectConfig? = project.asfpConfig
@JvmName("asfpConfigOfThis") fun Project.getAsfpConfig(): AsfpProjectConfig? = asfpConfig
@JvmName("asfpConfigFileOf") fun getAsfpConfigFile(project: Project): VirtualFile = project.asfpConfigFile
@JvmName("asfpConfigFileOfThis") fun Project.getAsfpConfigFile(): VirtualFile = asfpConfigFile
@JvmName("asfpEnvironmentVariablesOf") fun getAsfpEnvironmentVariables(project: Project): Map<String, String> = project.asfpEnvironmentVariables
@JvmName("asfpEnvironmentVariablesOfThis") fun Project.getAsfpEnvironmentVariables(): Map<String, String> = asfpEnvironmentVariables
@JvmName("asfpBuildFlagsOf") fun getAsfpBuildFlags(project: Project): List<String> = project.asfpBuildFlags
@JvmName("asfpBuildFlagsOfThis") fun Project.getAsfpBuildFlags(): List<String> = asfpBuildFlags
