package com.android.tools.lightbuild.private_.api

import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration
import kotlinx.serialization.Serializable
import org.melrator.cli.api.LOCKFILE_HEADER
import org.melrator.cli.api.primaryArtifact

/** One downloaded file of a locked dependency; [cachePath] and [extracted] are relative to the cache folder. */
@Serializable
data class LockArtifact(
  val url: String? = null,
  val sha256: String? = null,
  val cachePath: String,
  val extracted: String? = null,
)

/** A resolved external dependency: its id "group:artifact:version[:classifier]" and its files by extension. */
@Serializable
data class DependencyDef(
  val id: String,
  val requestedVersion: String? = null,
  val resolvedVersion: String? = null,
  val transitiveDependencies: List<String> = emptyList(),
  val artifacts: Map<String, LockArtifact> = emptyMap(),
)

/** A source set's entry: an external dependency ([id]) or a module ([module]) with its flags. */
@Serializable
data class DependencyRef(
  val id: String? = null,
  val module: String? = null,
  val compileFlag: LockCompileFlag = LockCompileFlag.OFF,
  val runtimeFlag: LockRuntimeFlag = LockRuntimeFlag.OFF,
) {
  val compile: Boolean get() = compileFlag != LockCompileFlag.OFF
  val runtime: Boolean get() = runtimeFlag != LockRuntimeFlag.OFF
}

/** The lockfile of a module (`resolved.deps`). */
@Serializable
data class ModuleLock(
  val sourceSets: Map<String, List<DependencyRef>> = emptyMap(),
  val dependencies: List<DependencyDef> = emptyList(),
) {
  fun serialize(): String = LOCKFILE_HEADER.trimStart() + yaml.encodeToString(serializer(), this) + "\n"

  companion object {
    internal val yaml = Yaml(configuration = YamlConfiguration(encodeDefaults = false, strictMode = false))
  }
}

/** The jar, else the aar, of a dependency. */
fun DependencyDef.getPrimaryArtifact(): LockArtifact? = primaryArtifact
