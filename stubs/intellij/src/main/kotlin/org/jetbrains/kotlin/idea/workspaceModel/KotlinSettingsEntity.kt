// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.workspaceModel.KotlinSettingsEntity: a module's Kotlin
// facet (friend modules, compiler arguments and settings).
package org.jetbrains.kotlin.idea.workspaceModel

import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleSettingsFacetBridgeEntity
import com.intellij.platform.workspace.storage.EntitySource
import org.jetbrains.kotlin.config.KotlinModuleKind

/**
 * A plain class whose fields are set directly, where the plug-in's workspace entity is read-only
 * and is changed through its builder.
 */
class KotlinSettingsEntity(
  var name: String,
  var sourceRoots: List<String>,
  var configFileItems: List<String>,
  var useProjectSettings: Boolean,
  var implementedModuleNames: List<String>,
  var dependsOnModuleNames: List<String>,
  var additionalVisibleModuleNames: Set<String>,
  var sourceSetNames: List<String>,
  var isTestModule: Boolean,
  var externalProjectId: String,
  var isHmppEnabled: Boolean,
  var pureKotlinSourceFolders: List<String>,
  var kind: KotlinModuleKind,
  var externalSystemRunTasks: List<String>,
  var version: Int,
  var flushNeeded: Boolean,
  override val entitySource: EntitySource,
  init: KotlinSettingsEntity.() -> Unit = {},
) : ModuleSettingsFacetBridgeEntity {
  override lateinit var module: ModuleEntity
  var compilerArguments: String? = null
  var compilerSettings: CompilerSettingsData? = null

  init {
    init()
  }

  override fun toString() = "facet $name (kotlin)"
}
