/*
 * Builds Gradle script text for the protobuf feature by appending to a StringBuilder the caller
 * passes in. Each module gets a plugin id line, and the root project gets the same line marked
 * apply false. The extension block sets the protoc artifact and turns on lite Java and Kotlin
 * generation for every proto task.
 */
package com.android.tools.lightbuild.protobuf

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.plugin.FeaturePluginGradleExporter

/** Helps export feature plugin to Gradle. */
class ProtobufGradleExporter : FeaturePluginGradleExporter {

  override fun maybeAddGradlePlugins(project: Project, sb: StringBuilder) {
    sb.append(getPluginSpec("com.google.protobuf", "0.10.0"))
  }

  override fun maybeAddGradlePluginsRootProject(
    project: Project,
    allProjects: Set<Project>,
    sb: StringBuilder,
  ) {
    // With false, the root declares the plugin version but does not apply it.
    sb.append(getPluginSpec("com.google.protobuf", "0.10.0", false))
  }

  override fun maybeAddGradleExtension(project: Project, sb: StringBuilder) {
    sb.append(
      """
      protobuf {
        protoc {
          artifact = 'com.google.protobuf:protoc:3.25.3'
        }
        generateProtoTasks {
          all().forEach { task ->
            task.builtins {
                create("java") {
                    option("lite")
                }
                create("kotlin") {
                    option("lite")
                }
            }
          }
        }
      }

      """
        .trimIndent()
    )
  }

  /**
   * For example, this yields "    id 'com.google.protobuf' version '0.10.0'" followed by a
   * newline.
   */
  private fun getPluginSpec(id: String, defaultVersion: String, apply: Boolean = true): String {
    val applyStr = if (apply) "" else " apply false"
    return "    id '$id' version '$defaultVersion'$applyStr\n"
  }
}
