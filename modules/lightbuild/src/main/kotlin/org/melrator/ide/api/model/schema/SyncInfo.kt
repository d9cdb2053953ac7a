@file:UseSerializers(FileSerializer::class)

package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * What the IDE learns from a project: its modules (a holder per module, a module per source set),
 * the dependency edges between them and on libraries, and the toolchains.
 */
@Serializable
data class SyncInfo(
  val modules: List<ModuleInfo>,
  val dependencies: List<DependencyInfo>,
  val libraries: List<LibraryInfo>,
  val androidLibraries: List<AndroidLibraryInfo> = emptyList(),
  val jdkInfo: JdkInfo? = null,
  val sdkInfo: SdkInfo? = null,
  val kotlinInfo: KotlinInfo? = null,
  val buildInfo: BuildInfo? = null,
  val lightbuildInfo: LightbuildInfo? = null,
) {
  val projectLevelKotlinInfo: KotlinInfo? get() = kotlinInfo
  val dependencyInfo: List<DependencyInfo> get() = dependencies
}

@Serializable
sealed class ModuleInfo {
  abstract val name: String
}

/** A module of the project: it holds the modules of its source sets. */
@Serializable
data class HolderModuleInfo(val id: String, val modulePath: File, val sourceSets: List<String>) : ModuleInfo() {
  override val name: String get() = id
  val childModuleNames: List<String> get() = sourceSets
}

/** A source set of a module ("app.main"), with its platform and the tasks that build it. */
@Serializable
data class SourceSetModuleInfo(
  override val name: String,
  val modulePath: File,
  val platform: PlatformInfo,
  val kotlinInfo: KotlinInfo? = null,
  val outputs: List<TaskInfo> = emptyList(),
) : ModuleInfo() {
  val platformInfo: PlatformInfo get() = platform
  val taskInfoList: List<TaskInfo> get() = outputs
}

/** A module whose kind the IDE does not know. */
@Serializable
data class UnknownModuleInfo(override val name: String) : ModuleInfo()

/** An edge from source set module [from] to a module or library. */
@Serializable
data class DependencyInfo(val from: String, val to: DependencyTarget) {
  val dependelee: String get() = from
  val target: DependencyTarget get() = to
  val fromModuleName: String get() = from
  val toTarget: DependencyTarget get() = to

  enum class Scope { COMPILE, RUNTIME, PROVIDED }

  @Serializable
  sealed class DependencyTarget {
    abstract val name: String
    abstract val scope: Scope
    abstract val isExported: Boolean

    @Serializable
    data class Module(override val name: String, override val scope: Scope, override val isExported: Boolean = false) : DependencyTarget()

    @Serializable
    data class Library(override val name: String, override val scope: Scope, override val isExported: Boolean = false) : DependencyTarget()

    @Serializable
    data class AndroidLibrary(override val name: String, override val scope: Scope, override val isExported: Boolean = false) : DependencyTarget()
  }
}

@Serializable
data class LibraryInfo(val name: String, val jarFile: File) {
  val id: String get() = name
  val jarPath: File get() = jarFile
}

@Serializable
data class AndroidLibraryInfo(val name: String, val classesJar: File) {
  val id: String get() = name
  val compileJarFiles: List<File> get() = listOf(classesJar)
}

@Serializable
data class JdkInfo(val javaHome: File)

@Serializable
data class SdkInfo(val androidHome: File) {
  val homePath: File get() = androidHome
}

@Serializable
data class KotlinInfo(
  val languageVersion: String,
  val apiVersion: String = languageVersion,
  val stdlib: String? = null,
  val version: String = languageVersion,
  val pluginVersion: String? = stdlib,
)

@Serializable
data class BuildInfo(val buildBinary: File, val environment: Map<String, String> = emptyMap())

@Serializable
data class LightbuildInfo(val version: String)

/** A file a source set's build makes; [outputFilePath] is null when the task has no single output. */
@Serializable
data class TaskInfo(
  val artifact: String,
  val absoluteOutputFile: File? = null,
  val isTestOnly: Boolean = false,
  val outputType: OutputType = OutputType.UNKNOWN,
  val packagingProfile: String? = null,
  val isPackagingProfileSigned: Boolean = false,
) {
  val outputFilePath: File? get() = absoluteOutputFile
  /** The target the daemon builds, such as "app:main". */
  val task: String get() = artifact
  val isTest: Boolean get() = isTestOnly
  val hasKnownOutputType: Boolean get() = outputType != OutputType.UNKNOWN
}

@Serializable
enum class OutputType {
  APK, AAB, AAR, JAR, UNKNOWN;

  companion object {
    /** "apk", "aab", "aar", "jar" in any case; anything else is [UNKNOWN]. */
    fun fromRaw(raw: String): OutputType = entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) } ?: UNKNOWN
  }
}

@Serializable
data class SourceFolder(val folder: File, val ownerPlugin: String)
