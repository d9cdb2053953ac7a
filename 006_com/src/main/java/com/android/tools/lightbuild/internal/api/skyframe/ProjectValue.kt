/*
 * Holds a project's resolved settings as a Skyframe value: its module names and directories,
 * repositories, tool versions, JVM target and parsed config.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.dsl.ProjectConfig
import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig
import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * Equality and hashing cover every field, so values built from identical settings compare equal;
 * versionCatalog stays null when omitted.
 */
data class ProjectValue(
    val name: String,
    val projectDir: File,
    val modules: List<String>,
    val moduleDirs: List<File>,
    val repositories: List<String>,
    val lightbuildVersion: String?,
    val kotlinVersion: String,
    val jvmTarget: Int,
    val config: ProjectConfig,
    val versionCatalog: VersionCatalogConfig? = null,
) : SkyValue
