package org.melrator.ide.api

import java.nio.file.Path
import org.melrator.ide.api.model.schema.DependencyInfo

// The parts of a [ModuleModel], as the model exporter reads them.

/** The platform plugin of a module: what it is, its source sets and its targets. */
interface PluginsModel {
  val platform: String
  val type: String
  val sourceSets: List<SourceSetModel>
  val targets: List<TargetModel>
}

interface SourceSetModel {
  val name: String
  val sources: List<SourceModel>
  /** The lockfile scopes whose dependencies this source set sees. */
  val dependencyScopes: List<DependencyScopeModel>
}

/** A source folder, relative to the module, and the plugin that added it. */
interface SourceModel {
  val name: String
  val originatingPlugin: OriginatingPlugin
}

interface OriginatingPlugin {
  val id: String
  val isPlatformPlugin: Boolean
}

interface DependencyScopeModel {
  val lockFileScopeName: String
}

/** The dependencies of one lockfile scope. */
interface ScopedDependenciesModel {
  val scopeName: String
  val dependencies: List<DependencyModel>
}

interface DependencyModel {
  val id: String
  val requestedVersion: String?
  val resolvedVersion: String?
  val absoluteCachePath: String?
  val extractedAbsolutePath: String?
  val scope: DependencyInfo.Scope
  val exported: Boolean
}

/** A step's output inside a target, such as its "classes" folders. */
interface IntermediateModel {
  val name: String
  val relativeLocations: List<Path>
}

interface OutputModel {
  val packagingName: String
  val outputName: String?
  val outputLocation: String
  val extensionName: String?
}
