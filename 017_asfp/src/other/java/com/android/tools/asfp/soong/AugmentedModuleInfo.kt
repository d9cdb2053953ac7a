package com.android.tools.asfp.soong

import java.nio.file.Path

/**
 * This entity represents the information of a given Soong module, used by Android Studio to resolve
 * and edit source code.
 */
internal interface AugmentedModuleInfo {

  /** The Soong module info of the given Soong module. */
  val soongModuleInfo: SoongModuleInfo

  /** Denotes the [ModuleType] of the source code artifacts. */
  fun moduleType(): ModuleType {
    // Order matters: a test module is TEST even when it also has classes.
    return when {
      isTest() -> ModuleType.TEST
      // A non-test module with at least one class is SOURCE; with no classes it is UNKNOWN.
      soongModuleInfo.classes.isNotEmpty() -> ModuleType.SOURCE
      else -> ModuleType.UNKNOWN
    }
  }

  /** Denotes whether the Soong module corresponds to a test target. */
  fun isTest(): Boolean = false

  /** Denotes whether the Soong module corresponds to an Android app module. */
  fun isAndroidApp(): Boolean = false

  /** Denotes whether the Soong module corresponds to a robolectric module. */
  fun isRobolectric(): Boolean = false

  /** The class JAR of the Soong module. */
  fun classJar(): Path? = null

  /** The source JAR files of the Soong module. */
  fun srcJars(): Set<Path> = emptySet()

  /** The R JAR files of the Soong module. */
  fun rJars(): Set<Path> = emptySet()

  /** The AAR of an Android library module. */
  fun aar(): Path? = null

  /** Auxiliary sources of the Soong module. */
  fun auxSources(): Set<Path> = emptySet()

  /** The paths of generated sources. */
  fun generatedSources(): Set<Path>

  /** The paths of non-generated sources. */
  fun nonGeneratedSources(): Set<Path>

  /** The build targets of the Soong module. */
  fun buildTargets(): Set<String>
}
