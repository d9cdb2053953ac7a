/*
 * Declares the serializable platform descriptions that a SourceSetModuleInfo carries, each a
 * PlatformInfo subclass grouped under a holder object: Android app, library, test, host-test and
 * device-test kinds, and JVM app, library and test-suite kinds. The file-level UseSerializers
 * sends every File, including those inside lists, through FileSerializer, so each is encoded as a
 * path string. The Android classes also have secondary constructors that take their values in
 * another order and under other names. These pass the values on to the primary constructor and
 * fill the fields they don't take with fixed values.
 */
@file:UseSerializers(FileSerializer::class)

package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/** What a source set module builds for. */
@Serializable
abstract class PlatformInfo

/**
 * Only groups the Android kinds; it holds no state of its own.
 */
object AndroidPlatformInfo {
  /** An output a target declares. */
  @Serializable
  data class TargetOutputInfo(val type: String, val filterIdentifier: String?, val location: File)

  @Serializable
  data class AppModuleInfo(
    val applicationId: String,
    val androidManifestLocation: File,
    val isLibrary: Boolean = false,
    val platformHash: String,
    val assetsDir: File? = null,
    val artifacts: List<TargetOutputInfo> = emptyList(),
    val targetName: String? = null,
    val isDebuggable: Boolean = true,
  ) : PlatformInfo() {
    /**
     * In this positional form sourceDir fills androidManifestLocation, sdk fills platformHash and
     * isLibrary is always false.
     */
    constructor(applicationId: String, sourceDir: File, assetsDir: File, artifacts: List<TargetOutputInfo>, targetName: String, isDebuggable: Boolean, sdk: String) :
      this(applicationId, sourceDir, false, sdk, assetsDir, artifacts, targetName, isDebuggable)
  }

  @Serializable
  data class LibraryModuleInfo(
    val applicationId: String,
    val platformHash: String,
    val modulePath: File,
    val buildInfoFilePath: List<File>,
    val resGenerated: List<File> = emptyList(),
    val variantName: String = "main",
    val artifacts: List<TargetOutputInfo> = emptyList(),
    val targetName: String? = null,
    val sources: List<SourceFolder> = emptyList(),
  ) : PlatformInfo() {
    /**
     * packageName becomes applicationId, sdk becomes platformHash, classDirs becomes
     * buildInfoFilePath and sourceSetName becomes variantName; resGenerated starts empty.
     */
    constructor(packageName: String, classDirs: List<File>, sdk: String, modulePath: File, artifacts: List<TargetOutputInfo>, sourceSetName: String, targetName: String, sources: List<SourceFolder>) :
      this(packageName, sdk, modulePath, classDirs, emptyList(), sourceSetName, artifacts, targetName, sources)
  }

  @Serializable
  data class TestModuleInfo(
    val variantName: String,
    val buildInfoFilePath: List<File>,
    val applicationId: String,
    val platformHash: String,
    val modulePath: File,
    val resGenerated: List<File> = emptyList(),
    val sources: List<SourceFolder> = emptyList(),
  ) : PlatformInfo() {
    /**
     * sourceSetName becomes variantName, classDirs buildInfoFilePath, packageName applicationId
     * and sdk platformHash, while resGenerated is left empty.
     */
    constructor(targetName: String, classDirs: List<File>, packageName: String, sdk: String, modulePath: File, sourceSetName: String, sources: List<SourceFolder>) :
      this(sourceSetName, classDirs, packageName, sdk, modulePath, emptyList(), sources)
  }

  object AndroidTestSuiteInfo {
    @Serializable
    data class HostTestInfo(
      val variantName: String,
      val buildInfoFilePath: List<File>,
      val platformHash: String,
      val modulePath: File,
      val resGenerated: List<File> = emptyList(),
      val sources: List<SourceFolder> = emptyList(),
    ) : PlatformInfo() {
      /**
       * moduleName fills variantName, classDirs fills buildInfoFilePath and sdk fills
       * platformHash; resGenerated is empty.
       */
      constructor(moduleName: String, classDirs: List<File>, sdk: String, modulePath: File, targetName: String, sources: List<SourceFolder>) :
        this(moduleName, classDirs, sdk, modulePath, emptyList(), sources)
    }

    @Serializable
    data class DeviceTestInfo(
      val variantName: String,
      val buildInfoFilePath: List<File>,
      val applicationId: String,
      val platformHash: String,
      val modulePath: File,
      val resGenerated: List<File> = emptyList(),
      val sources: List<SourceFolder> = emptyList(),
    ) : PlatformInfo() {
      /**
       * Works as the host-test form does, with packageName also filling applicationId.
       */
      constructor(moduleName: String, classDirs: List<File>, packageName: String, sdk: String, modulePath: File, targetName: String, sources: List<SourceFolder>) :
        this(moduleName, classDirs, packageName, sdk, modulePath, emptyList(), sources)
    }
  }
}

/**
 * The JVM kinds carry only the module name, its folder and an optional target.
 */
object JvmPlatformInfo {
  @Serializable
  data class AppModuleInfo(val moduleName: String, val modulePath: File, val targetName: String? = null) : PlatformInfo()

  @Serializable
  data class LibraryModuleInfo(val moduleName: String, val modulePath: File, val targetName: String? = null) : PlatformInfo()

  @Serializable
  data class JvmTestSuiteInfo(val moduleName: String, val modulePath: File, val targetName: String? = null) : PlatformInfo()
}
