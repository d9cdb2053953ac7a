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
