/*
 * Describes a Soong module with facts derived from it. Implementers must supply the wrapped
 * SoongModuleInfo plus generated sources, non-generated sources and build targets. The test, app
 * and Robolectric flags default to false, and the jar, aar and aux-source lookups default to null
 * or empty.
 */
package com.android.tools.asfp.soong

import java.nio.file.Path

interface AugmentedModuleInfo {

    val soongModuleInfo: SoongModuleInfo

    /**
     * The test flag wins over classes. A filegroup counts as UNKNOWN even when it has classes, as
     * does any module with no classes.
     */
    fun moduleType(): ModuleType = when {
        isTest -> ModuleType.TEST
        soongModuleInfo.classes.isNotEmpty() && soongModuleInfo.moduleType != "filegroup" -> ModuleType.SOURCE
        else -> ModuleType.UNKNOWN
    }

    val isTest: Boolean
        get() = false

    val isAndroidApp: Boolean
        get() = false

    val isRobolectric: Boolean
        get() = false

    fun classJar(): Path? = null

    fun srcJars(): Set<Path> = emptySet()

    fun rJars(): Set<Path> = emptySet()

    fun aar(): Path? = null

    fun auxSources(): Set<Path> = emptySet()

    fun generatedSources(): Set<Path>

    fun nonGeneratedSources(): Set<Path>

    fun buildTargets(): Set<String>
}
